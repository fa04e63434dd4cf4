/*
 * Shows an account-freeze prompt with a confirm button, a cancel text and an info block, all
 * handed to an InfoFreezeAccountPresenter. FreezeAccountEvent messages from EventBus are passed on
 * to it, and the presenter is told to tear down before the activity itself is destroyed.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.FreezeAccountEvent
import com.misavex.btlmsg.presenter.game.info.InfoFreezeAccountPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InfoFreezeAccount : BaseActivity() {

    private var presenter: InfoFreezeAccountPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_freeze_account)

        val button : ButtonTypeface = findViewById<ButtonTypeface>(R.id.freeze_btn)
        val cancelBtn : TextTypeface = findViewById<TextTypeface>(R.id.freeze_cancel_btn)
        val infoBlock : FrameLayout = findViewById(R.id.freeze_whoops_block)
        presenter = InfoFreezeAccountPresenter(this, button, cancelBtn, infoBlock)
    }

    override fun onDestroy() {
        // Presenter cleanup comes first, before the base class starts destroying the activity.
        presenter?.onDestroy()
        super.onDestroy()
    }

    //region EVENT BUS
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FreezeAccountEvent) {
        // Delivered on the main thread, so the presenter may update the button or info block
        // without switching threads.
        presenter?.onMessageEventFreezeAccount(event)
    }
    //endregion
}
