/*
 * Fills the resend-code completion screen's message with a phone number, and makes its OK button
 * act as Back.
 */
package com.misavex.btlmsg.presenter.game.info

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.view.module.game.info.InfoResendCodeCompleteActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoResendCodePresenter(private val activity: InfoResendCodeCompleteActivity?, messageText: TextTypeface, btnOk: ButtonTypeface) {

    init {
        initBackBtn(btnOk)
        initMessageText(messageText)
    }

    private fun initBackBtn(btn: ButtonTypeface) {
        btn.setOnClickListener { activity?.onBackPressed() }
    }

    /**
     * An empty "arg_phone_number" extra counts as missing, the same as null. Either case falls
     * back to LocalData.phoneNumber. The number is the format argument of the resend-code string
     * resource.
     */
    private fun initMessageText(messageText: TextTypeface) {
        val phoneNumber = activity?.intent?.getStringExtra("arg_phone_number")
        // Falls back to the stored number when none was passed in
        messageText.text = activity?.getString(R.string.info_activity_resend_code_text, if (phoneNumber.isNullOrEmpty()) LocalData.phoneNumber else phoneNumber)
    }

}
