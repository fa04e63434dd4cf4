/*
 * Drives the phone-number entry screen used both for registration and for changing a number. It
 * fills in the country from a default-country job, validates the typed digits, queues a SetPhone
 * or ChangePhone job and routes the server's reply. Job results arrive as event objects passed to
 * the onMessageEvent methods. Each of them dismisses the shared progress dialog, re-enables the
 * next button and branches on the HTTP status. The isChangePhoneNumber flag is read once from the
 * launching intent and picks the title, the button label, the job type and the flag passed on to
 * the confirmation screen. Request codes 12122 (country picking), 3333 (confirmation) and 8000
 * (unfreeze) tie the launched screens back to onActivityResult, and onStart and onStop must be
 * called in pairs.
 */
package com.misavex.btlmsg.presenter.registration.type_number

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.events.DefaultCountryEvent
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.model.events.UserResendPhoneEvent
import com.misavex.btlmsg.model.jobs.ChangePhone
import com.misavex.btlmsg.model.jobs.GetDefaultCountryJob
import com.misavex.btlmsg.model.jobs.SetPhone
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.game.info.InfoUnFreezeAccount
import com.misavex.btlmsg.view.module.game.info.change_number.InfoDuplicatePhoneActivity
import com.misavex.btlmsg.view.module.registration.confirmation.ConfirmationScreenActivity
import com.misavex.btlmsg.view.module.registration.type_number.CountryCodeActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.text_watcher.TextWatcherEditNumber
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.io.IOException
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus

/**
 * Keeps the views it edits later as fields, while title and backBtn are only wired during init and
 * warningContainer is passed to BasePresenter.
 */
