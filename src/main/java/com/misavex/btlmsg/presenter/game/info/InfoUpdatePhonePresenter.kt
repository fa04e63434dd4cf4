/*
 * Shows the completion message after a phone update and sends the user back to the map when OK is
 * pressed. The number comes from the launching intent's "arg_phone_number" extra and is shown with
 * a plus sign.
 */
package com.misavex.btlmsg.presenter.game.info

import android.content.Intent
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.game.info.InfoUpdatePhoneCompleteActivity
import com.misavex.btlmsg.view.module.game.map.MapActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoUpdatePhonePresenter(private val activity: InfoUpdatePhoneCompleteActivity?, messageText: TextTypeface, btnOk: ButtonTypeface) {

    init {
        initBackBtn(btnOk)
        initMessageText(messageText)
    }

    private fun initBackBtn(btn: ButtonTypeface) {
        btn.setOnClickListener {
            // Returns to the open MapActivity, closing the screens above it, so Back from the map
            // does not return here.
            activity?.startActivity(Intent(activity, MapActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            activity?.finish()
        }
    }

    /**
     * A number that already holds "+" anywhere is shown as is. Otherwise "+" is put in front, so
     * "79001234567" becomes "+79001234567".
     */
    private fun initMessageText(messageText: TextTypeface) {
        val phoneNumber = activity?.intent?.getStringExtra("arg_phone_number")
        if (phoneNumber != null && phoneNumber.contains("+")) {
            messageText.text = activity?.getString(R.string.info_activity_resend_phone_text, phoneNumber)
        } else {
            val editedPhoneNumber = StringBuilder(phoneNumber).insert(0, "+").toString()
            messageText.text = activity?.getString(R.string.info_activity_resend_phone_text, editedPhoneNumber)
        }
    }

}
