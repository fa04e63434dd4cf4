package com.misavex.btlmsg.presenter.game.map

import android.os.Handler
import android.view.View

import com.misavex.btlmsg.model.server.util.ConnectionHelper

/**
 * The no-internet popup's button: when the connection is back, hides the popup and posts the last
 * network request again; offline, the popup stays and the tap is left as the map's retryRequest,
 * which the map's one 10 s timer (posted when the map starts) runs once, if it has not fired yet.
 */
class NoInternetButtonClickListener(private val presenter: MapPresenter) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (ConnectionHelper().isOnline()) {
            presenter.showNoInternetPopup(false)
            presenter.lastInternetRequest?.let { Handler().post(it) }
        } else {
            presenter.retryRequest = Runnable { onClick(v) }
        }
    }
}
