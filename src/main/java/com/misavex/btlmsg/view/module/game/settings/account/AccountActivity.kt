/*
 * Account screen that builds an AccountPresenter from its layout's views in onCreate and passes
 * back presses on to it. The presenter is never released, so it stays reachable from the activity
 * for the activity's whole life.
 */
package com.misavex.btlmsg.view.module.game.settings.account

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.presenter.game.settings.account.AccountPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

class AccountActivity : BaseActivity() {

    /**
     * Public and nullable, so code outside the activity can read or replace it.
     */
    var presenter: AccountPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_activity)
        presenter = AccountPresenter(this,
                findViewById<ImageView>(ViewIds.account_activity_back_btn),
                findViewById<TextTypeface>(ViewIds.account_activity_contact_us),
                findViewById<RelativeLayout>(ViewIds.account_activity_logout_btn),
                findViewById<RelativeLayout>(ViewIds.account_activity_delete_account_btn),
                findViewById<RelativeLayout>(ViewIds.account_activity_freeze_btn),
                findViewById<FrameLayout>(ViewIds.account_activity_whoops_block)
                )

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed(), which by default finishes the activity, so the
        // presenter reacts to a back press that is already closing the screen.
        presenter?.onBackPressed()

    }
}
