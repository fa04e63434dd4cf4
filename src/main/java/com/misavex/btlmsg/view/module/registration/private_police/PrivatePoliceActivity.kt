/*
 * Shows a screen whose text view, back image, next button, check box and warning block are looked
 * up from the layout and handed to a PrivatePolicePresenter, which handles their behaviour from
 * then on. The activity itself only forwards pause and stop to the presenter, drops it on destroy,
 * and lets back through only when the presenter reports no warning.
 */
package com.misavex.btlmsg.view.module.registration.private_police

import android.os.Bundle
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.registration.private_police.PrivatePolicePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class PrivatePoliceActivity : BaseActivity() {

    /**
     * Null before onCreate and after onDestroy; every later callback goes through ?. and does
     * nothing while it is null.
     */
    private var presenter: PrivatePolicePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.private_police_activity)

        // The !! lookups throw at once if the layout lacks one of these ids, rather than passing a
        // null view on to the presenter.
        val baseTextView =
            findViewById<TextTypeface>(R.id.private_police_activity_base_textview)!!
        val backImg: ImageView =
            findViewById(R.id.activity_back_btn)
        val baseButton =
            findViewById<ButtonTypeface>(R.id.private_police_activity_base_btn_next)!!
        val baseCheckBox =
            findViewById<CheckBox>(R.id.private_police_is_read_block)!!
        val warningBlock = findViewById<FrameLayout>(R.id.private_police_activity_warning_block)!!

        presenter = PrivatePolicePresenter(
            this,
            baseTextView,
            backImg,
            baseButton,
            baseCheckBox, warningBlock)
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
        // If the presenter is already null, the press is consumed and the activity stays open.
        presenter?.let {
            if (!it.isShowWarnings()) {
                super.onBackPressed()
            }
        }
    }
}
