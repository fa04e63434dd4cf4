/*
 * Shows a limit-exceeded message with an OK button and hands both views to an
 * InfoErrorLimitPresenter.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.info.InfoErrorLimitPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoLimitCodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_limit_exceeded_activity)

        val button : ButtonTypeface = findViewById<ButtonTypeface>(R.id.confirmations_error_ok_btn)
        val textView : TextTypeface = findViewById<TextTypeface>(R.id.confirmations_error_text)
        // No field keeps this presenter, and the activity never calls it again after construction.
        InfoErrorLimitPresenter(this, button, textView)
    }
}
