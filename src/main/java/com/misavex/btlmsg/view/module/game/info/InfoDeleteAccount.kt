/*
 * Shows an account-deletion prompt with a confirm button, a cancel text and an info block, and
 * passes them to an InfoDeleteAccountPresenter. DeleteAccountEvent messages from EventBus go to
 * that presenter, and onDestroy lets it tear down before the activity does.
 */
package com.misavex.btlmsg.view.module.game.info

import android.os.Bundle
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.DeleteAccountEvent
import com.misavex.btlmsg.presenter.game.info.InfoDeleteAccountPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InfoDeleteAccount : BaseActivity() {

    private var presenter: InfoDeleteAccountPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_delete_account)

        val button : ButtonTypeface = findViewById<ButtonTypeface>(R.id.delete_acc_btn)
        val noButton : TextTypeface = findViewById<TextTypeface>(R.id.delete_acc_cancel_btn)
        val infoBlock : FrameLayout = findViewById(R.id.delete_acc_whoops_block)
        presenter = InfoDeleteAccountPresenter(this, button, noButton, infoBlock)
    }

    override fun onDestroy() {
        // The presenter's teardown runs before super.onDestroy(), while the activity's own
        // teardown has not yet started.
        presenter?.onDestroy()
        super.onDestroy()
    }

    //region EVENT BUS
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeleteAccountEvent) {
        // EventBus calls this on the main thread for each DeleteAccountEvent posted while this
        // activity is a registered subscriber, so the presenter can touch views directly.
        presenter?.onMessageEventDeleteAccount(event)
    }
    //endregion
}
