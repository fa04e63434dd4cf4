/*
 * Wallet limit dialog whose two buttons go to a WalletLimitPresenter, which also receives every
 * activity result delivered to this screen.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.content.Intent
import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.presenter.game.wallet.WalletLimitPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class WalletLimitActivity : BaseActivity() {

    /**
     * Set once in onCreate and never cleared.
     */
    private var presenter: WalletLimitPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.info_wallet_limit_activity)

        presenter = WalletLimitPresenter(this,
                findViewById<ButtonTypeface>(ViewIds.limit_btn),
                findViewById<TextTypeface>(ViewIds.limit_cancel_btn)
                )
    }

    /**
     * Forwarded without calling super, so the presenter alone decides what a result means.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }


}
