/*
 * Clears the number-entry error as soon as the field holds any text. Emptying the field leaves the
 * error as it is, since this watcher only ever passes false to the presenter.
 */
package com.misavex.btlmsg.view.util.text_watcher

import android.text.Editable
import android.text.TextWatcher
import com.misavex.btlmsg.presenter.registration.type_number.TypeNumberPresenter
import com.misavex.btlmsg.view.util.view.EditTextTypeface

class TextWatcherEditNumber(private val editText: EditTextTypeface, private val presenter: TypeNumberPresenter) : TextWatcher {

    override fun afterTextChanged(s: Editable) {

        if (editText.text.length > 0) {

            presenter.showError(false)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
