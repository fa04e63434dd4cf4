/*
 * Settings screen that inflates its layout, looks up eleven views and hands them, with itself, to
 * a SettingsPresenter. The presenter then receives the start, pause, stop and destroy steps,
 * activity results, key presses, back presses and each SettingEvent the activity gets. The
 * presenter is created in onCreate and dropped in onDestroy, so every forwarding call uses a safe
 * call and does nothing outside that window.
 */
package com.misavex.btlmsg.view.module.game.settings

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.model.events.SettingEvent
import com.misavex.btlmsg.presenter.game.settings.SettingsPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.io.IOException

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingsActivity : BaseActivity() {


    /**
     * Null before onCreate and after onDestroy; the ?. calls below rely on that to skip work then.
     */
    private var presenter:SettingsPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // Views are looked up only after setContentView, because before it findViewById finds
        // nothing. Each typed lookup casts, so a layout view of another type would throw here. The
        // arguments are positional and must keep the presenter constructor's order.
        presenter = SettingsPresenter(this,
                findViewById<ImageView>(ViewIds.settings_activity_back_btn),
                findViewById<ConstraintLayout>(ViewIds.settings_activity_change_number_btn),
                findViewById<RelativeLayout>(ViewIds.settings_activity_register_btn),
                findViewById<RelativeLayout>(ViewIds.settings_activity_about_btn),
                findViewById<RelativeLayout>(ViewIds.settings_activity_delete_account_btn),
                findViewById<RelativeLayout>(ViewIds.settings_activity_account_btn),
                findViewById<LinearLayout>(ViewIds.settings_activity_backroundmode_block),
                findViewById<TextTypeface>(ViewIds.settings_activity_contact_us_btn),
                findViewById<TextTypeface>(ViewIds.settings_activity_phone_number),
                findViewById<Switch>(ViewIds.settings_activity_switcher_background),
                findViewById<FrameLayout>(ViewIds.settings_activity_whoops_block)
                )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode,resultCode,data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told first and then released, so any callback arriving later meets a
        // null presenter and is dropped.
        presenter?.onDestroy()
        presenter = null
    }

    override fun onBackPressed() {
        // super is not called, so the default finish never runs here, and back goes to the
        // presenter only when isShowWarnings() returns false. If it returns true, or the presenter
        // is null (null == false is false), the press is swallowed.
        if (presenter?.isShowWarnings() == false)
            presenter?.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: SettingEvent) {
        presenter?.onMessageEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The presenter only observes the key. Its return value is ignored, and super decides
        // whether the event is consumed.
        presenter?.onKeyDown(keyCode,event)
        return super.onKeyDown(keyCode, event)
    }

}
