/*
 * Shows the user's sent messages with their statistics. onCreate looks up the table, the refresh
 * container, the coin and message-count labels, and the empty, error and whoops blocks, then
 * builds a MessageStatisticPresenter from them. After that the activity only relays work:
 * pull-to-refresh, bottom-sheet button clicks, permission and activity results, and seven EventBus
 * event types all go straight to the presenter. It implements the bottom-sheet and refresh
 * listener interfaces itself, so it can be passed wherever those listeners are expected. Every
 * relay uses ?. on a field that onCreate sets.
 */
package com.misavex.btlmsg.view.module.game.message

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.DeleteMessagesEvent
import com.misavex.btlmsg.model.events.EditMessageEvent
import com.misavex.btlmsg.model.events.GetMessagesEvent
import com.misavex.btlmsg.model.events.GetPhoneEvent
import com.misavex.btlmsg.model.events.StartMessagesEvent
import com.misavex.btlmsg.model.events.StopMessagesEvent
import com.misavex.btlmsg.model.events.UserGetBalanceEvent
import com.misavex.btlmsg.presenter.game.message.MessageStatisticPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.io.IOException

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageStatisticActivity : BaseActivity(), BottomSheetDialogFeedBack.BottomSheetListener,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set once in onCreate; before that, every relay below silently does nothing.
     */
    private var presenter: MessageStatisticPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bottle_statistic_activity)
        val statisticTable = findViewById<View>(R.id.bottle_statistic_table_data) as RecyclerView
        val backBtn = findViewById<View>(R.id.bottle_statistic_back_btn) as ImageView
        val swipeContainer = findViewById<View>(R.id.bottle_statistic_swipe_container) as SwipeRefreshLayout
        val coin = findViewById<View>(R.id.bottle_statistic_coin) as TextTypeface
        val numberOfMessage = findViewById<View>(R.id.bottle_statistic_number_of_message) as TextTypeface
        val errorText = findViewById<View>(R.id.bottle_statistic_error_text) as TextTypeface
        val emptyBlock = findViewById<View>(R.id.bottle_statistic_empty_block) as LinearLayout
        val createMsgBtn = findViewById<View>(R.id.bottle_statistic_create_msg_btn) as ButtonTypeface
        val whoopsBlock =  findViewById<View>(R.id.bottle_statistic_whoops_block) as FrameLayout
        // The activity passes itself first, which gives the presenter both a context and the two
        // listener interfaces this class implements.
        presenter = MessageStatisticPresenter(this, statisticTable, backBtn, swipeContainer, coin,numberOfMessage,errorText, emptyBlock,createMsgBtn, whoopsBlock)
    }

    /**
     * SwipeRefreshLayout invokes this when the user pulls to refresh, and the presenter handles
     * the whole refresh.
     */
    override fun onRefresh() {
        presenter?.onRefresh()
    }
    /**
     * EventBus chooses each overload from the posted event's class and runs it on the main thread,
     * so the presenter can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GetMessagesEvent) {
        presenter?.onMessageGetMessagesEvent(event)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeleteMessagesEvent) {
        presenter?.onMessageDeleteMessagesEvent(event)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StopMessagesEvent) {
        presenter?.onMessageStopMessagesEvent(event)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: StartMessagesEvent) {
        presenter?.onMessageStartMessagesEvent(event)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EditMessageEvent) {
        presenter?.onMessageEditMessageEvent(event)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(balanceEvent: UserGetBalanceEvent) {
        presenter?.onMessageEventGetBalance(balanceEvent)
    }

    /**
     * Forwards the bottom-sheet action and its id string to the presenter unchanged.
     */
    override fun onButtonClicked(action: BottomSheetDialogFeedBack.Action, id: String) {
        presenter?.onButtonClicked(action,id)
    }

    /**
     * Permission results go to the presenter together with their request code, so the presenter
     * can match each result to the request it made.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter?.onRequestPermissionsResult(requestCode,permissions,grantResults)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode,resultCode,data)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GetPhoneEvent) {
        presenter?.onMessageGetPhoneEvent(event)
    }

    override fun onDestroy() {
        // The presenter is torn down before super.onDestroy, so its cleanup runs while the
        // activity is not yet fully destroyed.
        presenter?.onDestroy()
        super.onDestroy()
    }
}
