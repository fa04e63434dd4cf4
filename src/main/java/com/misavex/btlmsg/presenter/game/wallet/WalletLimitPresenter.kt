/*
 * Drives the wallet limit screen: cancel closes it with RESULT_CANCELED, while OK opens
 * WalletActivity in limit mode for the discount id taken from the launching intent. The activity
 * must forward its onActivityResult calls here. Only RESULT_OK from that wallet screen is passed
 * back and closes this one; other results leave it open.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.app.Activity
import android.content.Intent

import com.misavex.btlmsg.view.module.game.wallet.WalletActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletLimitActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class WalletLimitPresenter(var activity: WalletLimitActivity, limit_btn: ButtonTypeface, limit_cancel_btn: TextTypeface) {

    private val REQUEST_CODE = 1111
    private var discountId: String?
    init {
        // Read before the buttons are wired, so the OK handler sees it; it is null when the extra
        // is absent.
        discountId = activity.intent.getStringExtra("discount_id")
        initBackBtn(limit_cancel_btn)
        initOkBtn(limit_btn)
    }

    private fun initBackBtn(btn: TextTypeface) {
        btn.setOnClickListener {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    private fun initOkBtn(okBtn: ButtonTypeface) {
        okBtn.setOnClickListener {
            val intent = Intent(activity, WalletActivity::class.java)
            intent.putExtra("walletlimitmode", true)
            intent.putExtra("discount_id", discountId)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == REQUEST_CODE)
            if (resultCode == Activity.RESULT_OK) {
                activity.setResult(resultCode)
                activity.finish()
            }
    }
}
