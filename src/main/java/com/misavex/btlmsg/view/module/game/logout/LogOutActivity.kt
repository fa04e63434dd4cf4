/*
 * Hosts the log-out screen: it inflates the layout, finds the log-out button, the cancel text and
 * the error block, and hands them to a LogOutPresenter that owns their behaviour. Back presses and
 * LogOutEvent messages from EventBus go to that presenter, and destroying the activity lets the
 * presenter clean up.
 */
package com.misavex.btlmsg.view.module.game.logout

import android.os.Bundle
import android.widget.FrameLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.LogOutEvent
import com.misavex.btlmsg.presenter.game.logout.LogOutPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import java.io.IOException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LogOutActivity : BaseActivity() {
    private var presenter: LogOutPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_out_activity)

        val act = this
        val buttonLogOut = findViewById<ButtonTypeface>(R.id.log_out_activity_log_out_btn)
        val txtCancel = findViewById<TextTypeface>(R.id.log_out_activity_cancel_btn)
        val viewErrorWindow = findViewById<FrameLayout>(R.id.log_out_activity_whoops_block)

        presenter = LogOutPresenter(
                act,
                buttonLogOut,
                txtCancel,
                viewErrorWindow
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onBackPressed() {
        // With a null presenter, back does nothing at all; otherwise back closes the screen only
        // while the presenter shows no warnings, so an open warning swallows the press.
        presenter?.let {
            if (!presenter!!.isShowWarnings) {
                super.onBackPressed()
            }
        }
    }

    /**
     * EventBus delivers LogOutEvent on the main thread, so the presenter may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: LogOutEvent) {
        presenter?.onMessageEventLogOut(event)
    }
}
