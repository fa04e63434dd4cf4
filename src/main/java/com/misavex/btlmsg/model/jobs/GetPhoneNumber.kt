/*
 * Job that loads user settings from the user service and posts the callback value as a
 * GetPhoneEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.GetPhoneEvent
import com.misavex.btlmsg.model.service.UserService
import org.greenrobot.eventbus.EventBus

class GetPhoneNumber : BaseJob() {
    override fun onRun() {
        UserService().userSettings {
            EventBus.getDefault().post(GetPhoneEvent(it))
        }

    }
}
