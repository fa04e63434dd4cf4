/*
 * As a job, sends the verification code to the user service, may show a loading dialog first, and
 * posts the callback result on the default EventBus as a UserVerifyPhoneEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.UserVerifyPhoneEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class VerifyPhone(private var code:String,private var progress: LoadingDialog?,private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // Only the dialog start depends on this check; verification is sent regardless.
        if (fragmentManager != null && progress != null)
        progress!!.start(fragmentManager!!)
        UserService().verify(code){
            EventBus.getDefault().post(UserVerifyPhoneEvent(it))
        }
    }
}
