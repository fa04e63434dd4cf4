/*
 * Closes the registration success screen. It reports RESULT_OK when its button is tapped and
 * RESULT_CANCELED on back, and RegisterPresenter reads this for request 3334 to decide whether to
 * close too.
 */
package com.misavex.btlmsg.presenter.start_app.register

import android.app.Activity

import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

class RegisterSuccessPresenter(private val activity : BaseActivity, successBtn : TextTypeface) {

    init {
        initRegisterBtn(successBtn)
    }

    private fun initRegisterBtn(successBtn: TextTypeface) {
        successBtn.setOnClickListener {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    fun onBackPressed(){
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
