/*
 * Displays a static information layout; no presenter, listeners or other behaviour is attached.
 */
package com.misavex.btlmsg.view.module.game.info.old

import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.BaseActivity

class InfoWentWrongActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_went_wrong_activity)
    }
}
