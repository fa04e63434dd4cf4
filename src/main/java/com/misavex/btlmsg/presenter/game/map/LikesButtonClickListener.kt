package com.misavex.btlmsg.presenter.game.map

import android.content.Intent
import android.view.View

import com.misavex.btlmsg.view.module.game.wallet.WalletActivity

/**
 * The map's wallet button: opens the wallet with the saved discounts and the coin balance.
 */
class LikesButtonClickListener(private val presenter: MapPresenter) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = v?.context ?: return
        context.startActivity(Intent(context, WalletActivity::class.java))
    }
}
