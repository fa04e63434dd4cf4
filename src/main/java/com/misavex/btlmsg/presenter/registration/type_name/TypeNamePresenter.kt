/*
 * Drives a sign-up or profile-edit screen that collects a name, a birth date and a gender,
 * validates them and saves them through background jobs. A Next click posts a runnable that
 * validates and enqueues SetUserProfile; its result arrives in onMessageEventResendName, which
 * sends the push token, and onMessageEventSetToken then navigates on success. When the intent
 * carries arg_is_resend, the screen first loads the existing profile (handled in
 * onMessageEventGetUserProfileBody, which fills the fields), shows the delete and freeze account
 * buttons, and finishes instead of opening the map. Each handler dismisses the shared progress
 * dialog and clears the isClickNextBtn guard so the user can try again.
 */
package com.misavex.btlmsg.presenter.registration.type_name

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatRadioButton
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.ResendNameBody
import com.misavex.btlmsg.model.entity.TokenBody
import com.misavex.btlmsg.model.events.ResendNameBodyEvent
import com.misavex.btlmsg.model.events.SetTokenEvent
import com.misavex.btlmsg.model.events.UserResendNameEvent
import com.misavex.btlmsg.model.jobs.GetUserProfile
import com.misavex.btlmsg.model.jobs.SentToken
import com.misavex.btlmsg.model.jobs.SetUserProfile
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.info.InfoDeleteAccount
import com.misavex.btlmsg.view.module.game.info.InfoFreezeAccount
import com.misavex.btlmsg.view.module.game.map.MapActivity
import com.misavex.btlmsg.view.module.registration.type_name.TypeNameActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.text_watcher.TextWatcherEditName
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.google.firebase.iid.FirebaseInstanceId
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.regex.Pattern

