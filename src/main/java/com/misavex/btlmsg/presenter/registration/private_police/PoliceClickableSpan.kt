/*
 * A clickable text span that opens the privacy policy through the welcome presenter. A click
 * stores a runnable in the presenter and then either shows the no-internet view or has the
 * presenter start it. The runnable opens WebActivity only while the presenter's isClick is false,
 * and it sets isClick to true first. A null activity makes the click do nothing.
 */
package com.misavex.btlmsg.presenter.registration.private_police

import android.support.v7.app.AppCompatActivity
import android.text.style.ClickableSpan
import android.view.View

import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.start_app.welcome.WelcomePresenter
import com.misavex.btlmsg.view.module.game.web.WebActivity

class PoliceClickableSpan(private val activity: AppCompatActivity?, private var presenter: WelcomePresenter) : ClickableSpan(){

    override fun onClick(widget: View?) {
        activity?.let {
            presenter.setRunnable(Runnable {
                if (!presenter.isClick) {
                    presenter.isClick = true
                    presenter.closeWarningView()
                    WebActivity.startPrivacyPolice(it)
                }
            })

            if(!ConnectionHelper().isOnline()){
                presenter.showViewNoInternet()
            }else {
                presenter.startCurrentRunnable()
            }
        }
    }
}
