/*
 * Shows the welcome screen, hands its label, check box, start button and whoops block to a
 * presenter, then relays lifecycle steps and two bus events to it. onStart, onPause and onStop run
 * the base step first and then the presenter's, so the presenter sees the activity already in that
 * state. Back presses go only to the presenter. The two subscriber methods share one name and are
 * told apart by event type.
 */
package com.misavex.btlmsg.view.module.start_app.welcome

import android.os.Bundle
import android.widget.CheckBox
import android.widget.FrameLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.SetTokenEvent
import com.misavex.btlmsg.model.events.UserSignInEvent
import com.misavex.btlmsg.presenter.start_app.welcome.WelcomePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException

/**
 * Welcome to BtlMsg module
 */
class WelcomeActivity: BaseActivity() {

    private var presenter: WelcomePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.welcome_activity)

        val activity              = this
        val welcomeLabelTv:       TextTypeface    = findViewById(R.id.welcome_activity_label)
        val welcomeCheckBox:      CheckBox        = findViewById(R.id.welcome_activity_check_box)
        val welcomeStartGameBtn:  ButtonTypeface  = findViewById(R.id.welcome_activity_start_game_btn)
        val whoopsLayout:         FrameLayout     = findViewById(R.id.welcome_activity_whoops_block)

        presenter = WelcomePresenter(activity, welcomeLabelTv, welcomeCheckBox, welcomeStartGameBtn, whoopsLayout)
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onBackPressed() {
        presenter?.onBackPressed()
    }

    /**
     * EventBus delivers UserSignInEvent here on the main thread, so the presenter's handling runs
     * on the UI thread; the method is declared to throw IOException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: UserSignInEvent) {
        presenter?.onMessageUserSignInEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SetTokenEvent) {
        presenter?.onMessageEventSetToken(event)
    }
}
