/*
 * Shows a new-version notice with an OK button and a text, passes them to an
 * InfoUpdateAppPresenter, and also tells that presenter about back presses.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.info.InfoUpdateAppPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoUpdateAppActivity : BaseActivity() {

    private var presenter: InfoUpdateAppPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_new_version_app_activity)

        val button : ButtonTypeface = findViewById<ButtonTypeface>(R.id.confirmations_error_ok_btn)
        val textView : TextTypeface = findViewById<TextTypeface>(R.id.confirmations_error_text)
        presenter = InfoUpdateAppPresenter(this, button, textView)
    }

    override fun onBackPressed() {
        // Default back handling, which finishes this activity, starts before the presenter is
        // told, so the presenter reacts to a screen that is already closing.
        super.onBackPressed()
        presenter?.onBackPressed()
    }
}
