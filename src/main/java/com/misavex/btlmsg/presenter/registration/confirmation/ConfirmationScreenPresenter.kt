/*
 * Drives the SMS code confirmation screen: it reads flags and a phone number from the launching
 * intent, wires the back button, message, code field and resend button, and turns an entered code
 * into one of four background jobs. Each request path first stores a Runnable through
 * setCurrentRunnable, then checks connectivity, and posts that Runnable to the handler only when
 * online. The Runnable creates a LoadingDialog unless warnings are showing and hands it to the
 * job. Results come back as events to the onMessageEvent methods, which dismiss that dialog, hide
 * the keyboard and then finish the flow, open a follow-up screen, mark the code field or show the
 * whoops view.
 */
package com.misavex.btlmsg.presenter.registration.confirmation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import android.widget.ImageView
import com.amplitude.api.Amplitude
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.entity.ErrorData
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.entity.UserVerifyBody
import com.misavex.btlmsg.model.events.ConfirmDeleteAccountEvent
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.model.events.UserResendCodeEvent
import com.misavex.btlmsg.model.events.UserResendPhoneEvent
import com.misavex.btlmsg.model.jobs.ChangePhone
import com.misavex.btlmsg.model.jobs.ConfirmDeleteAccount
import com.misavex.btlmsg.model.jobs.ResendCode
import com.misavex.btlmsg.model.jobs.SetPhone
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.info.InfoResendCodeCompleteActivity
import com.misavex.btlmsg.view.module.game.info.InfoUpdatePhoneCompleteActivity
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.text_watcher.TextWatcherEditCode
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.EventBus
import java.io.IOException

/**
 * The whoops container goes to BasePresenter, while the other views are wired up once in init.
 */
