/*
 * Asks BottleService to open the bottle with the given id and posts the response as an
 * OpenBottleEvent. A loading dialog is started first when both it and its FragmentManager are
 * non-null.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.OpenBottleEvent
import com.misavex.btlmsg.model.service.BottleService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class OpenBottle(private val bottleId: String,
                      private var progress: LoadingDialog?,
                      private var fragmentManager: FragmentManager?)
    : BaseJob() {

    override fun onRun() {
        if (fragmentManager != null &&
            progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = BottleService()
        // The event is posted from inside the callback, so subscribers hear of the result only
        // when BottleService invokes it.
        service.openBottle(bottleId) { response ->
            EventBus.getDefault().post(OpenBottleEvent(response))
        }
    }
}
