/*
 * Shows a phone-update confirmation, with its text and OK button handed to an
 * InfoUpdatePhonePresenter.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.info.InfoUpdatePhonePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoUpdatePhoneCompleteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_update_phone_activity)

        val textInfo : TextTypeface = findViewById<TextTypeface>(R.id.update_phone_activity_text)
        val button : ButtonTypeface = findViewById<ButtonTypeface>(R.id.update_phone_activity_ok_btn)
        // No reference is kept, so the activity itself makes no later calls to this presenter.
        InfoUpdatePhonePresenter(this, textInfo, button)
    }
}