class ConfirmationScreenPresenter(activity: AppCompatActivity?,
                                  backBtn: ImageView,
                                  messageText: TextTypeface,
                                  code: EditTextTypeface,
                                  resendBtn: TextTypeface,
                                  whoopsContainer: FrameLayout) : BasePresenter(activity, whoopsContainer) {

    /**
     * Read from the "arg_is_resend" extra; it takes priority over every other mode in sendRequest.
     */
    private var isChangePhoneNumber: Boolean = false
    private var isDelete: Boolean = false
    private var isFrozen: Boolean = false
    /**
     * Stays empty when the intent has no phone extra, and the SetPhone and ChangePhone result
     * handlers then do nothing beyond dismissing the dialog and hiding the keyboard.
     */
    private var phoneNumber: String = ""
    private var activity: AppCompatActivity? = null
    private var editCode: EditTextTypeface? = null
    /**
     * Holds the dialog for the request in flight; it is null when warnings were showing, so each
     * dismiss uses a safe call.
     */
    private var progress: LoadingDialog? = null

    init {
        // The activity, not this presenter, is registered with EventBus, and onDestroy unregisters
        // the same object.
        EventBus.getDefault().register(activity)
        this.activity = activity
        // Arguments must be read before the views are initialised, because the handlers and
        // request bodies use these fields.
        getArgs()
        initBackBtn(backBtn)
        initMessageText(messageText)
        initEditCode(code)
        initResendCodeBtn(resendBtn)
    }

    private fun getArgs() {
        // Extras that are missing default to false, and a missing phone leaves phoneNumber as the
        // empty string.
        activity?.intent?.let { intent ->
            isChangePhoneNumber = intent.getBooleanExtra("arg_is_resend", false)
            isDelete = intent.getBooleanExtra("arg_is_deleted", false)
            isFrozen = intent.getBooleanExtra("arg_is_frozen", false)
            intent.getStringExtra("arg_phone_number")?.let {
                phoneNumber = it
            }
        }
    }

    /**
     * Restores the neutral background that errorCodeShow replaces with the error drawable.
     */
    fun errorCodeDisable(){
        editCode?.setBackgroundResource(R.drawable.background_color_gray_corners)
    }

    override fun onPause(){
        hideKeyboard(editCode)
    }

    override fun onResume(){
        showKeyboard()
    }

    internal fun isShowWarnings(): Boolean{
        return getShowWarnings()
    }

    fun send(code: String){
        sendRequest(code)
    }

    /**
     * Only one mode runs, checked in a fixed order; for example, an intent with both arg_is_resend
     * and arg_is_frozen set goes to changePhoneNumber. With no flags set, the code registers the
     * phone.
     */
    private fun sendRequest(code: String) {
        Amplitude.getInstance().logEvent("Sms Code Entered")
        // Nothing is sent once the activity reference is null, although the "Sms Code Entered"
        // event has already been logged.
        activity?.let {
            if (isChangePhoneNumber) {
                changePhoneNumber(code)
            } else if(isDelete){
                deleteUser(code)
            }else if (isFrozen) {
                defrostUser(code)
            } else {
                registerPhone(code)
            }
        }
    }

    /**
     * Same flow as registerPhone, except that the SetPhone body is marked with setDefrost(true)
     * before the job is queued.
     */
    private fun defrostUser(code: String) {
        setCurrentRunnable(object : Runnable {
            override fun run() {
                activity?.let { activity ->
                    hideWarningView()
                    progress = if (!getShowWarnings()) LoadingDialog() else null
                    App.jobManager?.addJobInBackground(SetPhone(generateResendPhoneBody(code).apply { setDefrost(true) }, progress, activity.supportFragmentManager))
                }
            }
        })
        // The Runnable is stored before this check, so it is set even when offline and is simply
        // not posted.
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            hideKeyboard(editCode)
            return
        }
        getHandler().post(getCurrentRunnable())
    }

    private fun registerPhone(code: String) {
        setCurrentRunnable(object : Runnable {
            override fun run() {
                activity?.let { activity ->
                    hideWarningView()
                    progress = if (!getShowWarnings()) LoadingDialog() else null
                    App.jobManager?.addJobInBackground(SetPhone(generateResendPhoneBody(code), progress, activity.supportFragmentManager))
                }
            }
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            hideKeyboard(editCode)
            return
        }
        getHandler().post(getCurrentRunnable())
    }

    @Throws(IOException::class)
    internal fun onMessageEventSetPhone(event: SetPhoneEvent) {
        progress?.dismiss()
        hideKeyboard(editCode)
        if (phoneNumber.isNotEmpty()) {
            when {
                event.response == null -> showWhoopsView()
                event.response?.code() in 200..399 -> {
                    hideWarningView()
                    if (event.response?.body() == null) {
                        showWhoopsView()
                    } else {
                        // On success the phone is saved as the signed-in number, analytics is tied
                        // to it, and RESULT_OK is returned to the caller before this screen
                        // closes.
                        LocalData.isAuthSuccess = true
                        LocalData.phoneNumber = phoneNumber
                        Amplitude.getInstance().setUserId(phoneNumber)
                        Amplitude.getInstance().logEvent("Sms Code Right")
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                // A 4xx/5xx response whose error body is missing or cannot be parsed leaves the
                // screen unchanged apart from the hidden keyboard.
                event.response?.code() in 400..599 -> {
                    event.response?.errorBody()?.let { errorBody ->
                        ErrorResponseHelper().parseErrorBody(errorBody)?.let { errorData ->
                            checkErrorCode(errorData)
                        }
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    internal fun onMessageEventChangePhone(event: UserResendPhoneEvent) {
        progress?.dismiss()
        hideKeyboard(editCode)
        if (phoneNumber.isNotEmpty()) {
            when {
                // Mirrors onMessageEventSetPhone, but success stores the new number and opens the
                // update-complete screen instead of returning a result.
                event.responseUserResendPhone == null -> showWhoopsView()
                event.responseUserResendPhone?.code() in 200..399 -> {
                    hideWarningView()
                    if (event.responseUserResendPhone?.body() == null) {
                        showWhoopsView()
                    } else {
                        LocalData.phoneNumber = phoneNumber
                        startUpdatePhoneCompleteActivity()
                    }
                }
                event.responseUserResendPhone?.code() in 400..599 -> {
                    event.responseUserResendPhone?.errorBody()?.let { errorBody ->
                        ErrorResponseHelper().parseErrorBody(errorBody)?.let { errorData ->
                            checkErrorCode(errorData)
                        }
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    internal fun onMessageEventResendCode(event: UserResendCodeEvent) {
        progress?.dismiss()
        hideKeyboard(editCode)
        when {
            event.responseUserResendCode == null -> showWhoopsView()
            event.responseUserResendCode?.code() in 200..399 -> {
                hideWarningView()
                if (event.responseUserResendCode?.body() == null) {
                    showWhoopsView()
                } else {
                    // The current activity is not finished here, so the user comes back to this
                    // screen to enter the new code.
                    startUpdatePhoneResendCodeComplete()
                }
            }
            event.responseUserResendCode?.code() in 400..599 -> {
                hideKeyboard(editCode)
                event.responseUserResendCode?.errorBody()?.let { errorBody ->
                    ErrorResponseHelper().parseErrorBody(errorBody)?.let { errorData ->
                        checkErrorCode(errorData)
                    }
                }
            }
        }
    }

    private fun changePhoneNumber(code: String) {
        setCurrentRunnable(object : Runnable {
            override fun run() {
                activity?.let { activity ->
                    hideWarningView()
                    progress = if (!getShowWarnings()) LoadingDialog() else null
                    App.jobManager?.addJobInBackground(ChangePhone(generateResendPhoneBody(code), progress, activity.supportFragmentManager))
                }
            }
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            hideKeyboard(editCode)
            return
        }
        getHandler().post(getCurrentRunnable())
    }

    /**
     * Normalises the number before sending; for example, "+1 555 0100" becomes "15550100": a
     * single leading plus is removed, then every space.
     */
    private fun generateResendPhoneBody(code: String): ResendPhoneBody {
        val phoneBody = ResendPhoneBody()
        phoneBody.setPhone(phoneNumber.removePrefix("+").replace(" ", ""))
        phoneBody.setCode(code)
        return phoneBody
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener { activity?.onBackPressed() }
    }

    private fun initMessageText(messageText: TextTypeface) {
        // The message reads the extra again instead of using phoneNumber, and falls back to
        // LocalData.phoneNumber when the extra is null or empty.
        val number = activity?.intent?.getStringExtra("arg_phone_number")
        val textNumber = if (number.isNullOrEmpty()) {
            LocalData.phoneNumber
        } else {
            number
        }
        messageText.text = activity?.getString(R.string.confirmation_code_activity_text, textNumber)
    }

    private fun initEditCode(code: EditTextTypeface) {
        editCode = code
        // The watcher receives both the field and this presenter, so it can call back into public
        // methods such as send.
        editCode?.addTextChangedListener(TextWatcherEditCode(code, this))
        // Tapping the field moves the cursor to the end of the current text.
        editCode?.setOnClickListener { editCode?.text?.let { editCode?.setSelection(it.length) } }
    }

    private fun initResendCodeBtn(resendBtn: TextTypeface) {
        resendBtn.setOnClickListener {
            setCurrentRunnable(object : Runnable {
                override fun run() {
                    activity?.let { activity ->
                        hideWarningView()
                        progress = if (!getShowWarnings()) LoadingDialog() else null
                        val resendPhone = ResendPhoneBody()
                        // The resend body carries only the normalised phone, with no code.
                        resendPhone.setPhone(phoneNumber.removePrefix("+").replace(" ", ""))
                        App.jobManager?.addJobInBackground(ResendCode(resendPhone, progress, activity.supportFragmentManager))
                    }
                }
            })
            // Unlike the code-submit paths, the offline branch here leaves the keyboard open.
            if (!ConnectionHelper().isOnline()) {
                showNoInternetView()
                return@setOnClickListener
            }
            getHandler().post(getCurrentRunnable())
        }
    }


    private fun deleteUser(code: String) {
        // The delete request carries only the entered code; the phone number is not part of it.
        val body = UserVerifyBody()
        body.setCode(code)
        setCurrentRunnable(object : Runnable {
            override fun run() {
                activity?.let { activity ->
                    hideWarningView()
                    progress = if (!getShowWarnings()) LoadingDialog() else null
                    App.jobManager?.addJobInBackground(ConfirmDeleteAccount(progress, body, activity.supportFragmentManager))
                }
            }
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            hideKeyboard(editCode)
            return
        }
        getHandler().post(getCurrentRunnable())
    }

    private fun startUpdatePhoneCompleteActivity() {
        Amplitude.getInstance().setUserId(phoneNumber)
        Amplitude.getInstance().logEvent("Sms Code Right")
        val intent = Intent(activity, InfoUpdatePhoneCompleteActivity::class.java)
        intent.putExtra("arg_phone_number", phoneNumber)
        activity?.startActivity(intent)
        activity?.finish()
    }

    private fun startUpdatePhoneResendCodeComplete() {
        val intent = Intent(activity, InfoResendCodeCompleteActivity::class.java)
        intent.putExtra("arg_phone_number", phoneNumber)
        activity?.startActivity(intent)
    }

    private fun errorCodeShow(){
        editCode?.setBackgroundResource(R.drawable.background_error_edit)
    }

    /**
     * Error code 6 marks the code field as wrong and logs "Sms Code Error"; any other code hides
     * the keyboard and shows the whoops view.
     */
    private fun checkErrorCode(errorBody: ErrorData) {
        when (errorBody.getErrorCode()) {
            6 -> {
                errorCodeShow()
                Amplitude.getInstance().logEvent("Sms Code Error")
            }
            else -> {
                hideKeyboard(editCode)
                showWhoopsView()
            }
        }
    }

    /**
     * Unlike the other handlers, this one has no phoneNumber check, and a 4xx/5xx response only
     * marks the code field, without parsing the error body.
     */
    fun onMessageEventConfirmDeleteAccount(event: ConfirmDeleteAccountEvent) {
        progress?.dismiss()
        hideKeyboard(editCode)
        if (event.response == null) {
            showWhoopsView()
            return
        }

        when (event.response?.code()) {
            in 200..399 -> {
                hideWarningView()
                Amplitude.getInstance().logEvent("Delete Account")
                // Analytics are detached from the deleted user by clearing the user id and
                // generating a new device id.
                Amplitude.getInstance().setUserId(null)
                Amplitude.getInstance().regenerateDeviceId()
                val intent = Intent(activity, WelcomeActivity::class.java)
                intent.putExtra("arg_is_hide_back_btn", true)
                // These flags clear the current task so the welcome screen starts a fresh one, and
                // NO_HISTORY keeps the welcome screen out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                // The stored token and the "bottle_message" preferences are cleared before the
                // welcome screen is launched and this activity is finished.
                TokenDataBase.removeConstantUserToken()
                val sharedPref: SharedPreferences? = activity?.getSharedPreferences("bottle_message", Context.MODE_PRIVATE)
                val editor = sharedPref?.edit()
                editor?.clear()
                editor?.apply()
                activity?.startActivity(intent)
                activity?.finish()
            }

            in 400..599 -> {
                errorCodeShow()
            }
        }

    }

    override fun onDestroy(){
        // Must pair with the registration in init, because the same activity instance is
        // unregistered.
        EventBus.getDefault().unregister(activity)
        hideKeyboard(editCode)
    }
}
