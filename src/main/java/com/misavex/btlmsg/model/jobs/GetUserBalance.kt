/*
 * Job that fetches the user's balance from the user service and posts the callback value as a
 * UserGetBalanceEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.UserGetBalanceEvent
import com.misavex.btlmsg.model.service.UserService
import org.greenrobot.eventbus.EventBus

class GetUserBalance : BaseJob() {
    override fun onRun() {
        UserService().getUserBalance {
            EventBus.getDefault().post(UserGetBalanceEvent(it))
        }
    }
}
