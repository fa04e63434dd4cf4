/*
 * Drives the settings screen: the constructor requests the user's settings and wires each button
 * and the background-mode switch, and the owning activity must forward its lifecycle, back and
 * result calls. Settings load through a Settings job on App.jobManager, and its SettingEvent reply
 * reaches onMessageEvent. That method picks a warning from the HTTP code or, on success, chooses
 * the account or register layout from the returned phone. The switch mirrors
 * LocalData.isBackgroundMode in both directions.
 */
package com.misavex.btlmsg.presenter.game.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.entity.ErrorData
import com.misavex.btlmsg.model.entity.UserSettings
import com.misavex.btlmsg.model.events.SettingEvent
import com.misavex.btlmsg.model.jobs.Settings
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.game.info.InfoDeleteAccount
import com.misavex.btlmsg.view.module.game.settings.about_us.legal.AboutUsActivity
import com.misavex.btlmsg.view.module.game.settings.account.AccountActivity
import com.misavex.btlmsg.view.module.registration.type_number.TypeNumberActivity
import com.misavex.btlmsg.view.module.start_app.onboarding.BackGroundModeFaqActivity
import com.misavex.btlmsg.view.module.start_app.register.RegisterActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.io.IOException

import org.greenrobot.eventbus.EventBus

