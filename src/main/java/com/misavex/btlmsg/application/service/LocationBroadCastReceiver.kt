/*
 * Starts or stops CLocationService in response to broadcasts. A package-restart broadcast or the
 * custom RUN_SERVICE action starts it as a foreground service unless ActivityManager already lists
 * it as running, and the STOP_SERVICE action stops it.
 */
package com.misavex.btlmsg.application.service

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import timber.log.Timber

class LocationBroadCastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // A null intent or any other action falls through and does nothing.
        when (intent?.action) {

            Intent.ACTION_PACKAGE_RESTARTED -> {
                if (!isMyServiceRunning(context, CLocationService::class.java)) {
                    Timber.log(1, "success%service RUN")
                    // On O and later this start obliges the service to call startForeground, which
                    // CLocationService does in onStartCommand.
                    context?.let { ContextCompat.startForegroundService(it, Intent(it, CLocationService::class.java)) }
                }
            }

            "android.intent.action.RUN_SERVICE" -> {
                if (!isMyServiceRunning(context, CLocationService::class.java)) {
                    Timber.log(1, "success%service RUN")
                    context?.let { ContextCompat.startForegroundService(it, Intent(it, CLocationService::class.java)) }
                }
            }
            "android.intent.action.STOP_SERVICE" -> {
                Timber.log(1, "success%service STOP")
                context?.stopService(Intent(context, CLocationService::class.java))
            }


        }

    }

    /**
     * Matches the fully qualified class name against every running service, with Integer.MAX_VALUE
     * as the list limit; a null context fails the cast and throws.
     */
    private fun isMyServiceRunning(context: Context?, serviceClass: Class<*>): Boolean {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
