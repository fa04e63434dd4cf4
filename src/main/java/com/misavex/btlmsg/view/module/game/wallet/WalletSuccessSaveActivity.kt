/*
 * Screen for the info_success_save_discount_activity layout; its single OK button goes to a
 * WalletSuccessSavePresenter, which handles everything after onCreate.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.presenter.game.wallet.WalletSuccessSavePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class WalletSuccessSaveActivity : BaseActivity() {


    private var presenter: WalletSuccessSavePresenter?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_success_save_discount_activity)

            // The button must be found after setContentView, or the lookup returns null.
            presenter = WalletSuccessSavePresenter(this,
                    findViewById<ButtonTypeface>(ViewIds.success_save_ok_btn)
                    )

    }
}