class TypeNamePresenter constructor(_activity: TypeNameActivity?,
                                    _title: TextTypeface?,
                                    _nextBtn: ButtonTypeface?,
                                    _backBtn: ImageView?,
                                    _editName: EditTextTypeface?,
                                    _errorBlockEditName: View?,
                                    _errorEditNameImg: ImageView?,
                                    _editAge: EditTextTypeface?,
                                    _errorBlockEditAge: View?,
                                    _errorEditAgeImg: ImageView?,
                                    _messageError: TextTypeface,
                                    _errorGenderImg: ImageView?,
                                    _maleBtn: AppCompatRadioButton?,
                                    _femaleBtn: AppCompatRadioButton?,
                                    _radioGroup: RadioGroup?,
                                    _otherBtn: AppCompatRadioButton?,
                                    _deleteAccountBtn: ButtonTypeface?,
                                    _freezeAccountBtn: ButtonTypeface?,
                                    _warningContainer: FrameLayout)
    : BasePresenter(_activity, _warningContainer), DatePickerDialog.OnDateSetListener {

    private val activity = _activity
    private val title = _title
    private val nextBtn = _nextBtn
    private val backBtn = _backBtn
    private val editName = _editName
    private val errorBlockEditName = _errorBlockEditName
    private val errorEditNameImg = _errorEditNameImg
    private val editAge = _editAge
    private val errorBlockEditAge = _errorBlockEditAge
    private val errorEditAgeImg = _errorEditAgeImg
    private val messageError = _messageError
    private val errorGenderImg = _errorGenderImg
    private val maleBtn = _maleBtn
    private val femaleBtn = _femaleBtn
    private val radioGroup = _radioGroup
    private val otherBtn = _otherBtn
    private val deleteAccountBtn = _deleteAccountBtn
    private val freezeAccountBtn = _freezeAccountBtn

    /**
     * The whole input must match: 2 to 30 characters, each a Latin or Cyrillic letter or
     * whitespace, so digits and hyphens fail.
     */
    private val namePattern = Pattern.compile("[a-zA-Zа-яА-ЯёЁ\\s]{2,30}")

    /**
     * Created for each request only when no warning view is shown. The result handlers dismiss it.
     */
    private var progress: LoadingDialog? = null
    /**
     * Holds the entered name with trailing whitespace removed, as it was sent in the last request
     * body.
     */
    private var modifiedEditName: String? = null
    /**
     * Holds the server word male, female or other, not the translated button label.
     */
    private var gender: String? = null
    /**
     * Guard against double submission. Set after a Next click and cleared by every error display
     * and result handler.
     */
    private var isClickNextBtn: Boolean = false

    /**
     * Set only when a date is picked in the dialog. It stays null when the age text was filled
     * from a loaded profile.
     */
    private var userAge: GregorianCalendar? = null

    private var isResend: Boolean = false

    init {
        // The activity, not the presenter, is registered, so events reach this class only through
        // the activity. onDestroy unregisters the same object.
        EventBus.getDefault().register(_activity)
        initResendIs()
        initTitle()
        initEditName()
        initEditAge()
        initNextBtn()
        initBackBtn()
        initGenderBtns()
    }

    private fun initResendIs() {
        // Defaults to false when the activity, its intent or the extra is missing.
        isResend = activity?.intent?.getBooleanExtra("arg_is_resend", false) ?: false
        if (isResend) {
            setCurrentRunnable(Runnable {
                activity?.let {
                    // Null when a warning view is showing, so no dialog is stacked over the
                    // warning.
                    progress = if (!showWarnings) LoadingDialog() else null
                    App.jobManager?.addJobInBackground(GetUserProfile(progress, it.supportFragmentManager))
                }
            })
            // The runnable is stored before this check. When offline, the return also skips the
            // account buttons and the soft-input mode below.
            if (!ConnectionHelper().isOnline()) {
                showNoInternetView()
                return
            }
            handler.post(currentRunnable)
            // Both buttons must exist in resend mode, or the non-null assertion throws.
            initDeleteAccountBtn(deleteAccountBtn!!)
            initFreezeAccountBtn(freezeAccountBtn!!)

            // Editing an existing profile starts with the keyboard hidden. First-time entry,
            // below, opens it.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        } else {

            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    private fun initFreezeAccountBtn(btn: ButtonTypeface) {
        btn.visibility = View.VISIBLE

        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.startActivity(Intent(activity, InfoFreezeAccount::class.java))
            }
        })
    }

    private fun initDeleteAccountBtn(btn: ButtonTypeface) {
        btn.visibility = View.VISIBLE

        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.startActivity(Intent(activity, InfoDeleteAccount::class.java))
            }
        })
    }

    /**
     * Public because the name text watcher receives this presenter. Both branches clear the
     * double-click guard and any warning, then switch the field between its error and normal look.
     */
    fun showErrorEditName(isShow: Boolean) {
        isClickNextBtn = false
        hideWarningView()
        if (isShow) {
            errorEditNameImg?.setVisibility(View.VISIBLE)
            // Assumes the activity is non-null.
            errorBlockEditName?.setBackground(ContextCompat.getDrawable(activity!!,
                    R.drawable.background_error_edit))
        } else {
            errorEditNameImg?.setVisibility(View.GONE)
            errorBlockEditName?.setBackground(ContextCompat.getDrawable(activity!!,
                    R.drawable.background_color_gray_corners))
        }
    }

    private fun showErrorEditAge(isShow: Boolean) {
        isClickNextBtn = false
        hideWarningView()
        if (isShow) {
            errorEditAgeImg?.setVisibility(View.VISIBLE)
            errorBlockEditAge?.setBackground(ContextCompat.getDrawable(activity!!,
                    R.drawable.background_error_edit))
        } else {
            errorEditAgeImg?.setVisibility(View.GONE)
            errorBlockEditAge?.setBackground(ContextCompat.getDrawable(activity!!,
                    R.drawable.background_color_gray_corners))
        }
    }

    /**
     * Recolours all three radio buttons together, to red on error and to blue otherwise.
     */
    private fun showErrorEditGender(isShow: Boolean) {
        isClickNextBtn = false
        hideWarningView()
        if (isShow) {
            errorGenderImg?.setVisibility(View.VISIBLE)
            maleBtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.material_red_400))
            femaleBtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.material_red_400))
            otherBtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.material_red_400))
        } else {
            errorGenderImg?.setVisibility(View.GONE)
            maleBtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.blue))
            femaleBtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.blue))
            otherBtn?.setTextColor(ContextCompat.getColor(activity!!, R.color.blue))
        }
    }

    override fun onPause() {
        hideKeyboard(editName)
    }

    override fun onResume() {
        // Resend mode keeps the keyboard hidden to match the input mode set at start.
        if (!isResend) showKeyboard()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
        hideKeyboard(editName)
    }

    internal fun isShowWarnings(): Boolean {
        return showWarnings
    }

    private fun sendRequest() {
        // Failed validation shows its own error and sends nothing. The error methods also clear
        // isClickNextBtn so Next works again.
        if (validateInputs()) {
            hideKeyboard(editName)
            // Replaces the runnable that clickNextBtn posted, so the stored one is the job enqueue
            // itself.
            setCurrentRunnable(Runnable {
                activity?.let {
                    progress = if (!showWarnings) LoadingDialog() else null
                    App.jobManager?.addJobInBackground(SetUserProfile(getUserBody(), progress, it.supportFragmentManager))
                }
            })
            if (!ConnectionHelper().isOnline()) {
                showNoInternetView()
            } else {
                handler.post(currentRunnable)
            }
        }
    }

    private fun getUserBody(): ResendNameBody {
        // The possessive regex removes only trailing whitespace. "Anna  " becomes "Anna", while
        // leading and inner spaces stay.
        modifiedEditName = editName?.text?.toString()?.replace("\\s++$".toRegex(), "")
        val userAge = editAge?.text?.toString()
        val body = ResendNameBody()
        body.name = modifiedEditName
        // gender holds the server's word for the checked radio button, whatever its label.
        body.gender = gender?.toLowerCase()
        // Sends the raw field text, for example "05.01.2000", not the computed calendar.
        body.age = userAge

        // The same age and gender are also set as Amplitude user properties. userAge.toString()
        // turns a null into "null".
        val identify = Identify()
                .set("age", userAge.toString())
                .set("gender", gender?.toLowerCase())

        Amplitude.getInstance().identify(identify)

        return body
    }

    internal fun onMessageEventResendName(event: UserResendNameEvent) {
        progress?.dismiss()
        isClickNextBtn = false
        // A null response means the request itself failed. Codes outside 200..599 fall through
        // every branch and change nothing further.
        if (event.responseUserResendName == null) showWhoopsView()
        else {
            when (event.responseUserResendName?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    // A success code with an empty body is still treated as a failure.
                    if (event.responseUserResendName?.body() == null) {
                        showWhoopsView()
                        return
                    }
                    // Navigation waits until the token request answers in onMessageEventSetToken.
                    sentUserToken()
                }
                in 400..599 -> {
                    progress?.dismiss()
                    showWhoopsView()
                }
            }
        }
    }

    /**
     * The token is read from FirebaseInstanceId at send time. If it is not ready yet, a null
     * deviceId is sent.
     */
    private fun sentUserToken() {
        val body = TokenBody()
        val fid = FirebaseInstanceId.getInstance()
        body.deviceId = fid.token
        body.device_type = "android"
        App.jobManager?.addJobInBackground(SentToken(body))
    }

    internal fun onMessageEventSetToken(event: SetTokenEvent) {
        progress?.dismiss()
        isClickNextBtn = false
        if (event.response == null) showWhoopsView()
        else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    // Only a successful token upload leads on, so a failed token keeps the user on
                    // this screen.
                    startActivity()
                }
                in 400..599 -> {
                    showWhoopsView()
                }
            }
        }
    }

    internal fun onMessageEventGetUserProfileBody(event: ResendNameBodyEvent) {
        progress?.dismiss()
        isClickNextBtn = false
        // The profile load runs at start in resend mode, so the keyboard is closed again after the
        // reply.
        hideKeyboard(editName)
        if (event.responseUserProfile == null) showWhoopsView()
        else {
            when (event.responseUserProfile?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    if (event.responseUserProfile?.body() == null) {
                        showWhoopsView()
                        return
                    }
                    event.responseUserProfile?.body()?.let { initParams(it) }
                }
                in 400..599 -> {
                    showWhoopsView()
                }
            }
        }
    }

    /**
     * Fills the fields from the loaded profile. The cursor stays hidden until the name field is
     * tapped, and the caret is placed after the last character.
     */
    private fun initParams(body: ResendNameBody) {
        editName?.setText(body.name, TextView.BufferType.EDITABLE)
        editName?.isCursorVisible = false
        editName?.setSelection(body.name.length)
        editAge?.setText(body.age.toString(), TextView.BufferType.EDITABLE)
        // Checks the first radio button whose label equals the localized word for body.gender.
        // Checking it fires the group and button listeners, which set gender.
        for (i in 0..radioGroup!!.childCount - 1) {
            if (radioGroup.getChildAt(i) is RadioButton) {
                val radioButton = radioGroup.getChildAt(i) as RadioButton
                if (radioButton.text.toString() == getWordVocabulary(body.gender)) {
                    radioButton.isChecked = true
                    break
                }
            }
        }
    }

    /**
     * Turns a server word into the localized button label, ignoring case. Unknown words are
     * returned as they are, so they match only a label with the same text.
     */
    private fun getWordVocabulary(word: String): String{
        when (word.toLowerCase()) {
            "male" -> return activity!!.getString(R.string.male)
            "female" -> return activity!!.getString(R.string.female)
            "other" -> return activity!!.getString(R.string.other)
            else -> return word
        }
    }

    private fun initTitle() {
        // Reads the same extra as initResendIs. The title changes only in resend mode.
        isResend = activity?.intent?.getBooleanExtra("arg_is_resend", false) ?: false
        if (isResend) {
            title?.setText(activity?.getString(R.string.type_your_name_activity_title))
        }
    }

    private fun initBackBtn() {
        backBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })
    }

    private fun initNextBtn() {
        if (isResend) {
            nextBtn?.setText(activity?.getString(R.string.general_btn_update))
            // In resend mode the button reads Update.
            nextBtn?.setImeOptions(EditorInfo.IME_ACTION_DONE)
        }
        nextBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ignores repeated taps until a result or an error clears the flag. The flag is
                // set after clickNextBtn returns, so an offline return also leaves it set.
                if (!isClickNextBtn) {
                    clickNextBtn()
                    isClickNextBtn = true
                }
            }
        })
    }

    private fun initEditName() {
        // The watcher receives this presenter, so it can call showErrorEditName while the user
        // types.
        editName?.addTextChangedListener(TextWatcherEditName(editName, this))
        editName?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editName?.isCursorVisible = true
            }
        })
        editName?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Enter, Done or Next in the name field moves on by opening the date picker.
                // Returning false lets the default editor action run as well.
                if ((event?.keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    editAge?.callOnClick()
                }
                return false
            }
        })
    }

    private fun initEditAge() {
        editAge?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard()
                // The picker always opens at the start of 2000 (month index 0 is January), not at
                // a previously chosen date.
                val datePickerDialog = DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT,
                        this@TypeNamePresenter, 2000, 0, 1)
                datePickerDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                datePickerDialog.show()
            }
        })
    }

    /**
     * monthOfYear is zero-based. Day 5 with month 0 in 2000 gives "05.01.2000", since both parts
     * are zero-padded to two digits.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        var stringDay = dayOfMonth.toString()
        if (dayOfMonth < 10) {
            stringDay = "0" + dayOfMonth.toString()
        }
        var stringMonth = (monthOfYear + 1).toString()
        if ((monthOfYear + 1) < 10) {
            stringMonth = "0" + (monthOfYear + 1).toString()
        }
        val stringDate = StringBuilder().append(stringDay)
                .append(".").append(stringMonth).append(".").append(year)
        userAge = GregorianCalendar(year, monthOfYear, dayOfMonth)
        editAge?.setText(stringDate, TextView.BufferType.EDITABLE)
        // users must be at least 14 years old
        val nowDate = GregorianCalendar()
        nowDate.add(Calendar.YEAR, -14)
        if (nowDate.before(userAge)) {
            showErrorEditAge(true)
            showErrorMinAge(true)
        } else {
            showErrorEditAge(false)
            showErrorMinAge(false)
        }
    }

    private fun initGenderBtns() {
        radioGroup?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Looks the checked button up through the activity. The cast throws if the id does
                // not resolve to an AppCompatRadioButton.
                val radioButton: AppCompatRadioButton = activity?.findViewById(checkedId) as AppCompatRadioButton
                showErrorEditGender(false)
                // Any button other than male or female maps to "other".
                gender = when (radioButton) { maleBtn -> "male"; femaleBtn -> "female"; else -> "other" }
                hideKeyboard()
            }
        })

        // The same listener is attached to all three buttons, so each change also reaches it.
        maleBtn?.setOnCheckedChangeListener(genderListener)
        femaleBtn?.setOnCheckedChangeListener(genderListener)
        otherBtn?.setOnCheckedChangeListener(genderListener)
    }

    /**
     * Runs for each of the three buttons on every check-state change and overwrites gender with
     * that button's server word.
     */
    private val genderListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
            // Logs only the check state. It has no effect on the flow.
            Timber.i("change" + " id = " + isChecked + "chack =  "
                    + v?.isChecked.toString())
            gender = when (v) { maleBtn -> "male"; femaleBtn -> "female"; else -> "other" }
            showErrorEditGender(false)
        }
    }

    /**
     * Checks name, then age, then minimum age, then gender, and stops at the first failure, so
     * only one error is flagged per click.
     */
    private fun validateInputs(): Boolean {
        val userName = editName?.text.toString()
        val userAge = editAge?.text.toString()

        if (userName.isEmpty() || !namePattern.matcher(userName).matches()) {
            showErrorEditName(true)
            return false
        }
        if (userAge.isEmpty()) {
            showErrorEditAge(true)
            return false
        }
        val nowDate = GregorianCalendar()
        nowDate.add(GregorianCalendar.YEAR, -14)
        // When no date was picked in this session, this.userAge is null. Calendar.before returns
        // false for a non-Calendar argument, so a loaded profile passes this check.
        if (nowDate.before(this.userAge)) {
            showErrorEditAge(true)
            showErrorMinAge(true)
            return false
        }
        // The gender check runs only when all three buttons exist. Otherwise validation passes
        // without a gender.
        maleBtn?.let {
            femaleBtn?.let {
                otherBtn?.let {
                    if (!maleBtn.isChecked &&
                            !femaleBtn.isChecked &&
                            !otherBtn.isChecked) {
                        showErrorEditGender(true)
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Toggles the minimum-age message and sets the age field's error look to match, so the two
     * always agree.
     */
    private fun showErrorMinAge(isShow: Boolean) {
        isClickNextBtn = false
        hideWarningView()
        if (isShow) {
            messageError.visibility = View.VISIBLE
            showErrorEditAge(true)
        } else {
            // INVISIBLE rather than GONE keeps the message's space in the layout.
            messageError.visibility = View.INVISIBLE
            showErrorEditAge(false)
        }
    }

    private fun clickNextBtn(): Unit {
        // Wraps sendRequest so that validation and the job run from the handler, with the same
        // online check repeated inside sendRequest.
        setCurrentRunnable(Runnable {
            sendRequest()
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            hideKeyboard(editName)
            return
        }
        handler.post(currentRunnable)
    }

    private fun startActivity() {
        // First-time registration continues to the map. Resend mode only closes this screen,
        // returning to the one that opened it.
        if (!isResend) activity?.startActivity(Intent(activity, MapActivity::class.java))
        activity?.finish()
    }
}
