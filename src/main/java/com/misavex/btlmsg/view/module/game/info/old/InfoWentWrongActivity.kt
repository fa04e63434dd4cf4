package com.misavex.btlmsg.view.module.game.info.old

import android.os.Bundle
import android.view.View
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.BaseActivity

class InfoWentWrongActivity : BaseActivity() {

    /**
     * This screen only shows its layout; it has no presenter. Retry returns to the screen whose
     * request failed, where it can be sent again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_went_wrong_activity)
        findViewById<View>(R.id.went_wrong_retry_btn).setOnClickListener { finish() }
    }
}
