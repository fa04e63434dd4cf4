/*
 * Asks UserService to log out and passes the response its callback receives to EventBus
 * subscribers as a LogOutEvent. A loading dialog is started beforehand when one is supplied.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.LogOutEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class LogOut(private var progress: LoadingDialog?,
             private var fragmentManager: FragmentManager?)
    : BaseJob() {

    override fun onRun() {
        Timber.i("LogOut run")
        // Both references must be non-null for the dialog to start.
        if(fragmentManager != null && progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = UserService()
        service.logOut { response ->
            EventBus.getDefault().post(LogOutEvent(response))
        }
    }
}
