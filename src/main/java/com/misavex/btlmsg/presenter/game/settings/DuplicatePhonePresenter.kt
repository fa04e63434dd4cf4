/*
 * Wires the OK button of InfoDuplicatePhoneActivity so that a tap closes that activity; this
 * happens once, in the constructor, and no state is kept.
 */
package com.misavex.btlmsg.presenter.game.settings

import com.misavex.btlmsg.view.module.game.info.change_number.InfoDuplicatePhoneActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class DuplicatePhonePresenter(private var activityInfo: InfoDuplicatePhoneActivity, okBtn: ButtonTypeface) {

    init {
        initOkBtn(okBtn)
    }

    private fun initOkBtn(okBtn: ButtonTypeface) {
        okBtn.setOnClickListener { activityInfo.finish() }
    }
}
