package com.misavex.btlmsg.presenter.game.map

import android.location.Location

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.UpdateUserLocationBody
import com.misavex.btlmsg.model.jobs.UpdateLocation

/**
 * Sends the user's position to the server; the nearby bottles come back as an UpdateLocationEvent.
 */
class UpdateMyLocationRunnable(private val location: Location) : Runnable {

    override fun run() {
        App.jobManager?.addJobInBackground(UpdateLocation(UpdateUserLocationBody(location.latitude, location.longitude)))
    }
}
