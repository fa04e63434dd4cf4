/*
 * Background job that shows a loading dialog, then asks the message service to confirm an edit of
 * one message with a new body and posts the service's callback value as a ConfirmEditMessageEvent
 * on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.MessageBody
import com.misavex.btlmsg.model.events.ConfirmEditMessageEvent
import com.misavex.btlmsg.model.service.MessageService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class ConfirmEditMessageWithProgress(
        private val messageId: String,
        private var body: MessageBody,
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager
) : BaseJob() {
    override fun onRun() {

        fragmentManager?.let { progress?.start(it) }

        // Callers get the outcome only by subscribing to ConfirmEditMessageEvent; onRun returns
        // nothing itself.
        MessageService().confirmEditMessage(messageId, body) {
            EventBus.getDefault().post(ConfirmEditMessageEvent(it))
        }

    }
}
