/*
 * Shows the screen confirming a successful registration and, in onCreate, hands its one text
 * button and the activity to a presenter; back presses go to that presenter instead of the default
 * handling.
 */
package com.misavex.btlmsg.view.module.start_app.register

import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.start_app.register.RegisterSuccessPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

/**
 * Register success module
 */
class RegisterSuccessActivity: BaseActivity() {

    private var presenter: RegisterSuccessPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.register_activity_success)

        val registerSuccessBtn:  TextTypeface = findViewById(R.id.register_success_btn)

        // Until this runs, presenter is null and onBackPressed does nothing.
        presenter = RegisterSuccessPresenter(this, registerSuccessBtn)
    }

    override fun onBackPressed() {
        presenter?.onBackPressed()
    }
}
