/*
 * Decides, once per bottle, whether to open the rate-us screen, based on a counter kept in
 * LocalData. initRateUs checks the counter, schedules InfoRateUsActivity one second later when the
 * count matches, and then increments the counter, so the check sees the value from before this
 * call. isBack becomes true right away when no screen is shown, or inside the delayed task when
 * one is.
 */
package com.misavex.btlmsg.presenter.game.rateus_manager

import android.content.Intent
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.view.module.game.info.InfoRateUsActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletSuccessSentMoneyActivity

abstract class RateUsManager(private var activity: AppCompatActivity?) {
    var isBack: Boolean = false

    fun initRateUs() {
        // Both branches end in the same bottle-count check.
        when (activity) {
            is WalletSuccessSentMoneyActivity -> rateUsForSuccessSentMoney()
            else -> rateUsForBottleCoin()
        }
    }

    private fun rateUsForSuccessSentMoney() {
        rateUsForBottleCoin()
    }

    private fun rateUsForBottleCoin() {
        if (!getFromPreference()) {
            showRateUs()
        } else {
            isBack = true
        }

        // Runs on both paths, so a count of 3 becomes 4 even while the screen is still pending.
        saveToPreferenceCoin()
    }

    // The rate-us screen is shown only on the 3rd and 100th bottle
    private fun getFromPreference(): Boolean {
        val count = LocalData.bottleCount
        return count != 3 && count != 100
    }

    private fun showRateUs() {
        Handler().postDelayed({
            isBack = true
            val intent = Intent(activity, InfoRateUsActivity::class.java)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.onboarding_fade_in_activity, R.anim.onboarding_fade_out_activity)
        }, 1000)
    }

    private fun saveToPreferenceCoin() {
        val count = LocalData.bottleCount
        LocalData.bottleCount = count + 1
    }

}
