/*
 * Wallet screen that looks up twenty views (coin total, withdraw and transaction toolbar, two
 * bouncy recycler lists, and the empty-list, copy, error and whoops blocks and app bar) and hands
 * them to a WalletPresenter. After that the activity only relays: discount and sent-feedback
 * results from EventBus, activity results, feedback-sheet clicks and destroy all go to the
 * presenter. It also implements the feedback bottom sheet's listener, so a sheet given this
 * activity as its listener reports back here.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.R.id as ViewIds
import com.misavex.btlmsg.model.events.GetAllDiscountEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.presenter.game.wallet.WalletPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.chauthai.overscroll.RecyclerViewBouncy

import java.io.IOException

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletActivity : BaseActivity(), BottomSheetDialogFeedBack.BottomSheetListener {


     /**
      * Set in onCreate; every forwarding method uses ?. and does nothing while it is null.
      */
     private var presenter: WalletPresenter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.wallet_activity)

        // The presenter takes these twenty views positionally: header images, toolbar controls,
        // the transactions block, the two lists, then the containers. Swapping two arguments of
        // the same type still compiles but wires the wrong view. Each lookup casts to its type
        // parameter, so a mismatched layout type fails here at runtime.
        presenter = WalletPresenter(this,
                findViewById<ImageView>(ViewIds.wallet_activity_back_btn),
                findViewById<ImageView>(ViewIds.transaction_status_img),

                findViewById<TextTypeface>(ViewIds.wallet_activity_toolbar_coin),
                findViewById<TextTypeface>(ViewIds.wallet_error_withdrowtext),
                findViewById<FrameLayout>(ViewIds.wallet_activity_toolbar_withdraw_btn),
                findViewById<TextTypeface>(ViewIds.wallet_activity_toolbar_withdraw_text),
                findViewById<ProgressBar>(ViewIds.wallet_activity_toolbar_withdraw),
                findViewById<FrameLayout>(ViewIds.wallet_activity_toolbar_transactions_btn),
                findViewById<TextView>(ViewIds.wallet_activity_toolbar_transactions_text),
                findViewById<FrameLayout>(ViewIds.wallet_activity_toolbar_border),

                findViewById<TextView>(ViewIds.wallet_activity_toolbar_transactions_rate),
                findViewById<LinearLayout>(ViewIds.wallet_activity_toolbar_transactions_block),

                findViewById<RecyclerViewBouncy>(ViewIds.wallet_activity_toolbar_transactions_recycler),
                findViewById<RecyclerViewBouncy>(ViewIds.wallet_activity_recycler),
                findViewById<FrameLayout>(ViewIds.wallet_activity_item_copy_container),
                findViewById<LinearLayout>(ViewIds.wallet_activity_item_empty_list_block),
                findViewById<FrameLayout>(ViewIds.wallet_activity_main_container),
                findViewById<FrameLayout>(ViewIds.wallet_error_withdrow_block),
                findViewById<AppBarLayout>(ViewIds.wallet_appbar),
                findViewById<FrameLayout>(ViewIds.wallet_activity_whoops_block)
                )
    }

    /**
     * EventBus chooses between the two onMessageEvent overloads by parameter type and calls them
     * on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: GetAllDiscountEvent) {
        presenter?.onMessageEventGetAllDiscount(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SentFeedbackEvent) {
        presenter?.onMessageEventGetFeedBack(event)
    }

    /**
     * The expanded card's report sheet: the report goes out with an empty feedback text.
     */
    override fun onButtonClicked(action: BottomSheetDialogFeedBack.Action, id: String) {
        // The action argument is ignored, so every action the sheet reports leads to the same call
        // with the given id.
        presenter?.sentFeedBack("", id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super is not called; each result goes straight to the presenter.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told only after the activity's own teardown has run.
        presenter?.onDestroy()
    }

    override fun onBackPressed() {
        // Only the default back behaviour runs; unlike the settings screen, the presenter is not
        // consulted.
        super.onBackPressed()
    }
}
