package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.entity.UserLocationsBody
import com.misavex.btlmsg.model.events.UpdateLocationInBackgroundEvent
import com.misavex.btlmsg.model.service.UserService
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.LinkedList

class UpdateLocationInBackGround(private var body: LinkedList<UserLocationsBody>) : BaseJob() {
    override fun onRun() {
        // Logs the same text as UpdateLocation, so log lines alone don't tell the two jobs apart.
        Timber.i("UpdateLocation run")
        // The whole list goes in one call, and one event carries its result and that list.
        UserService().updateLocationInBackground(body){
            EventBus.getDefault().post(UpdateLocationInBackgroundEvent(it, body))
        }
    }
}
