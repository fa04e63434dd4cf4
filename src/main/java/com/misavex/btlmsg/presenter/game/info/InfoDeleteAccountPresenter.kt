/*
 * Drives the delete-account screen: the delete button queues a background DeleteAccount job when
 * the device is online, and the cancel button just closes the screen. The job reports back through
 * a DeleteAccountEvent handled in onMessageEventDeleteAccount, which dismisses the loading dialog
 * and picks a result by HTTP status. On success the user either goes to the confirmation screen or
 * is logged out and returned to the welcome screen. The activity is registered with EventBus at
 * construction and unregistered in onDestroy.
 */
package com.misavex.btlmsg.presenter.game.info

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.events.DeleteAccountEvent
import com.misavex.btlmsg.model.jobs.DeleteAccount
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.registration.confirmation.ConfirmationScreenActivity
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.EventBus

class InfoDeleteAccountPresenter(activity: BaseActivity, deleteBtn: ButtonTypeface, cancelBtn: TextTypeface,
                                 delete_whoops_block: FrameLayout) :
        BasePresenter(activity, delete_whoops_block) {

    /**
     * Set only inside the queued runnable and dismissed when the result event arrives.
     */
    var progress: LoadingDialog? = null
    private var activity: BaseActivity

    init {
        this.activity = activity

        initDeleteBtn(deleteBtn)
        initCancelBtn(cancelBtn)

        // Registers the activity, not this presenter, with EventBus.
        EventBus.getDefault().register(this.activity)
    }

    private fun initCancelBtn(cancel: TextTypeface) {
        cancel.setOnClickListener {
            activity.finish()
        }
    }

    private fun initDeleteBtn(delete: ButtonTypeface) {
        delete.setOnClickListener {
            deleteAccount()
        }
    }

    /**
     * Queues the delete-account job, or shows the no-internet view when offline.
     */
    private fun deleteAccount() {
        currentRunnable = Runnable {
            hideWarningView()
            // A loading dialog is created only when showWarnings is false; otherwise the job gets
            // null.
            progress = if (!showWarnings) LoadingDialog() else null
            App.jobManager?.addJobInBackground(DeleteAccount(progress, activity.supportFragmentManager))}
        // Offline, the runnable is not posted here and stays in currentRunnable.
        if (!ConnectionHelper().isOnline) {
            showNoInternetView()
        } else {
            handler.post(currentRunnable)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    internal fun onMessageEventDeleteAccount(event: DeleteAccountEvent) {
        progress?.dismiss()
        // A null response leads to the whoops view; codes outside both ranges below, such as 302,
        // change nothing beyond dismissing the dialog.
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..299 -> {
                    hideWarningView()
                    // When LocalData.isAuthSuccess is true, local data is left as is and the
                    // confirmation screen is opened instead.
                    if (LocalData.isAuthSuccess) {
                        startConfirmActivity()
                    } else {
                        Amplitude.getInstance().logEvent("Delete Account")
                        Amplitude.getInstance().userId = null
                        Amplitude.getInstance().regenerateDeviceId()

                        val welcomeIntent = Intent(this.activity, WelcomeActivity::class.java)
                        welcomeIntent.putExtra("arg_is_hide_back_btn", true)
                        // NEW_TASK with CLEAR_TASK removes the existing back stack, and NO_HISTORY
                        // keeps the welcome screen off the stack once the user leaves it.
                        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                        // The stored user token and the whole bottle_message preferences file are
                        // wiped so that no session data outlives the deleted account.
                        TokenDataBase.removeConstantUserToken()
                        activity.getSharedPreferences("bottle_message", Context.MODE_PRIVATE).edit().also {
                            it.clear()
                            it.apply()
                        }

                        activity.startActivity(welcomeIntent)
                        activity.finish()
                    }
                }
                in 400..599 -> showWhoopsView()
            }
        }
    }

    private fun startConfirmActivity() {
        val confirm = Intent(activity, ConfirmationScreenActivity::class.java)
        confirm.putExtra("arg_is_deleted", true)
        activity.startActivity(confirm)
        EventBus.getDefault().unregister(activity)
    }

}
