/*
 * Shows a rate-us dialog layout with three text buttons (later, no thanks, rate) and gives them to
 * an InfoRateUsPresenter. It extends AppCompatActivity rather than BaseActivity.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.info.InfoRateUsPresenter
import com.misavex.btlmsg.view.util.view.TextTypeface

class InfoRateUsActivity : AppCompatActivity() {

    private var presenter: InfoRateUsPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rate_us)

        val textLaterButton : TextTypeface = findViewById<TextTypeface>(R.id.rate_us_later_btn)
        val textNoThanksButton : TextTypeface = findViewById<TextTypeface>(R.id.rate_us_no_thanks_btn)
        val textRateButton : TextTypeface = findViewById<TextTypeface>(R.id.rate_us_rate_btn)
        presenter = InfoRateUsPresenter(this, textLaterButton, textNoThanksButton, textRateButton)
    }

    /**
     * super.onBackPressed() is not called, so the default back action of finishing the activity
     * does not run; back presses reach only the presenter.
     */
    override fun onBackPressed() {
        presenter?.onBackPressed()
    }
}
