package com.misavex.btlmsg.view.module.registration.confirmation

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.ConfirmDeleteAccountEvent
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.model.events.UserResendCodeEvent
import com.misavex.btlmsg.model.events.UserResendPhoneEvent
import com.misavex.btlmsg.presenter.registration.confirmation.ConfirmationScreenPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException

/**
 * ConfirmationScreenActivity class
 * This is a activity where user need to enter confirm code
 * and change phone
 *
 * @see ConfirmationScreenPresenter
 */
class ConfirmationScreenActivity : BaseActivity() {

    /**
     * Null until onCreate; every lifecycle and event callback goes through ?. so one arriving
     * earlier is skipped.
     */
    private var presenter: ConfirmationScreenPresenter? = null

    /**
     * BaseActivity override method
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirmation_code_activity)

        /*
        Defining views
         */
        val activity = this

        val backBtn: ImageView = findViewById(R.id.confirmation_screen_activity_back_btn)

        val message: TextTypeface = findViewById(R.id.confirmation_screen_activity_message_ext)

        val code: EditTextTypeface = findViewById(R.id.confirmation_screen_activity_code)

        val resentCode: TextTypeface = findViewById(R.id.confirmation_screen_activity_resend_code)

        val warningBlock: FrameLayout = findViewById(R.id.confirmation_screen_activity_whoops_block)

        /*
        Defining presenter
         */
        presenter = ConfirmationScreenPresenter(
                activity = activity,
                backBtn = backBtn,
                messageText = message,
                code = code,
                resendBtn = resentCode,
                whoopsContainer = warningBlock
        )
    }

    /**
     * BaseActivity override method
     * Activity on resume method
     */
    override fun onResume() {
        super.onResume()
        // In resume, pause and destroy alike, presenter work runs after the superclass, so
        // BaseActivity's handling comes first.
        presenter?.onResume()
    }

    /**
     * BaseActivity override method
     * Activity on pause method
     */
    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    /**
     * BaseActivity override method
     * Activity on destroy method
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    /**
     * Listener for event bus message, passed to the presenter
     *
     * @param event
     * @see SetPhoneEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: SetPhoneEvent) {
        // EventBus picks a subscriber by its parameter type, so these same-named overloads do not
        // clash and run on the UI thread. @Throws only declares IOException for Java callers;
        // nothing here catches it, so one raised by the presenter propagates to EventBus.
        presenter?.onMessageEventSetPhone(event)
    }

    /**
     * Listener for event bus message, passed to the presenter
     *
     * @param event
     * @see UserResendPhoneEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: UserResendPhoneEvent) {
        // A UserResendPhoneEvent is routed to the change-phone handler, not a resend one.
        presenter?.onMessageEventChangePhone(event)
    }

    /**
     * Listener for event bus message, passed to the presenter
     *
     * @param event
     * @see UserResendCodeEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: UserResendCodeEvent) {
        presenter?.onMessageEventResendCode(event)
    }

    /**
     * Listener for event bus message, passed to the presenter
     *
     * @param event
     * @see ConfirmDeleteAccountEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ConfirmDeleteAccountEvent) {
        // Declares no IOException, unlike the three handlers above.
        presenter?.onMessageEventConfirmDeleteAccount(event)
    }
}
