/*
 * Sends a like for one bottle id through BottleService and posts the response passed to the
 * callback on the default EventBus, wrapped in a BottleSaveEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.BottleSaveEvent
import com.misavex.btlmsg.model.service.BottleService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class LikeBottle(private val bottleId: String,
                      private var progress: LoadingDialog?,
                      private var fragmentManager: FragmentManager?)
    : BaseJob() {

    override fun onRun() {
        // The dialog needs both the dialog and a FragmentManager to start. Passing null for either
        // skips it and does not affect the request.
        if (fragmentManager != null &&
                progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = BottleService()
        service.likeBottle(bottleId) { response ->
            EventBus.getDefault().post(BottleSaveEvent(response))
        }
    }
}
