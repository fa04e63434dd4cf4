/*
 * Wires the OK button of the wallet save-success screen so that a tap sets RESULT_OK for the
 * caller and then closes the activity.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.support.v7.app.AppCompatActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletSuccessSaveActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class WalletSuccessSavePresenter(var activity: WalletSuccessSaveActivity, okBtn: ButtonTypeface) {
    init {
        initOkBtn(okBtn)
    }

    private fun initOkBtn(okBtn: ButtonTypeface) {
        okBtn.setOnClickListener {
            activity.setResult(AppCompatActivity.RESULT_OK)
            activity.finish()
        }
    }
}
