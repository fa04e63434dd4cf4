/*
 * Asks UserService to resend a code using the ResendPhoneBody it was given and posts the response
 * as a UserResendCodeEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.events.UserResendCodeEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class ResendCode(private var body: ResendPhoneBody,
                 private var progress: LoadingDialog?,
                 private var fragmentManager: FragmentManager?) : BaseJob() {

    override fun onRun() {
        // The loading dialog starts only when both it and a FragmentManager are present. Otherwise
        // the resend goes ahead without it.
        if(fragmentManager != null && progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = UserService()
        service.resendCode(body) { response ->
            EventBus.getDefault().post(UserResendCodeEvent(response))
        }
    }
}
