/*
 * Screen for the info_sent_feedback_activity layout; it gives its single OK button to a
 * SuccessFeedbackPresenter and does nothing else itself.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.presenter.game.wallet.SuccessFeedbackPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class SuccessFeedbackActivity : BaseActivity() {


     /**
      * Held so the presenter lives as long as the activity; nothing else here reads it.
      */
     private var presenter: SuccessFeedbackPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.info_sent_feedback_activity)

        presenter = SuccessFeedbackPresenter(this,
                findViewById<ButtonTypeface>(ViewIds.feedback_ok_btn)
                )

    }
}
