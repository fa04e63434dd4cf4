/*
 * Runs the logout screen. A tap on the log-out button logs an analytics event, then either shows
 * the no-internet view or posts a runnable that queues a background LogOut job. The job's outcome
 * comes back as a LogOutEvent to onMessageEventLogOut, which either signs the user out and
 * restarts at WelcomeActivity or shows the whoops view. The activity is registered with EventBus
 * in init and unregistered in onDestroy.
 */
package com.misavex.btlmsg.presenter.game.logout

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import com.amplitude.api.Amplitude
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.entity.ErrorData
import com.misavex.btlmsg.model.events.LogOutEvent
import com.misavex.btlmsg.model.jobs.LogOut
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class LogOutPresenter(activity: AppCompatActivity?, logOutBtn: ButtonTypeface, cancel: TextTypeface, warningContainer: FrameLayout) : BasePresenter(activity, warningContainer) {

    private var activity: AppCompatActivity? = null
    /**
     * Set by the click runnable and dismissed by the event handler, so it links a request to its
     * response.
     */
    private var progress: LoadingDialog? = null

    internal val isShowWarnings: Boolean
        get() = showWarnings

    init {
        this.activity = activity
        EventBus.getDefault().register(this.activity)
        initLogOutBtn(logOutBtn)
        initCancelText(cancel)
    }

    private fun initLogOutBtn(logOutBtn: ButtonTypeface) {
        logOutBtn.setOnClickListener {
            Amplitude.getInstance().logEvent("Logout")
            activity?.let {
                currentRunnable = Runnable {
                    hideWarningView()
                    // showWarnings is read after hideWarningView; when it is true no dialog is
                    // made and the job receives null, so the later dismiss does nothing.
                    progress = if (!showWarnings) {
                        LoadingDialog()
                    } else null
                    App.jobManager?.addJobInBackground(LogOut(progress,
                            it.supportFragmentManager))
                }
                // Offline, the runnable is only stored in currentRunnable and is not posted.
                val isOnline = ConnectionHelper().isOnline()
                if (!isOnline) {
                    showNoInternetView()
                } else {
                    handler.post(currentRunnable)
                }
            }
        }
    }


    private fun initCancelText(backBtn: TextTypeface) {
        // Cancel simply delegates to the activity's back handling.
        backBtn.setOnClickListener { activity?.onBackPressed() }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    @Throws(IOException::class)
    internal fun onMessageEventLogOut(event: LogOutEvent) {
        progress?.dismiss()
        if (event.responseUserLogOut == null) {
            showWhoopsView()
        } else if (event.responseUserLogOut?.code() in 200..299) {
            hideWarningView()

            //reset analytics user
            Amplitude.getInstance().setUserId(null)
            Amplitude.getInstance().regenerateDeviceId()

            val goAuthActivity = Intent(activity, WelcomeActivity::class.java)
            goAuthActivity.putExtra("arg_is_hide_back_btn", true)
            // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back cannot return to
            // signed-in screens.
            goAuthActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            goAuthActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // The token and auth flags are cleared before the new activity starts.
            TokenDataBase.removeConstantUserToken()
            LocalData.isBackgroundMode = false
            LocalData.isAuthSuccess = false
            activity?.startActivity(goAuthActivity)
            activity?.finish()
        } else if (event.responseUserLogOut?.code() in 400..499) {
            // A 4xx with no error body ends here without a warning, though the dialog is already
            // dismissed.
            if (event.responseUserLogOut?.errorBody() == null) {
                return
            }
            val error: ErrorData? = ErrorResponseHelper().parseErrorBody(event.responseUserLogOut!!.errorBody()!!)
            if (error == null) {
                showWhoopsView()
            } else {
                // Error code 2 shows nothing, while a code such as 5 shows the whoops view.
                if (error.errorCode != 2) {
                    showWhoopsView()
                }
            }
        } else if (event.responseUserLogOut?.code() in 500..599) {
            // Codes outside these ranges, such as 302, leave the screen unchanged.
            showWhoopsView()
        }
    }
}
