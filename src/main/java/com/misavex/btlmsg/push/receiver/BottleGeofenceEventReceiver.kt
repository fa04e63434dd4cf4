/*
 * Reacts to geofence events from the location SDK. On entering a geofence, it removes that
 * geofence so it cannot trigger again, then posts a discount notification keyed by the geofence
 * id.
 */
package com.misavex.btlmsg.push.receiver

import android.content.Context

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.push.manager.PushNotificationManager
import com.draradex.android.sdk.location.DraradexGeofenceEvent
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver
import com.draradex.android.sdk.location.DraradexLocationProviderApi

class BottleGeofenceEventReceiver : DraradexGeofenceEventReceiver() {

    override fun onGeofenceEvent(context: Context?, geofenceEvent: DraradexGeofenceEvent?) {
        geofenceEvent?.run {
            // Exit and other transition events are ignored, and a null event does nothing.
            if (isIngress()) {
                val draradexProvider = DraradexLocationProviderApi.getInstance(App.context)
                draradexProvider.removeGeofence(geofenceId)
                // The converted id becomes both the notification id and the discount id extra.
                PushNotificationManager().send(geofenceId.toInt())
            }
        }
    }
}
