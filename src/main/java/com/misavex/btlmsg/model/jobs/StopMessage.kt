/*
 * Open job that asks the message service to stop the message with the given id, then posts the
 * callback result as a StopMessagesEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.StopMessagesEvent
import com.misavex.btlmsg.model.service.MessageService
import org.greenrobot.eventbus.EventBus

open class StopMessage(private val messageId: String) : BaseJob() {

    override fun onRun() {
        MessageService().stopMessage(messageId) {
            EventBus.getDefault().post(StopMessagesEvent(it))
        }
    }
}
