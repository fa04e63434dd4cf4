/*
 * Job that fetches messages from the message service and posts the callback value as a
 * GetMessagesEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.GetMessagesEvent
import com.misavex.btlmsg.model.service.MessageService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class GetMessages(
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // Subscribers to GetMessagesEvent receive whatever value the service passes to this
        // callback.
        MessageService().getMessages {
            EventBus.getDefault().post(GetMessagesEvent(it))
        }
    }
}
