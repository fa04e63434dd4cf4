/*
 * Clears the withdraw email error as soon as the field holds any text. Emptying the field leaves
 * the error as it is, since this watcher only ever passes false.
 */
package com.misavex.btlmsg.view.util.text_watcher

import android.text.Editable
import android.text.TextWatcher
import com.misavex.btlmsg.presenter.game.wallet.WalletWithdrawPresenter
import com.misavex.btlmsg.view.util.view.EditTextTypeface

class TextWatcherEditEmail(private val editText: EditTextTypeface, private val presenter: WalletWithdrawPresenter) : TextWatcher {

    override fun afterTextChanged(s: Editable) {

        if (editText.text.length > 0) {

            presenter.showErrorEmail(false)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
