package com.misavex.btlmsg.presenter.game.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Handler

import com.misavex.btlmsg.model.server.util.ConnectionHelper

/**
 * Receives location provider and connectivity changes for the map. One second after the broadcast
 * (when the new state has settled) it shows or hides the GPS and internet popups through
 * gpsAction / internetAction; when GPS and the network are both up, it calls afterRecoveryAction,
 * which after a flagged connection problem restarts the location updates and replays the last
 * request.
 */
class ActionReceiver(private val presenter: MapPresenter) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != LocationManager.PROVIDERS_CHANGED_ACTION && action != ConnectivityManager.CONNECTIVITY_ACTION) return
        Handler().postDelayed({
            when (action) {
                LocationManager.PROVIDERS_CHANGED_ACTION -> presenter.gpsAction()
                ConnectivityManager.CONNECTIVITY_ACTION -> presenter.internetAction()
            }
            if (ConnectionHelper().isOnline() && presenter.checkGps()) {
                presenter.afterRecoveryAction()
            }
        }, 1000)
    }
}
