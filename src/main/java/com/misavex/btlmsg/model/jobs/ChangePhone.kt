/*
 * Queued job that sends a ResendPhoneBody through UserService.changePhone. It posts the result as
 * a UserResendPhoneEvent, so code subscribed to that event type receives it.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager

import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.events.UserResendPhoneEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog

import org.greenrobot.eventbus.EventBus

/**
 * [ChangePhone]
 * Description: change phone for account
 */
class ChangePhone(private var body: ResendPhoneBody, private var progress: LoadingDialog?, private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // The dialog starts only when both the dialog and the fragment manager are present.
        if (fragmentManager!=null&&progress!=null) progress!!.start(fragmentManager!!)
        UserService().changePhone(body) {
            EventBus.getDefault().post(UserResendPhoneEvent(it))
        }
    }
}
