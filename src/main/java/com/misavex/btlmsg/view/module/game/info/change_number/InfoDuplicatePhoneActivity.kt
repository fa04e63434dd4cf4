/*
 * Shows the duplicate-number info screen by inflating its layout and handing the activity and its
 * button to DuplicatePhonePresenter, which the activity keeps in a field.
 */
package com.misavex.btlmsg.view.module.game.info.change_number

import android.os.Bundle
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.settings.DuplicatePhonePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class InfoDuplicatePhoneActivity : BaseActivity() {

    private var presenter: DuplicatePhonePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_duplicate_number)

        // Looked up only after setContentView, since findViewById returns null before the layout
        // exists.
        val duplicateBtn = findViewById<ButtonTypeface>(R.id.duplicate_btn)

        presenter = DuplicatePhonePresenter(this, duplicateBtn)
    }

}
