/*
 * Shows the start layout and builds a presenter that gets only the activity.
 */
package com.misavex.btlmsg.view.module.start_app.start

import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.start_app.start.StartPresenter
import com.misavex.btlmsg.view.module.BaseActivity

/**
 * App start module
 */
class StartActivity: BaseActivity() {

    private var presenter: StartPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_activity)

        presenter = StartPresenter(this)
    }

    /**
     * The body is empty and super is not called, so back press does nothing on this screen.
     */
    override fun onBackPressed() {}
}
