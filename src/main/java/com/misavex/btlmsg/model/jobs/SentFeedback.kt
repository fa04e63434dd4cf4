/*
 * Sends a FeedbackBody for one bottle id through BottleService.sentFeedBack and posts the response
 * as a SentFeedbackEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.FeedbackBody
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.model.service.BottleService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class SentFeedback(private val bottleId: String,
                        private val body: FeedbackBody,
                        private var progress: LoadingDialog?,
                        private var fragmentManager: FragmentManager?)
    : BaseJob() {

    override fun onRun() {
        // The dialog needs both the dialog and the FragmentManager to start. A null in either
        // leaves the request running without a dialog.
        if (fragmentManager != null &&
            progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = BottleService()
        service.sentFeedBack(bottleId, body) { response ->
            EventBus.getDefault().post(SentFeedbackEvent(response))
        }
    }
}
