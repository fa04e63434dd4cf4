/*
 * Presenter for the sent-money success screen. Building it starts the rate-us flow inherited from
 * RateUsManager, then routes OK button taps through onBackPressed, so a button tap and a back
 * press share one exit path.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.support.v7.app.AppCompatActivity
import com.misavex.btlmsg.presenter.game.rateus_manager.RateUsManager
import com.misavex.btlmsg.view.module.game.wallet.WalletSuccessSentMoneyActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class WithdrawSuccessSentMoneyPresenter(var activity: WalletSuccessSentMoneyActivity, okBtn: ButtonTypeface) : RateUsManager(activity) {
    init {
        // Runs before the button is wired, so rate-us state is set up before any tap reaches
        // onBackPressed.
        initRateUs()
        initOkBtn(okBtn)
    }

    private fun initOkBtn(okBtn: ButtonTypeface) {
        okBtn.setOnClickListener { _ ->
            onBackPressed()
        }
    }

    /**
     * Finishes with RESULT_OK only when isBack is true; otherwise the screen stays open.
     */
    fun onBackPressed() {
        if (isBack) {
            activity.setResult(AppCompatActivity.RESULT_OK)
            activity.finish()
        }
    }
}
