/*
 * As a job, signs in with the login body through the user service and posts the callback result to
 * the default EventBus inside a UserSignInEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.UserLoginBody
import com.misavex.btlmsg.model.events.UserSignInEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class SignIn(private var userLoginBody: UserLoginBody,private var progress: LoadingDialog?,private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // A missing dialog or manager only skips the dialog, never the sign-in call below.
        if (fragmentManager != null && progress != null)
            progress!!.start(fragmentManager!!)
        UserService().signIn(userLoginBody){ EventBus.getDefault().post(UserSignInEvent(it)) }
    }
}
