package com.misavex.btlmsg.presenter.start_app.welcome

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.CheckBox
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.entity.TokenBody
import com.misavex.btlmsg.model.entity.UserLoginBody
import com.misavex.btlmsg.model.events.SetTokenEvent
import com.misavex.btlmsg.model.events.UserSignInEvent
import com.misavex.btlmsg.model.jobs.SentToken
import com.misavex.btlmsg.model.jobs.SignIn
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.service.LanguageService
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.presenter.registration.private_police.PoliceClickableSpan
import com.misavex.btlmsg.presenter.registration.terms_of_use.TermsClickableSpan
import com.misavex.btlmsg.view.module.start_app.onboarding.OnBoardingActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.google.firebase.iid.FirebaseInstanceId

import org.greenrobot.eventbus.EventBus
import java.io.IOException

/**
 * Start only signs the user in while the terms checkbox is ticked; otherwise it tints the checkbox
 * red. The sign-in gives a temporary token, the push token sent next makes it the constant one,
 * and then the onboarding starts.
 */
class WelcomePresenter(
    internal var activity: AppCompatActivity?,
    label: TextTypeface,
    internal var checkBox: CheckBox,
    private var startBtn: ButtonTypeface,
    whoopsContainer: FrameLayout
) : BasePresenter(activity, whoopsContainer) {

    /**
     * Set by the two links of the label so a page opens once; onPause clears it when the page
     * covers this screen.
     */
    internal var isClick = false

    private var progress: LoadingDialog? = null

    init {
        initLabel(label)
        initCheckBox()
        initStartBtn(startBtn)
    }

    internal fun onStart() {
        EventBus.getDefault().register(activity)
    }

    override fun onPause() {
        isClick = false
    }

    internal fun onStop() {
        EventBus.getDefault().unregister(activity)
    }

    internal fun onBackPressed() {
        activity?.finish()
    }

    internal fun showViewNoInternet() {
        showNoInternetView()
    }

    internal fun setRunnable(runnable: Runnable) {
        currentRunnable = runnable
    }

    internal fun startCurrentRunnable() {
        handler.post(currentRunnable)
    }

    internal fun closeWarningView() {
        hideWarningView()
    }

    /**
     * The terms and privacy phrases inside the label are blue links to their web pages.
     */
    private fun initLabel(label: TextTypeface) {
        val currentActivity = activity ?: return
        val terms = currentActivity.getString(R.string.welcome_activity_terms_link)
        val police = currentActivity.getString(R.string.welcome_activity_police_link)
        val text = currentActivity.getString(R.string.welcome_activity_label_text, terms, police)
        val ss = SpannableString(text)
        val color = ContextCompat.getColor(currentActivity, R.color.blue)

        val termsStart = text.indexOf(terms)
        ss.setSpan(TermsClickableSpan(currentActivity, this), termsStart, termsStart + terms.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(color), termsStart, termsStart + terms.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val policeStart = text.lastIndexOf(police)
        ss.setSpan(PoliceClickableSpan(currentActivity, this), policeStart, policeStart + police.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(color), policeStart, policeStart + police.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        label.setText(ss)
        // Without LinkMovementMethod the two links would not receive taps.
        label.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Ticking turns Start blue and the checkbox tint blue; unticking turns Start gray again.
     */
    private fun initCheckBox() {
        checkBox.setOnClickListener {
            activity?.let { currentActivity ->
                if (checkBox.isChecked) {
                    startBtn.setBackgroundResource(R.drawable.selector_background_blue_btn)
                    startBtn.setTextColor(ContextCompat.getColor(currentActivity, R.color.white))
                    setCheckBoxTint(ContextCompat.getColor(currentActivity, R.color.blue))
                } else {
                    startBtn.setBackgroundResource(R.drawable.selector_background_gray_btn)
                    startBtn.setTextColor(ContextCompat.getColor(currentActivity, R.color.grey_text))
                }
            }
        }
    }

    private fun setCheckBoxTint(color: Int) {
        // buttonTintList exists only from API 21, so older devices go through CompoundButtonCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color))
        } else {
            checkBox.buttonTintList = ColorStateList.valueOf(color)
        }
    }

    private fun initStartBtn(startBtn: ButtonTypeface) {
        startBtn.setOnClickListener {
            activity?.let { currentActivity ->
                if (checkBox.isChecked) {
                    currentRunnable = Runnable {
                        hideWarningView()
                        progress = if (!showWarnings) LoadingDialog() else null
                        App.jobManager?.addJobInBackground(
                            SignIn(getLoginBody(), progress, currentActivity.supportFragmentManager)
                        )
                    }
                    // When offline, the no-internet view is shown and its retry signs in.
                    if (!ConnectionHelper().isOnline) {
                        showNoInternetView()
                    } else {
                        handler.post(currentRunnable)
                    }
                } else {
                    // The red tint stays until ticking the box turns it blue.
                    setCheckBoxTint(ContextCompat.getColor(currentActivity, R.color.material_red_400))
                }
            }
        }
    }

    /**
     * The device's language picks the language id from R.array.language_list, the first entry
     * when the list has no such language; that language becomes the app's default locale.
     */
    private fun getLoginBody(): UserLoginBody {
        val body = UserLoginBody()
        body.device = deviceName
        body.os = "android"
        val languageService = LanguageService()
        languageService.getLanguageList(activity) { list ->
            val language = list.firstOrNull { it.locale == languageService.getDefaultLang() } ?: list.firstOrNull()
            language?.let {
                body.languageId = it.id.toInt()
                LocalData.defaultLocale = it.locale
            }
        }
        return body
    }

    /**
     * A 2xx/3xx reply with a body has stored the temporary token, so the push token is sent next.
     * A missing reply or a 4xx/5xx one shows the error view.
     */
    @Throws(IOException::class)
    internal fun onMessageUserSignInEvent(event: UserSignInEvent) {
        progress?.dismiss()
        if (event.response == null) showWhoopsView()
        else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    if (event.response?.body() == null) {
                        showWhoopsView()
                        return
                    }
                    // Navigation waits until the token request answers in onMessageEventSetToken.
                    currentRunnable = Runnable { sentUserToken() }
                    handler.post(currentRunnable)
                }
                in 400..599 -> {
                    showWhoopsView()
                }
            }
        }
    }

    private fun sentUserToken() {
        hideWarningView()
        val body = TokenBody()
        body.deviceId = FirebaseInstanceId.getInstance().token
        body.device_type = "android"
        App.jobManager?.addJobInBackground(SentToken(body))
    }

    internal fun onMessageEventSetToken(event: SetTokenEvent) {
        progress?.dismiss()
        if (event.response == null) showWhoopsView()
        else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    activity?.let {
                        it.startActivity(Intent(it, OnBoardingActivity::class.java))
                        it.finish()
                    }
                }
                in 400..599 -> {
                    showWhoopsView()
                }
            }
        }
    }
}
