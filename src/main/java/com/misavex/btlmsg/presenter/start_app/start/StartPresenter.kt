package com.misavex.btlmsg.presenter.start_app.start

import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.view.module.game.map.MapActivity
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity

/**
 * Routes the splash screen: a stored token, constant or temporary, opens the map (MapActivity
 * promotes a temporary token itself); without one the user signs in on the welcome screen.
 */
class StartPresenter(private val activity: AppCompatActivity) {

    init {
        startNextActivity()
    }

    private fun startNextActivity() {
        val hasToken = TokenDataBase.getConstantUserToken() != null || TokenDataBase.getTempUserToken() != null
        val next = if (hasToken) MapActivity::class.java else WelcomeActivity::class.java
        activity.startActivity(Intent(activity, next))
        // StartActivity blocks back, so the splash is closed here and never returned to.
        activity.finish()
    }
}
