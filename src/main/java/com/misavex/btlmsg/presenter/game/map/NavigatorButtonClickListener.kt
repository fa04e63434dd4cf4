package com.misavex.btlmsg.presenter.game.map

import android.view.View
import android.widget.ImageView

/**
 * The map's navigation button: switches compass mode on or off. Compass mode turns the camera
 * around the user's position, so it needs a location fix.
 */
class NavigatorButtonClickListener(private val presenter: MapPresenter) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (v is ImageView && presenter.currentLocation != null) {
            presenter.startAnimationNavBtn(v)
        }
    }
}
