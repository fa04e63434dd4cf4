/*
 * Open job that asks the message service to start the message with the given id, then posts the
 * callback result as a StartMessagesEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.StartMessagesEvent
import com.misavex.btlmsg.model.service.MessageService
import org.greenrobot.eventbus.EventBus

open class StartMessage(private val messageId: String) : BaseJob() {

    override fun onRun() {
        MessageService().startMessage(messageId) {
            EventBus.getDefault().post(StartMessagesEvent(it))
        }
    }
}
