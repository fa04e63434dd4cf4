/*
 * Hosts the withdraw screen as a thin view: onCreate inflates the layout, looks up the text, email
 * field, amount, error icon, email block, warning block and four header coin images, and hands
 * them all to a WalletWithdrawPresenter. After that the activity holds no logic of its own; it
 * forwards the focus, resume and destroy callbacks and PayPalEvent bus messages to that presenter.
 * Every forward uses a safe call, so a callback that arrives while presenter is still null does
 * nothing.
 */
package com.misavex.btlmsg.view.module.game.wallet

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.PayPalEvent
import com.misavex.btlmsg.presenter.game.wallet.WalletWithdrawPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * WalletWithdrawActivity class
 * Activity for transfering money to email account
 * Used WalletWithdrawPresenter class
 * @see WalletWithdrawPresenter
 */
class WalletWithdrawActivity : BaseActivity() {

    /**
     * Null until onCreate builds it, then kept for the life of the activity.
     */
    private var presenter: WalletWithdrawPresenter? = null

    /**
     * BaseActivity override method
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallet_withdraw_activity)

        /*
        Defining views
         */
        val fieldTFT = findViewById<TextTypeface>(R.id.text_withdraw)

        val backBtn: ImageView = findViewById(R.id.withdraw_activity_back_btn)

        // Declared nullable, so a missing view reaches the presenter as null, while non-null
        // declarations such as backBtn and warningBlock throw at assignment if the lookup returns
        // null.
        val emailEditT: EditTextTypeface? = findViewById(R.id.withdraw_type_your_email)

        val amountTFT: TextTypeface? = findViewById(R.id.total_withdraw_amount)

        val errorIMG: ImageView? = findViewById(R.id.withdraw_error_img)

        val typeEmailBlock: LinearLayout? = findViewById(R.id.type_email_withdraw)

        val warningBlock: FrameLayout = findViewById(R.id.withdraw_whoops_block)

        val imgGroupOne: ImageView? = findViewById(R.id.withdraw_activity_header_coin_group_one)

        val imgGroupOneCopy: ImageView? = findViewById(R.id.withdraw_activity_header_coin_group_one_copy)

        val imgGroupTwo: ImageView? = findViewById(R.id.withdraw_activity_header_coin_group_two)

        val imgGroupTwoCopy: ImageView? = findViewById(R.id.withdraw_activity_header_coin_group_two_copy)

        /*
        Defining presenter
         */
        presenter = WalletWithdrawPresenter(
                activity = this,
                text = fieldTFT,
                withdraw_activity_back_btn = backBtn,
                email = emailEditT,
                amount_text = amountTFT,
                errorImgEmail = errorIMG,
                errorBlockEditEmail = typeEmailBlock,
                warningContainer = warningBlock,
                imgGroupOne = imgGroupOne,
                imgGroupOneCopy = imgGroupOneCopy,
                imgGroupTwo = imgGroupTwo,
                imgGroupTwoCopy = imgGroupTwoCopy)
    }

    /**
     * EventBus message arrived method
     * @param event
     * @see PayPalEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PayPalEvent) {
        // Runs on the main thread while this activity is registered with EventBus, so the
        // presenter may update views directly.
        presenter?.onMessageEventSentPayPal(event)
    }

    /**
     * BaseActivity override method
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // hasFocus is not passed on, so the presenter is called in the same way when focus is
        // gained and when it is lost.
        presenter?.onWindowFocusChanged()
    }

    /**
     * BaseActivity override method
     */
    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // super.onDestroy runs before the presenter's own cleanup.
        presenter?.onDestroy()
    }
}
