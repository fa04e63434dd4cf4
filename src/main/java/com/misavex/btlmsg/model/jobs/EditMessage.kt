/*
 * Job that requests an edit of the message with the given id from the message service and posts
 * the callback value as an EditMessageEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.EditMessageEvent
import com.misavex.btlmsg.model.service.MessageService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class EditMessage(
        private val messageId: String,
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager?
) : BaseJob() {
    override fun onRun() {
        // The dialog appears only when both the fragment manager and the dialog are non-null; the
        // service call happens regardless.
        fragmentManager?.let { progress?.start(it) }

        MessageService().editMessage(messageId) {
            EventBus.getDefault().post(EditMessageEvent(it))
        }

    }
}
