/*
 * Reports whether a service with the given fully qualified class name appears in the
 * ActivityManager's running-service list, stopping at the first match. It returns false when the
 * list is null or empty.
 */
package com.misavex.btlmsg.push.manager

import android.app.ActivityManager
import android.content.Context

import com.misavex.btlmsg.application.App

class ServiceTools {

    fun isServiceRunning(serviceClassName: String): Boolean {
        var running = false
        val manager = App.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE is the limit so that no entry is cut off before the match. On Android O
        // and later, the platform lists only the calling app's own services.
        val services = manager.getRunningServices(Int.MAX_VALUE)

        if (!services.isNullOrEmpty()) {
            for (runningServiceInfo in services) {
                if (runningServiceInfo.service.className == serviceClassName) {
                    running = true
                    break
                }
            }
        }
        return running
    }

}
