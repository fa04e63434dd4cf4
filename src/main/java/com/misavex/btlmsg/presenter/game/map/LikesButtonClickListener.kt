package com.misavex.btlmsg.presenter.game.map

import android.app.Activity
import android.content.Intent
import android.view.View

import com.misavex.btlmsg.view.module.game.wallet.WalletActivity

/**
 * The map's wallet button: opens the wallet with the saved discounts and the coin balance (request
 * OPEN_WALLET_REQUEST_CODE, so a discount's location button hands the discount back to the map).
 */
class LikesButtonClickListener(private val presenter: MapPresenter) : View.OnClickListener {

    override fun onClick(v: View?) {
        val activity = v?.context as? Activity ?: return
        activity.startActivityForResult(Intent(activity, WalletActivity::class.java), MapPresenter.OPEN_WALLET_REQUEST_CODE)
    }
}
