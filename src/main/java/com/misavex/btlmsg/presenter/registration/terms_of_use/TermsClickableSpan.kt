/*
 * Handles a tap on the terms-of-use link through WelcomePresenter. It stores a runnable that
 * closes the warning view and opens the terms page, then shows the no-internet view when offline
 * or starts that runnable when online.
 */
package com.misavex.btlmsg.presenter.registration.terms_of_use

import android.support.v7.app.AppCompatActivity
import android.text.style.ClickableSpan
import android.view.View

import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.start_app.welcome.WelcomePresenter
import com.misavex.btlmsg.view.module.game.web.WebActivity

class TermsClickableSpan(private val activity: AppCompatActivity?, internal var presenter: WelcomePresenter) : ClickableSpan() {

    override fun onClick(widget: View?) {
        // With a null activity the tap does nothing.
        activity?.let {
            presenter.setRunnable(Runnable {
                // The presenter's isClick flag lets only the first run of this runnable open the
                // page.
                if (!presenter.isClick) {
                    presenter.isClick = true
                    presenter.closeWarningView()
                    WebActivity.startTermsOfUse(it)
                }
            })
            if (!ConnectionHelper().isOnline) {
                presenter.showViewNoInternet()
            } else {
                presenter.startCurrentRunnable()
            }
        }
    }
}
