/*
 * Sets up the limit-code info screen, whose OK button backs out of the activity; unlike the
 * account presenters it has no base presenter and no warning views.
 */
package com.misavex.btlmsg.presenter.game.info

import com.misavex.btlmsg.view.module.game.info.InfoLimitCodeActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoErrorLimitPresenter(activity: InfoLimitCodeActivity?, btnOk : ButtonTypeface,
                              messageText: TextTypeface) {

    /**
     * Nullable; a null activity makes the OK button do nothing.
     */
    private var activity: InfoLimitCodeActivity? = null

    init {
        this.activity = activity

        initBackBtn(btnOk)
        initMessageText(messageText)
    }

    private fun initBackBtn(back: ButtonTypeface) {
        back.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun initMessageText(messageText: TextTypeface) {
    }
}
