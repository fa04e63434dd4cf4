package com.misavex.btlmsg.presenter.game.settings

import com.misavex.btlmsg.view.module.game.info.change_number.InfoDuplicatePhoneActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

/**
 * The OK button only finishes the duplicate-phone info screen.
 */
class DuplicatePhonePresenter(private var activityInfo: InfoDuplicatePhoneActivity, okBtn: ButtonTypeface) {

    init {
        initOnBtn(okBtn)
    }

    private fun initOnBtn(okBtn: ButtonTypeface) {
        okBtn.setOnClickListener { activityInfo.finish() }
    }
}
