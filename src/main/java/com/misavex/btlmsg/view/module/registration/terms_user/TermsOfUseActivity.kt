/*
 * Builds the terms screen in the same way: views from the layout go into a TermsOfUsePresenter,
 * and pause, stop and back presses are routed through it. It also handles the result of an
 * activity launched with request code 3333 and, on success, moves on to TypeNameActivity.
 */
package com.misavex.btlmsg.view.module.registration.terms_user

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.registration.terms_of_use.TermsOfUsePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.registration.type_name.TypeNameActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class TermsOfUseActivity : BaseActivity() {

    /**
     * Set in onCreate and cleared in onDestroy; the ?. calls below do nothing while it is null.
     */
    private var presenter: TermsOfUsePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.terms_of_user_activity)

        val baseTextView =
            findViewById<TextTypeface>(R.id.terms_use_activity_base_textview)!!
        val backImg: ImageView =
            findViewById(R.id.country_code_activity_back_btn)
        val baseButton =
            findViewById<ButtonTypeface>(R.id.terms_use_activity_base_btn_next)!!
        val baseCheckBox =
            findViewById<CheckBox>(R.id.terms_use_check_is_read_block)!!
        val warningBlock = findViewById<FrameLayout>(R.id.terms_use_activity_warning_block)

        presenter = TermsOfUsePresenter(this, baseTextView, backImg, baseButton, baseCheckBox,
            warningBlock)
    }

    // A confirmed phone number (TypeNumber's OK) leads on to the profile screen.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both conditions must hold. Any other request code, or a result other than RESULT_OK,
        // leaves the user on this screen and starts nothing.
        if (requestCode == 3333 && resultCode == RESULT_OK) {
            startActivity(Intent(this, TypeNameActivity::class.java))
            // finish() takes this screen off the back stack, so pressing back in TypeNameActivity
            // does not return to the terms.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter = null
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    // Back navigation only happens while no warning is shown
    override fun onBackPressed() {
        // With no presenter, the press is consumed and nothing happens.
        presenter?.let {
            if (!it.isShowWarnings()) {
                super.onBackPressed()
            }
        }
    }
}
