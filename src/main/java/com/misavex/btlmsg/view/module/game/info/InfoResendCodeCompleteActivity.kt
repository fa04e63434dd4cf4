/*
 * Shows a code-resent confirmation, handing its text and OK button to an InfoResendCodePresenter.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.info.InfoResendCodePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoResendCodeCompleteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_resend_code_activity)

        val textInfo : TextTypeface = findViewById<TextTypeface>(R.id.confirmations_ok_text)
        val button : ButtonTypeface = findViewById<ButtonTypeface>(R.id.confirmations_ok_ok_btn)
        // Not stored, so the activity makes no later calls to this presenter after creating it.
        InfoResendCodePresenter(this, textInfo, button)
    }
}
