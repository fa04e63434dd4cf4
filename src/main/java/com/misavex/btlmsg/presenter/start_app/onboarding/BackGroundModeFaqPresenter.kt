/*
 * Handles the two buttons of the background-mode explanation screen: one turns the mode on and
 * closes with RESULT_OK, the other closes with RESULT_CANCELED and leaves the flag as it was.
 */
package com.misavex.btlmsg.presenter.start_app.onboarding

import android.app.Activity

import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.view.module.start_app.onboarding.BackGroundModeFaqActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class BackGroundModeFaqPresenter(private var activity : BackGroundModeFaqActivity,laterBtn : TextTypeface, activeBtn : ButtonTypeface) {

    init {
        initBottleBtns(laterBtn, activeBtn)
    }

    private fun initBottleBtns(laterBtn: TextTypeface,activeBtn : ButtonTypeface){
        laterBtn.setOnClickListener{
            activeLater()
        }
        activeBtn.setOnClickListener {
            activeNow()
        }
    }

    /**
     * The flag is set before finishing, so it is already true when the caller handles the OK
     * result.
     */
    private fun activeNow(){
        LocalData.isBackgroundMode = true
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    private fun activeLater(){
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
