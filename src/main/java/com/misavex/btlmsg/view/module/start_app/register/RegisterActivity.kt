/*
 * Shows the registration screen; onCreate inflates it, finds the register button and the later
 * text, and hands them with the activity to a presenter. Later activity results and back presses
 * are forwarded to that presenter, which decides what they do.
 */
package com.misavex.btlmsg.view.module.start_app.register

import android.content.Intent
import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.start_app.register.RegisterPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

/**
 * Register module
 */
class RegisterActivity: BaseActivity() {

    private var presenter: RegisterPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_activity)

        val activity        = this
        val registerBtn:    ButtonTypeface  = findViewById(R.id.register_btn)
        val laterBtn:       TextTypeface    = findViewById(R.id.register_later_btn)

        presenter = RegisterPresenter(activity, registerBtn, laterBtn)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Super is not called, so back does only what the presenter does.
        presenter?.onBackPressed()
    }
}
