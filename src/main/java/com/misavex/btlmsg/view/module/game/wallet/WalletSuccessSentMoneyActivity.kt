/*
 * Shows the money-sent confirmation screen: onCreate inflates the layout, finds the OK button and
 * hands it with the activity to a WithdrawSuccessSentMoneyPresenter, which then also receives back
 * presses.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.wallet.WithdrawSuccessSentMoneyPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class WalletSuccessSentMoneyActivity : BaseActivity() {

    private var presenter: WithdrawSuccessSentMoneyPresenter? = null

    /**
     * Activity override method
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_money_sent)

        /*
        Defining views
         */
        val okBtn: ButtonTypeface = findViewById(R.id.money_sent_ok_btn)

        /*
        Defining presenter
         */
        presenter = WithdrawSuccessSentMoneyPresenter(
                activity = this,
                okBtn = okBtn)
    }

    /**
     * Activity override method
     */
    override fun onBackPressed() {
        // super.onBackPressed is never called, so back closes nothing unless the presenter does.
        presenter?.onBackPressed()
    }
}
