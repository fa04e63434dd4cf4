/*
 * Passes the TokenBody to UserService.setToken and posts the callback's response as a
 * SetTokenEvent on the default EventBus, with no loading dialog.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.entity.TokenBody
import com.misavex.btlmsg.model.events.SetTokenEvent
import com.misavex.btlmsg.model.service.UserService
import org.greenrobot.eventbus.EventBus

class SentToken(private var body: TokenBody)
    : BaseJob() {

    override fun onRun() {
        val service = UserService()
        service.setToken(body) { response ->
            EventBus.getDefault().post(SetTokenEvent(response))
        }
    }
}
