/*
 * Queued job that sends a message id and MessageBody to MessageService.confirmEditMessage. It
 * posts the callback result as a ConfirmEditMessageEvent and shows no loading dialog.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.entity.MessageBody
import com.misavex.btlmsg.model.events.ConfirmEditMessageEvent
import com.misavex.btlmsg.model.service.MessageService

import org.greenrobot.eventbus.EventBus

//Confirm Edit a Message
open class ConfirmEditMessage(private val messageId: String, private var body: MessageBody) : BaseJob() {
    override fun onRun() {
        MessageService().confirmEditMessage(messageId, body) {
            EventBus.getDefault().post(ConfirmEditMessageEvent(it))
        }
    }
}
