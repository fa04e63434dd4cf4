/*
 * Requests the user profile through UserService and posts the response handed to its callback on
 * the default EventBus as a ResendNameBodyEvent. A loading dialog may be started first.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.ResendNameBodyEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class GetUserProfile(private var progress: LoadingDialog?, private var fragmentManager: FragmentManager?) : BaseJob() {

    override fun onRun() {
        Timber.i("GetUserProfile run")
        // The dialog starts only when both a dialog and a FragmentManager were passed. If either
        // is null, the request still runs without one.
        if(fragmentManager != null && progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = UserService()
        service.getUserProfile { response ->
            EventBus.getDefault().post(ResendNameBodyEvent(response))
        }
    }
}
