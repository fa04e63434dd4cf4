/*
 * Queued job that sends a UserVerifyBody through UserService.deleteAccount. It posts the result as
 * a ConfirmDeleteAccountEvent. The constructor takes the dialog first and the body second, unlike
 * its sibling jobs.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager

import com.misavex.btlmsg.model.entity.UserVerifyBody
import com.misavex.btlmsg.model.events.ConfirmDeleteAccountEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * [ConfirmDeleteAccount]
 * Description: Confirm remove account by code
 */
class ConfirmDeleteAccount(private var progress: LoadingDialog?, private var body: UserVerifyBody, private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        Timber.i("LogOut run")
        // No dialog is shown unless both the dialog and the fragment manager were supplied.
        if (fragmentManager!=null&&progress!=null) progress!!.start(fragmentManager!!)
        // The callback result is wrapped unchanged.
        UserService().deleteAccount(body) {
            EventBus.getDefault().post(ConfirmDeleteAccountEvent(it))
        }
    }
}
