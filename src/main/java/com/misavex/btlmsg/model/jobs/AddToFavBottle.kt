/*
 * Queued job that may show a loading dialog, then calls BottleService.addToFav for one bottle id.
 * It posts whatever the callback delivers as a BottleSaveEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager

import com.misavex.btlmsg.model.events.BottleSaveEvent
import com.misavex.btlmsg.model.service.BottleService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog

import org.greenrobot.eventbus.EventBus

open class AddToFavBottle(private val bottleId: String, private var progress: LoadingDialog?, private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // The dialog starts only when both the dialog and the fragment manager are non-null;
        // otherwise it is skipped.
        if (fragmentManager!=null&&progress!=null) progress!!.start(fragmentManager!!)
        BottleService().addToFav(bottleId) {
            EventBus.getDefault().post(BottleSaveEvent(it))
        }
    }
}