class TypeNumberPresenter(private var activity: BaseActivity,
                          title: TextTypeface,
                          backBtn: ImageView,
                          private var nextBtn: ButtonTypeface,
                          private var country: TextTypeface,
                          private var countryCode: TextTypeface,
                          private var editNumber: EditTextTypeface,
                          private var errorView: View,
                          private var errorImg: ImageView,
                          warningContainer: FrameLayout)
    : BasePresenter(activity, warningContainer) {

    /**
     * Starts at 2 and is overwritten only by a default-country response body that carries an id.
     */
    private var countryId = 2
    /**
     * Created only when showWarnings is false and handed to the queued job, so every dismiss goes
     * through ?. because it may be null.
     */
    private var progress: LoadingDialog? = null
    /**
     * matches() needs the whole input to be 6 to 13 ASCII digits, so "5550100" passes while
     * "12345" (five digits) and "555 0100" (a space) fail.
     */
    private val phonePattern: Pattern = Pattern.compile("[0-9]{6,13}")
    private var isChangePhoneNumber = false
    /**
     * Country code plus number with the leading plus kept; it is set as a side effect of
     * getCorrectPhone and is what the confirmation screen receives.
     */
    private var correctPhoneNumber: String? = null

    /**
     * getArgs() must run before initTitle() and initNextBtn(), which read isChangePhoneNumber.
     * getDefaultCountry() only posts work, so its response arrives after init finishes.
     */
    init {
        getDefaultCountry()
        getArgs()
        initTitle(title)
        initBackBtn(backBtn)
        initTextCountry(country)
        initEditNumber(editNumber)
        initNextBtn(nextBtn)
    }

    override fun onDestroy() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    /**
     * Registers the activity, not this presenter, with the default EventBus, and onStop
     * unregisters it, so the two calls must pair because EventBus refuses a second registration of
     * the same subscriber.
     */
    fun onStart() {
        EventBus.getDefault().register(activity)
    }

    private fun getDefaultCountry() {
        // The runnable is stored in currentRunnable whether or not it is posted now; when offline
        // only the no-internet view is shown.
        currentRunnable = Runnable {
            progress = if(!showWarnings) LoadingDialog() else null
            App.jobManager?.addJobInBackground(GetDefaultCountryJob(progress, activity.supportFragmentManager))
        }

        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            handler.post(currentRunnable)
        }
    }

    private fun getArgs() {
        // A missing extra defaults to false, so a plain launch is handled as first registration.
        isChangePhoneNumber = activity.intent.getBooleanExtra("arg_is_resend", false)
    }

    private fun initBackBtn(imgView: ImageView) {
        imgView.setOnClickListener {
            activity.onBackPressed()
        }
    }

    private fun initTitle(titleView: TextTypeface) {
        if (isChangePhoneNumber) {
            titleView.setText(activity.getString(R.string.type_you_number_update_title))
        }
    }

    internal fun result(data: Intent?) {
        // Null data yields a null code and a null name, which are passed straight to the views.
        setCode(data?.getStringExtra("arg_country_code"))
        setCountryName(data?.getStringExtra("arg_country_name"))
    }

    internal fun isShowWarnings(): Boolean {
        return showWarnings
    }

    private fun clickNextBtn() {
        Amplitude.getInstance().logEvent("Phone Number Entered")
        // The button stays disabled until an event handler or showError re-enables it, and an
        // invalid number reaches showError through validateInputs.
        nextBtn.isEnabled = false
        currentRunnable = Runnable {
            hideKeyboard(editNumber)
            sendUserLoginRequest()
        }

        if (!ConnectionHelper().isOnline()) {
            hideKeyboard(editNumber)
            showNoInternetView()
        } else {
            handler.post(currentRunnable)
        }
    }

    /**
     * Routes a UserResendPhoneEvent by status: 200 to 399 with a body opens confirmation, 4xx maps
     * error code 5 to the duplicate-phone screen and 29 to the unfreeze screen, and 5xx or a null
     * response shows the whoops view. Statuses outside 200..599 and any other 4xx error code only
     * re-enable the button.
     */
    @Throws(IOException::class)
    internal fun onMessageEventUserResendPhone(event: UserResendPhoneEvent) {
        progress?.dismiss()
        nextBtn.isEnabled = true

        if (event.responseUserResendPhone != null) {
            when (event.responseUserResendPhone?.code()) {
                in 200..399 -> {
                    hideKeyboard(editNumber)
                    hideWarningView()
                    if (event.responseUserResendPhone?.body() != null) {
                        if (event.responseUserResendPhone != null && event.responseUserResendPhone?.body() != null
                                && correctPhoneNumber != null) {
                            // correctPhoneNumber was set by getCorrectPhone before the job was
                            // queued, so confirmation gets the same number that was sent.
                            correctPhoneNumber?.let { startConfirmationActivity(it, isChangePhoneNumber) }
                        }
                    } else {
                        showWhoopsView()
                    }
                }
                in 400..499 -> {
                    hideKeyboard(editNumber)
                    val errorData = ErrorResponseHelper().parseErrorBody(event.responseUserResendPhone?.errorBody())
                    if (errorData != null) {
                        when (errorData.errorCode) {
                            5 -> activity.startActivity(Intent(activity, InfoDuplicatePhoneActivity::class.java))
                            29 -> startInfoUnFreezeAccount()
                        }
                    } else {
                        showWhoopsView()
                    }
                }
                in 500..599 -> {
                    hideKeyboard(editNumber)
                    showWhoopsView()
                }
            }
        } else {
            hideKeyboard(editNumber)
            showWhoopsView()
        }
    }

    private fun startConfirmationActivity(correctPhoneNumber: String, isRes: Boolean) {
        val intent = Intent(activity, ConfirmationScreenActivity::class.java)
        intent.putExtra("arg_phone_number", correctPhoneNumber)
        intent.putExtra("arg_is_resend", isRes)
        activity.startActivityForResult(intent, 3333)
    }

    private fun startInfoUnFreezeAccount() {
        val intent = Intent(activity, InfoUnFreezeAccount::class.java)
        // The body is rebuilt from the current views, which also refreshes correctPhoneNumber from
        // whatever is typed now.
        intent.putExtra("object", getUserLoginBody())
        activity.startActivityForResult(intent, 8000)
    }

    private fun getUserLoginBody(): ResendPhoneBody {
        val userLoginBody = ResendPhoneBody()
        userLoginBody.phone = getCorrectPhone()
        return userLoginBody
    }

    /**
     * Fills the country name and dial code from the response body, while any status from 400 to
     * 599 shows the whoops view and leaves the country views as they were.
     */
    internal fun onMessageEventDefaultCountry(event: DefaultCountryEvent) {
        progress?.dismiss()
        nextBtn.isEnabled = true

        if (event.responseDefaultCountry != null) {
            when (event.responseDefaultCountry?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    if (event.responseDefaultCountry?.body() != null) {
                        setCountryName(event.responseDefaultCountry?.body()?.name)
                        setCode(event.responseDefaultCountry?.body()?.phone_code)

                        // A null id leaves countryId at its previous value.
                        event.responseDefaultCountry?.body()?.id?.let { countryId = it.toInt() }
                    } else {
                        showWhoopsView()
                    }
                }
                in 400..599 -> {
                    hideKeyboard(editNumber)
                    showWhoopsView()
                }
            }
        } else {
            hideKeyboard(editNumber)
            showWhoopsView()
        }
    }

    private fun sendUserLoginRequest() {
        // Validation runs inside the posted runnable, so an invalid number shows the error styling
        // without creating a dialog or queuing a job.
        if (validateInputs(editNumber.text.toString())) {
            progress = if(!showWarnings) LoadingDialog() else null
            val userLoginBody = ResendPhoneBody()
            userLoginBody.phone = getCorrectPhone()

            // Only the job class differs, and both jobs receive the same body, progress dialog and
            // fragment manager.
            if (isChangePhoneNumber) {
                App.jobManager?.addJobInBackground(ChangePhone(userLoginBody, progress, activity.supportFragmentManager))
            } else {
                App.jobManager?.addJobInBackground(SetPhone(userLoginBody, progress, activity.supportFragmentManager))
            }
        }
    }

    /**
     * Follows the same routing as onMessageEventUserResendPhone, except that the keyboard is
     * hidden up front for every outcome and a 5xx status only shows the whoops view.
     */
    @Throws(IOException::class)
    internal fun onMessageEventUserSentPhone(event: SetPhoneEvent) {
        progress?.dismiss()
        nextBtn.isEnabled = true
        hideKeyboard(editNumber)
        if (event.response != null) {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()

                    if (event.response?.body() != null) {
                        if (event.response != null && event.response?.body() != null && correctPhoneNumber != null) {
                            correctPhoneNumber?.let { startConfirmationActivity(it, isChangePhoneNumber) }
                        }
                    } else {
                        showWhoopsView()
                    }
                }
                in 400..499 -> {
                    val errorData = ErrorResponseHelper().parseErrorBody(event.response?.errorBody())
                    if (errorData != null) {
                        when (errorData.errorCode) {
                            5 -> activity.startActivity(Intent(activity, InfoDuplicatePhoneActivity::class.java))
                            29 -> startInfoUnFreezeAccount()
                        }
                    } else {
                        showWhoopsView()
                    }
                }
                in 500..599 -> showWhoopsView()
            }
        } else {
            showWhoopsView()
        }
    }

    private fun getCorrectPhone(): String {
        // For example, countryCode "+1" and number "5550100" store "+15550100" here and return
        // "15550100", and removePrefix leaves a code without a plus unchanged.
        correctPhoneNumber = countryCode.text.toString() + editNumber.text.toString()
        return "${countryCode.text.toString()}${editNumber.text.toString()}"
                .removePrefix("+")
    }

    private fun initNextBtn(btn: ButtonTypeface) {
        // Only the change-number flow relabels the button; otherwise the label from the layout
        // stays.
        if (isChangePhoneNumber) {
            nextBtn.text = "Update"
        }
        // After clickNextBtn the listener also calls the base hideKeyboard() with no argument.
        btn.setOnClickListener {
            clickNextBtn()
            hideKeyboard()
        }
    }

    private fun initTextCountry(country: TextTypeface) {
        country.setOnClickListener {
            startCountryCodeActivity()
        }
    }

    private fun startCountryCodeActivity() {
        val intent = Intent(activity, CountryCodeActivity::class.java)
        activity.startActivityForResult(intent, 12122)
    }

    private fun initEditNumber(edit: EditTextTypeface) {
        // Reassigns the field to the passed view, which init already supplies as editNumber, and
        // the text watcher receives this presenter.
        editNumber = edit
        editNumber.addTextChangedListener(TextWatcherEditNumber(editNumber, this))

        editNumber.setOnEditorActionListener { view, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                clickNextBtn()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun setCode(code: String?) {
        countryCode.setText(code, TextView.BufferType.EDITABLE)
    }

    private fun setCountryName(name: String?) {
        country.setText(name)
    }

    /**
     * Both the empty check and the pattern check call showError(true), which also re-enables
     * nextBtn, and this method never calls showError(false).
     */
    private fun validateInputs(phone: String): Boolean {
        if (phone.isEmpty()) {
            showError(true)
            return false
        }

        if (!phonePattern.matcher(phone).matches()) {
            showError(true)
            return false
        }

        return true
    }

    /**
     * Every call re-enables nextBtn and hides the warning view, whichever state is chosen.
     */
    fun showError(isShow: Boolean) {
        nextBtn.isEnabled = true
        hideWarningView()
        if (isShow) {
            errorImg.visibility = View.VISIBLE
            errorView.background = ContextCompat.getDrawable(activity, R.drawable.background_error_edit)
        } else {
            errorImg.visibility = View.GONE
            errorView.background = ContextCompat.getDrawable(activity, R.drawable.background_color_gray_corners)
        }
    }

    fun onStop() {
        EventBus.getDefault().unregister(activity)
        // Dropping the reference does not dismiss the dialog, so a later event's
        // progress?.dismiss() does nothing.
        progress = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Codes 8000 and 3333 both finish this screen with RESULT_OK so the success passes up to
        // its caller, while 12122 only updates the country and code. Other codes and non-OK
        // results are ignored.
        when (requestCode) {
            8000 -> {
                if (resultCode == Activity.RESULT_OK) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }

            12122 -> {
                if (resultCode == Activity.RESULT_OK) {
                    result(data)
                }
            }

            3333 -> {
                if (resultCode == Activity.RESULT_OK) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }
    }
}
