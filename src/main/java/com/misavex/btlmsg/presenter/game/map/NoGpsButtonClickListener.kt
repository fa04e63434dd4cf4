package com.misavex.btlmsg.presenter.game.map

import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.view.View

import com.misavex.btlmsg.view.util.view.ButtonTypeface

/**
 * The no-GPS popup's button: opens the system location settings. The button is disabled for a
 * second so a double tap opens them only once. The popup goes away through the receiver when the
 * provider comes back.
 */
class NoGpsButtonClickListener(private val presenter: MapPresenter,
                               private val noGPSBtn: ButtonTypeface) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = v?.context ?: return
        noGPSBtn.isEnabled = false
        Handler().postDelayed({ noGPSBtn.isEnabled = true }, 1000)
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
