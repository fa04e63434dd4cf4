/*
 * Drives the update-app screen, whose button opens the app's store listing and then closes the
 * screen. Every call goes through a nullable activity, so with a null activity nothing happens.
 */
package com.misavex.btlmsg.presenter.game.info

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.misavex.btlmsg.view.module.game.info.InfoUpdateAppActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoUpdateAppPresenter(private val activity: InfoUpdateAppActivity?,  btnOk: ButtonTypeface, messageText: TextTypeface) {

    init {
        initUpdateBtn(btnOk)
    }

    private fun initUpdateBtn(btn: ButtonTypeface) {
        btn.setOnClickListener { loadGooglePlayUpdate() }
    }

    /**
     * Prefers the market: link and switches to the web store URL only when no activity can handle
     * it. The screen finishes in both cases.
     */
    private fun loadGooglePlayUpdate() {
        val packageName = activity?.applicationContext?.packageName
        try {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        activity?.finish()
    }

    fun onBackPressed() {
        activity?.finish()
    }

}
