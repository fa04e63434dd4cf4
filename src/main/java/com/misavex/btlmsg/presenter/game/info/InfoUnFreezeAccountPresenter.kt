/*
 * Unfreezes a frozen account. It reads the login body passed to the activity and marks it for
 * defrost, and the unfreeze button sends that body through a background SetPhone job. The job's
 * SetPhoneEvent is handled in onMessageEventUnFreezeAccount, which opens the confirmation screen
 * for a result. onActivityResult then passes RESULT_OK back and closes this screen. onStart and
 * onStop register and unregister the activity with the default EventBus and are meant to be called
 * in pairs.
 */
package com.misavex.btlmsg.presenter.game.info

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.model.jobs.SetPhone
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.registration.confirmation.ConfirmationScreenActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.EventBus

class InfoUnFreezeAccountPresenter(activity: BaseActivity,
                                   unFreezeBtn: ButtonTypeface,
                                   cancelBtn: TextTypeface,
                                   unfreeze_whoops_block: FrameLayout)
    : BasePresenter(activity, unfreeze_whoops_block) {


    private var loginObject: ResendPhoneBody? = null
    private var progress: LoadingDialog? = null
    private val activity: BaseActivity

    companion object {
        /**
         * Matches the confirmation screen's result to this presenter in onActivityResult.
         */
        const val DEFROST_USER_REQUEST_CODE = 8000
    }

    init {
        this.activity = activity
        getUserBody()
        initUnFreezeBtn(unFreezeBtn)
        initCancelBtn(cancelBtn)
    }

    /**
     * Requires a ResendPhoneBody under the "object" extra, because the non-null cast throws if it
     * is missing. Setting defrost here means every request sent from this screen carries it.
     */
    private fun getUserBody() {
        this.loginObject = activity.intent.getSerializableExtra("object") as ResendPhoneBody
        loginObject?.defrost = true
    }

    private fun initCancelBtn(cancelBtn: TextTypeface) {
        cancelBtn.setOnClickListener {
            activity.finish()
        }
    }

    private fun initUnFreezeBtn(unFreezeBtn: ButtonTypeface) {
        unFreezeBtn.setOnClickListener {
            unFreezeAccount()
        }
    }

    private fun unFreezeAccount() {
        // The runnable is stored in currentRunnable before the online check, so it is set even
        // when the device is offline.
        currentRunnable = object : Runnable {
            override fun run() {
                hideWarningView()
                // A loading dialog is created only when showWarnings is false. Otherwise the job
                // gets null.
                progress = if (!showWarnings) {
                    LoadingDialog()
                } else null
                App.jobManager?.addJobInBackground(SetPhone(loginObject!!, progress, activity.supportFragmentManager))
            }
        }

        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            return
        }

        handler.post(currentRunnable!!)
    }

    @Suppress("unused")
    internal fun onMessageEventUnFreezeAccount(event: SetPhoneEvent) {
        progress?.dismiss()
        if (event.response == null) {
            showWhoopsView()
        } else {
            // For example, code 200 with a body opens confirmation, and 200 without a body or 404
            // shows the whoops view. A code such as 302 falls through with only the dialog
            // dismissed.
            if (event.response?.code() in 200..299) {
                hideWarningView()
                if (event.response?.body() == null) {
                    showWhoopsView()
                } else if (event.response?.body() != null) {
                    startConfirmationActivity()
                }
            } else if (event.response?.code() in 400..599) {
                showWhoopsView()
            }
        }
    }

    private fun startConfirmationActivity() {
        val intent = Intent(activity, ConfirmationScreenActivity::class.java)
        intent.putExtra("arg_phone_number", loginObject?.phone)
        intent.putExtra("arg_is_frozen", true)
        activity.startActivityForResult(intent, DEFROST_USER_REQUEST_CODE)
    }

    fun onStart() {
        EventBus.getDefault().register(activity)
    }

    override fun onDestroy() {

    }

    fun onStop() {
        EventBus.getDefault().unregister(activity)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DEFROST_USER_REQUEST_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            activity.setResult(AppCompatActivity.RESULT_OK)
            activity.finish()
        }
    }

}
