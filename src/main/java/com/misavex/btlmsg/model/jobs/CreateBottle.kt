/*
 * Job that asks the message service to create a bottle from a message body and posts the callback
 * value as a CreateBottleEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.entity.MessageBody
import com.misavex.btlmsg.model.events.CreateBottleEvent
import com.misavex.btlmsg.model.service.MessageService
import org.greenrobot.eventbus.EventBus

open class CreateBottle(private var body: MessageBody) : BaseJob() {
    override fun onRun() {
        MessageService().createBottle(body) {
            EventBus.getDefault().post(CreateBottleEvent(it))
        }
    }
}
