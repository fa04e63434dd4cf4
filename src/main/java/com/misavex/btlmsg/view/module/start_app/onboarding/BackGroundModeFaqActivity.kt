/*
 * Shows the background-mode FAQ screen: on creation it sets the LocalData background-mode flag,
 * inflates the FAQ layout and passes the 'activate later' text and 'activate' button to a
 * BackGroundModeFaqPresenter, as the activity adds no listeners itself.
 */
package com.misavex.btlmsg.view.module.start_app.onboarding

import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.presenter.start_app.onboarding.BackGroundModeFaqPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class BackGroundModeFaqActivity : BaseActivity() {

    private lateinit var presenter: BackGroundModeFaqPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, recreation included, before the layout is set.
        LocalData.isBackgroundModeShow = true
        setContentView(R.layout.onboarding_faq)

        val activateLaterBtn = findViewById<TextTypeface>(R.id.onboarding_faq_activate_later)
        val activateBtn = findViewById<ButtonTypeface>(R.id.onboarding_faq_activate_background_btn)
        presenter = BackGroundModeFaqPresenter(this, activateLaterBtn, activateBtn)
    }
}
