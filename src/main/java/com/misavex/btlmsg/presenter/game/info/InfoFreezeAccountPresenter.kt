/*
 * Drives the freeze-account screen the same way deletion is driven: the freeze button queues a
 * background FreezeAccount job when online, cancel closes the screen, and the job's
 * FreezeAccountEvent is handled in onMessageEventFreezeAccount. Any 2xx response logs the user out
 * and sends them to the welcome screen, with no confirmation branch. The activity is registered
 * with EventBus at construction and unregistered in onDestroy.
 */
package com.misavex.btlmsg.presenter.game.info

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.events.FreezeAccountEvent
import com.misavex.btlmsg.model.jobs.FreezeAccount
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.EventBus

class InfoFreezeAccountPresenter(activity: BaseActivity, freezeBtn: ButtonTypeface, cancelBtn: TextTypeface,
                                 freeze_whoops_block: FrameLayout) :
        BasePresenter(activity, freeze_whoops_block) {

    private var activity: BaseActivity
    var progress: LoadingDialog? = null

    init {
        this.activity = activity

        initFreezeBtn(freezeBtn)
        initCancelBtn(cancelBtn)

        // Registers the activity, not this presenter, with EventBus; onDestroy undoes it.
        EventBus.getDefault().register(this.activity)
    }

    private fun initCancelBtn(cancel: TextTypeface) {
        cancel.setOnClickListener {
            activity.finish()
        }
    }

    private fun initFreezeBtn(freeze: ButtonTypeface) {
        freeze.setOnClickListener {
            freezeAccount()
        }
    }

    /**
     * Queues the freeze-account job, or shows the no-internet view when offline.
     */
    private fun freezeAccount() {
        currentRunnable = Runnable {
            hideWarningView()
            // The loading dialog exists only when showWarnings is false, so progress may be null
            // when the event arrives.
            progress = if (!showWarnings) LoadingDialog() else null
            App.jobManager?.addJobInBackground(FreezeAccount(progress, activity.supportFragmentManager))}
        // When offline only the no-internet view is shown and the job is not queued.
        if (!ConnectionHelper().isOnline) {
            showNoInternetView()
        } else {
            handler.post(currentRunnable)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    internal fun onMessageEventFreezeAccount(event: FreezeAccountEvent) {
        progress?.dismiss()
        // A null response shows the whoops view; a status such as 302 matches neither range and
        // only dismisses the dialog.
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..299 -> {
                    hideWarningView()
                    // The analytics identity is reset, with the user id cleared and a new device
                    // id generated, so later events are not tied to the frozen account.
                    Amplitude.getInstance().logEvent("Freeze Account")
                    Amplitude.getInstance().userId = null
                    Amplitude.getInstance().regenerateDeviceId()

                    val welcomeIntent = Intent(activity, WelcomeActivity::class.java)
                    welcomeIntent.putExtra("arg_is_hide_back_btn", true)
                    welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                    // The token and bottle_message preferences are cleared before the welcome
                    // screen starts with a cleared back stack.
                    TokenDataBase.removeConstantUserToken()
                    activity.getSharedPreferences("bottle_message", Context.MODE_PRIVATE).edit().also {
                        it.clear()
                        it.apply()
                    }

                    activity.startActivity(welcomeIntent)
                    activity.finish()
                }
                in 400..599 -> showWhoopsView()
            }
        }
    }
}