class SettingsPresenter(private var activity: BaseActivity, backBtn: ImageView,
                        private val changePhoneNumberBtn: ConstraintLayout,
                        private val registerBtn: RelativeLayout,
                        private val aboutUsBtn: RelativeLayout,
                        private val removeAccountBtn: RelativeLayout,
                        private val accountBtn: RelativeLayout,
                        private val backGroundBlock: LinearLayout,
                        contactUsBtn: TextTypeface, private val phoneNumber: TextTypeface,
                        private val switcher: Switch, warningContainer: FrameLayout) : BasePresenter(activity, warningContainer),
        CompoundButton.OnCheckedChangeListener {

    /**
     * Loading dialog handed to the Settings job; it is null when a warning is showing, and again
     * after pause or destroy, so a late event dismisses nothing.
     */
    private var progress: LoadingDialog? = null

    /**
     * Request code for the background-mode FAQ screen, matched again in onActivityResult; the
     * register screen uses the literal 3333.
     */
    private val backgroundRequestCode = 1200

    init {
        // The request is only posted here, so the listeners below are attached before any reply is
        // handled.
        getUserSettings()
        initBackBtn(backBtn)
        initRegisterBtn(registerBtn)
        initChangeNumberBtn(changePhoneNumberBtn)
        initContactUsBtn(contactUsBtn)
        initRemoveAccountBtn(removeAccountBtn)
        initAccountBtn(accountBtn)
        initAboutUsBtn(aboutUsBtn)
        initSwitcher(switcher)
    }

    fun onStart() {
        // Registers the activity, not this presenter, as the subscriber; onStop must unregister
        // the same object to keep the calls paired.
        EventBus.getDefault().register(activity)
    }

    private fun initAccountBtn(accountBtn: RelativeLayout) {
        accountBtn.setOnClickListener {
            activity.startActivity(Intent(activity, AccountActivity::class.java))
        }
    }

    private fun initRemoveAccountBtn(removeAccountBtn: RelativeLayout) {
        removeAccountBtn.setOnClickListener {
            activity.startActivity(Intent(activity, InfoDeleteAccount::class.java))
        }
    }

    private fun initRegisterBtn(registerBtn: RelativeLayout) {
        registerBtn.setOnClickListener {
            // 3333 marks the register flow; a RESULT_OK for it in onActivityResult closes settings
            // too.
            activity.startActivityForResult(Intent(activity, RegisterActivity::class.java), 3333)
        }
    }

    private fun initSwitcher(switcher: Switch) {
        // The listener is attached before the stored value is applied, so if that value differs
        // from the layout's initial state, onCheckedChanged runs at once, logging an event and
        // possibly opening the FAQ screen.
        switcher.setOnCheckedChangeListener(this)
        switcher.isChecked = LocalData.isBackgroundMode
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            Amplitude.getInstance().logEvent("Background Switched On")
            // The FAQ screen opens only while LocalData.isBackgroundModeShow is false; its result
            // resyncs the switch in onActivityResult.
            if (!LocalData.isBackgroundModeShow) {
                activity.startActivityForResult(Intent(activity, BackGroundModeFaqActivity::class.java),
                        backgroundRequestCode)
            }

        } else {
            Amplitude.getInstance().logEvent("Background Switched Off")
        }

        // Saved on every toggle, before any FAQ result arrives.
        LocalData.isBackgroundMode = isChecked
    }

    private fun initAboutUsBtn(aboutUsBtn: RelativeLayout) {
        aboutUsBtn.setOnClickListener {
            activity.startActivity(Intent(activity, AboutUsActivity::class.java))
        }
    }

    private fun initContactUsBtn(contactUsBtn: TextTypeface) {
        contactUsBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(mail)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.lbl_send_mail)))
        }
    }

    @Throws(IOException::class)
    internal fun onMessageEvent(event: SettingEvent) {
        // The dialog is dismissed first, whatever the outcome; after onPause it is null and this
        // does nothing.
        progress?.dismiss()

        if (activity != null) {
            // A missing response shows the same warning as a 4xx code.
            if (event.responseUserSettings == null) {
                showWhoopsView()

            } else {

                // Codes outside 200..599, such as 100 or 600, match no branch and leave the view
                // unchanged.
                when (event.responseUserSettings?.code()) {
                    in 200..399 -> {

                        hideWarningView()
                        // A 2xx or 3xx response with a null body hides the warning but changes no
                        // layout.
                        event.responseUserSettings?.body()?.let { initViewType(it) }

                    }
                    in 400..499 -> showWhoopsView()

                    in 500..599 -> {
                        // A 5xx with no error body shows nothing; with one, an unparseable body or
                        // any errorCode other than 2 shows the warning, so a 503 carrying
                        // errorCode 2 stays silent.
                        event.responseUserSettings?.errorBody()?.let {
                            val data: ErrorData? = ErrorResponseHelper().parseErrorBody(it)
                            when (data) {
                                null -> showWhoopsView()
                                else -> {
                                    when (data.errorCode) {
                                        // Error code 2 shows no warning
                                        2 -> {
                                        }
                                        else -> {
                                            showWhoopsView()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initViewType(userSettings: UserSettings) {
        val phone = userSettings.phone
        // A null phone and an empty phone both count as unregistered and select the register
        // layout.
        if (!phone.isNullOrEmpty()) {
            setAccountView()
            initPhone(phone!!)
            // The phone from the server overwrites the stored one on each successful load.
            LocalData.phoneNumber = phone

        } else {
            setRegisterView()
        }
    }

    private fun initPhone(phone: String) {
        // The plus is added here, so a phone of 123 is shown as +123.
        phoneNumber.text = "+$phone"
    }

    /**
     * The two layouts differ only in whether the account and change-number rows or the register
     * and remove-account rows show; the about-us and background rows show in both.
     */
    private fun setAccountView() {
        accountBtn.visibility = View.VISIBLE
        changePhoneNumberBtn.visibility = View.VISIBLE
        aboutUsBtn.visibility = View.VISIBLE
        backGroundBlock.visibility = View.VISIBLE
        registerBtn.visibility = View.GONE
        removeAccountBtn.visibility = View.GONE

    }

    private fun setRegisterView() {
        accountBtn.visibility = View.GONE
        changePhoneNumberBtn.visibility = View.GONE
        aboutUsBtn.visibility = View.VISIBLE
        registerBtn.visibility = View.VISIBLE
        backGroundBlock.visibility = View.VISIBLE
        removeAccountBtn.visibility = View.VISIBLE
    }

    internal fun isShowWarnings(): Boolean {
        return showWarnings
    }

    private fun initChangeNumberBtn(resendPhone: ConstraintLayout) {
        resendPhone.setOnClickListener {
            val intent = Intent(activity, TypeNumberActivity::class.java)
            // The key must match what TypeNumberActivity reads.
            intent.putExtra("arg_is_resend", true)
            activity.startActivity(intent)
        }
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener {
            activity.finish()
        }
    }

    private fun getUserSettings() {
        // Kept in the inherited currentRunnable instead of being run directly; here it is posted
        // on the handler only when online.
        currentRunnable = Runnable {
            hideWarningView()
            // A loading dialog is created only when no warning is showing; otherwise the job gets
            // null.
            progress = if (!isShowWarnings()) LoadingDialog() else null
            App.jobManager?.addJobInBackground(Settings(progress, activity.supportFragmentManager))
        }

        // When offline, nothing is queued and only the no-internet view appears.
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()

        } else {
            handler.post(currentRunnable)
        }
    }

    fun onBackPressed() {
        activity.finish()
    }

    override fun onPause() {
        // Dropping the reference means a SettingEvent that arrives after pause no longer dismisses
        // the dialog through this presenter.
        progress = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            backgroundRequestCode -> {
                when (resultCode) {
                    // Both outcomes resync the switch from LocalData, so a change the FAQ screen
                    // made to isBackgroundMode shows here; setting a different isChecked fires
                    // onCheckedChanged again, which writes the same value back and logs an event.
                    Activity.RESULT_OK -> switcher.isChecked = LocalData.isBackgroundMode
                    else -> switcher.isChecked = LocalData.isBackgroundMode
                }
            }
            3333 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> onBackPressed()
                }
            }
        }
    }

    fun onStop() {
        // Pairs with onStart; unregistering must use the same activity object.
        EventBus.getDefault().unregister(activity)
    }

    override fun onDestroy() {
        // As in onPause, only the dialog reference is cleared.
        progress = null
    }


}
