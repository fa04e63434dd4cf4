/*
 * About-us screen that inflates its layout and passes six views, with the activity, to an
 * AboutUsPresenter, which owns all behaviour; the activity forwards nothing else.
 */
package com.misavex.btlmsg.view.module.game.settings.about_us.legal

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.presenter.game.settings.about_us.AboutUsPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

class AboutUsActivity : BaseActivity() {


    /**
     * Set once in onCreate and never cleared, so it lives as long as the activity.
     */
    private var presenter: AboutUsPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_us_activity)
        // Lookups must follow setContentView and match the constructor's positional order; a wrong
        // view type fails at the cast.
        presenter = AboutUsPresenter(this,
                findViewById<ImageView>(ViewIds.legal_activity_back_btn),
                findViewById<RelativeLayout>(ViewIds.police_btn),
                findViewById<RelativeLayout>(ViewIds.terms_btn),
                findViewById<RelativeLayout>(ViewIds.impressum_btn),
                findViewById<TextTypeface>(ViewIds.about_screen_contact_us),
                findViewById<FrameLayout>(ViewIds.legal_activity_whoops_block)
        )
    }
}
