/*
 * Shows a rate-us screen. The rate button opens the app's store listing and closes the screen. The
 * later and no-thanks buttons both close it through onBackPressed with a fade transition. The
 * constructor sets all three listeners at once.
 */
package com.misavex.btlmsg.presenter.game.info

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.game.info.InfoRateUsActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoRateUsPresenter(private val activity: InfoRateUsActivity, laterBtn: TextTypeface, noThnBtn: TextTypeface, rateBtn: TextTypeface) {

    init {
        initRateBtn(rateBtn)
        initLaterBtn(laterBtn)
        initNoThnBtn(noThnBtn)
    }

    private fun initRateBtn(rateBtn: TextTypeface) {
        rateBtn.setOnClickListener { loadMarket() }
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL only when no activity
     * handles it. The screen finishes in both cases.
     */
    private fun loadMarket() {
        val packageName = activity.applicationContext?.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        activity.finish()
    }

    private fun initNoThnBtn(noThnBtn: TextTypeface) {
        noThnBtn.setOnClickListener { onBackPressed() }
    }

    private fun initLaterBtn(laterBtn: TextTypeface) {
        laterBtn.setOnClickListener { onBackPressed() }
    }

    fun onBackPressed() {
        activity.finish()
        // Called after finish so the fade animations replace the default exit transition.
        activity.overridePendingTransition(R.anim.onboarding_fade_in_activity, R.anim.onboarding_fade_out_activity)
    }

}
