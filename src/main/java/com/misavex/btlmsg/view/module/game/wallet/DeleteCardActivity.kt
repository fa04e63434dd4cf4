/*
 * Card deletion dialog whose two buttons and error block go to a DeleteCardPresenter. Two EventBus
 * subscribers hand a DeleteCardEvent and a BottleSaveLimitEvent to separate presenter methods.
 * Delivery depends on the activity being registered with EventBus.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.os.Bundle
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.model.events.BottleSaveLimitEvent
import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.presenter.game.wallet.DeleteCardPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeleteCardActivity : BaseActivity() {

    /**
     * Set in onCreate and, unlike the settings screen's presenter, not cleared in onDestroy.
     */
    private var presenter: DeleteCardPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_delete_card)

        presenter = DeleteCardPresenter(this,
                findViewById<ButtonTypeface>(ViewIds.delete_card_btn),
                findViewById<TextTypeface>(ViewIds.cancel_btn_delete),
                findViewById<FrameLayout>(ViewIds.activity_whoops_block)
                )
    }
    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    /**
     * EventBus picks the overload by event type: a DeleteCardEvent lands here and a
     * BottleSaveLimitEvent in the one below, both on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeleteCardEvent) {
        presenter?.onMessageEventDeleteCard(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BottleSaveLimitEvent) {
        // A save-limit event is routed to the presenter's card-saving handler, not to the delete
        // handler.
        presenter?.onMessageEventSaveCard(event)
    }

}
