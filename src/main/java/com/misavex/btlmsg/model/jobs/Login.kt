/*
 * Submits the given UserLoginBody to UserService.login and posts the callback's response as a
 * UserLoginEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.UserLoginBody
import com.misavex.btlmsg.model.events.UserLoginEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class Login(private var userLoginBody: UserLoginBody,
            private var progress: LoadingDialog?,
            private var fragmentManager: FragmentManager?)
    : BaseJob() {

    override fun onRun() {
        // The dialog is started before the request is issued, and only if both the dialog and a
        // FragmentManager were provided.
        if(fragmentManager != null && progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = UserService()
        service.login(userLoginBody) { response ->
            EventBus.getDefault().post(UserLoginEvent(response))
        }
    }
}
