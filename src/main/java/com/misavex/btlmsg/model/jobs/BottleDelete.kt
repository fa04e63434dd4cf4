/*
 * Queued job that may show a loading dialog, then calls BottleService.deleteBottle for one bottle
 * id. It posts the callback result as a DeleteCardEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager

import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.model.service.BottleService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog

import org.greenrobot.eventbus.EventBus

/**
 * To delete a bottle
 */

open class BottleDelete(private val bottleId: String, private var progress: LoadingDialog?, private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // The dialog is shown only if neither the dialog nor the fragment manager is null.
        if (fragmentManager != null&&progress!=null) progress!!.start(fragmentManager!!)
        BottleService().deleteBottle(bottleId) {
            EventBus.getDefault().post(DeleteCardEvent(it))
        }
    }
}
