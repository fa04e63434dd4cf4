/*
 * Job that asks the message service to delete one message by id and posts the callback value as a
 * DeleteMessagesEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.DeleteMessagesEvent
import com.misavex.btlmsg.model.service.MessageService
import org.greenrobot.eventbus.EventBus

open class DeleteMessage(private val messageId: String) : BaseJob() {
    override fun onRun() {

        MessageService().deleteMessage(messageId) {
            EventBus.getDefault().post(DeleteMessagesEvent(it))
        }

    }
}
