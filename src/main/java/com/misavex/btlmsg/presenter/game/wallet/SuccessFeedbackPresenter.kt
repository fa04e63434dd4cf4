/*
 * Wires the OK button of the success feedback screen so that a tap finishes the activity.
 */
package com.misavex.btlmsg.presenter.game.wallet

import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class SuccessFeedbackPresenter(var activity: SuccessFeedbackActivity, feedback_ok_btn: ButtonTypeface) {

    init {
        initOkBtn(feedback_ok_btn)
    }

    private fun initOkBtn(btn: ButtonTypeface) {
        btn.setOnClickListener {
            activity.finish()
        }
    }
}
