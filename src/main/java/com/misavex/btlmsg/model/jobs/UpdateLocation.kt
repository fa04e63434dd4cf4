/*
 * As a job, logs its run, sends one location body through the user service and posts the callback
 * result on the default EventBus as an UpdateLocationEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.entity.UpdateUserLocationBody
import com.misavex.btlmsg.model.events.UpdateLocationEvent
import com.misavex.btlmsg.model.service.UserService
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class UpdateLocation(private var body: UpdateUserLocationBody) : BaseJob() {
    override fun onRun() {
        Timber.i("UpdateLocation run")
        UserService().updateLocation(body){
            EventBus.getDefault().post(UpdateLocationEvent(it))
        }
    }
}
