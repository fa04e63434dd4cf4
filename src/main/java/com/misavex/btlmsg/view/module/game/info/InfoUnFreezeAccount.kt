/*
 * Shows an unfreeze prompt with a confirm button, a cancel text and an info block, driven by an
 * InfoUnFreezeAccountPresenter created in onCreate. The activity forwards onStart, onStop,
 * onDestroy, activity results and SetPhoneEvent messages to it, so the presenter follows the whole
 * visible lifecycle.
 */
package com.misavex.btlmsg.view.module.game.info

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.presenter.game.info.InfoUnFreezeAccountPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InfoUnFreezeAccount : BaseActivity() {

    private var presenter: InfoUnFreezeAccountPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_unfreeze_account)

        val button : ButtonTypeface = findViewById(R.id.unfreeze_btn)
        val cancelBtn : TextTypeface = findViewById(R.id.unfreeze_cancel_btn)
        val infoBlock : FrameLayout = findViewById(R.id.unfreeze_whoops_block)
        presenter = InfoUnFreezeAccountPresenter(this, button, cancelBtn, infoBlock)
    }

    override fun onStart() {
        super.onStart()
        // The presenter's start hook runs after the base onStart, and its stop hook below also
        // runs after the base onStop.
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onDestroy() {
        // Here super.onDestroy() runs first and the presenter's teardown second, the reverse of
        // the order in the freeze and delete screens.
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    //region EVENT BUS
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SetPhoneEvent) {
        // Delivered on the main thread; a SetPhoneEvent, not an unfreeze-specific event, is what
        // drives the presenter's unfreeze handler.
        presenter?.onMessageEventUnFreezeAccount(event)
    }
    //endregion
}
