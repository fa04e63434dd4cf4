package com.misavex.btlmsg.presenter.game.map

import android.app.Activity
import android.content.Intent
import android.view.View

import com.misavex.btlmsg.view.module.game.settings.SettingsActivity

/**
 * The map's settings button: opens the settings screen from the map (request CHANGE_LANGUAGE_CODE).
 */
class SettingsButtonClickListener(private val presenter: MapPresenter) : View.OnClickListener {

    override fun onClick(v: View?) {
        val activity = v?.context as? Activity ?: return
        activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), MapPresenter.CHANGE_LANGUAGE_CODE)
    }
}
