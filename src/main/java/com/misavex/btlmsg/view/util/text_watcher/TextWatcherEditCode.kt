/*
 * Formats a confirmation-code field as upper-case characters separated by four spaces, and sends
 * the code to the presenter once four characters are present. Every edit first clears the code
 * error and then rewrites the field. Since setText fires this watcher again, the written text is
 * remembered so the nested call skips the rewrite.
 */
package com.misavex.btlmsg.view.util.text_watcher

import android.text.Editable
import android.text.TextWatcher
import com.misavex.btlmsg.presenter.registration.confirmation.ConfirmationScreenPresenter
import com.misavex.btlmsg.view.util.view.EditTextTypeface

class TextWatcherEditCode(private val editText: EditTextTypeface, private val presenter: ConfirmationScreenPresenter) : TextWatcher {

    private var myPreviousText: String? = null

    companion object {
        private var LENGTH_CODE = 4
        private var LETTER_SPACING = "    "
    }

    override fun afterTextChanged(s: Editable) {

        presenter.errorCodeDisable()

        val userInput: String = s.toString()

        if (userInput != myPreviousText) {

            // For example, typing 'c' after 'A    B' strips to 'ABc' and is rebuilt as 'A    B
            // C'.
            val correctText = userInput.replace(" ", "")
            val sb = StringBuilder()
            for (j in 0 until correctText.length) {
                if (j == correctText.length - 1) {
                    sb.append(Character.toUpperCase(correctText[correctText.length - 1]))
                } else {
                    sb.append(Character.toUpperCase(correctText[j])).append(LETTER_SPACING)
                }
            }

            myPreviousText = sb.toString()

            editText.setText(sb)
            editText.setSelection(sb.length)

            var string = editText.text.toString()
            string = string.replace(" ".toRegex(), "")

            // 'A    B    C    D' strips to 'ABCD', which has length 4, so it is sent.
            if (string.length == LENGTH_CODE) {
                presenter.send(string)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
