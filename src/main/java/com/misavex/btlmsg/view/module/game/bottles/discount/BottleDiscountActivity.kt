/*
 * Shows bottle discount cards on a screen that can be swiped left or right; the SwipeView flags
 * disable up and down. onCreate builds the DiscountPresenter and passes it to init together with
 * the card container. From then on, touch swipes, EventBus messages delivered on the main thread,
 * feedback sheet clicks, activity results and destruction all go to that presenter. Opening and
 * closing play the same slide-up and fade-out transition.
 */
package com.misavex.btlmsg.view.module.game.bottles.discount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.events.BottleSaveEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.presenter.game.bottles.discount.DiscountPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.view.module.game.bottles.SwipeView
import com.misavex.btlmsg.view.util.manager.LocaleManager

import java.io.IOException

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BottleDiscountActivity() : SwipeView(false, false, true,true), BottomSheetDialogFeedBack.BottomSheetListener {

    private var presenter: DiscountPresenter? = null

    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with resources for LocalData.defaultLocale before the activity
        // uses it; a null context is passed on as null.
        super.attachBaseContext(newBase?.let { LocaleManager().updateResources(it, LocalData.defaultLocale) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bottle_discount_activity)
        // The presenter must exist before init, which stores it for touch handling; this field and
        // SwipeView then hold the same instance.
        presenter = DiscountPresenter(this, findViewById<FrameLayout>(R.id.bottle_discount_activity_whoops_block))
        init(presenter!!, findViewById<ConstraintLayout>(R.id.main_discount_container))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: BottleSaveEvent) {
        presenter?.onMessageSaveDiscount(event)
    }

    override fun finish() {
        super.finish()
        // Set after super.finish() so this closing animation replaces the default one.
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
    }

    override fun onButtonClicked(action: BottomSheetDialogFeedBack.Action, id: String) {
        // The action reaches the presenter as its enum name.
        presenter?.sentFeedBack(action.name, id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SentFeedbackEvent) {
        presenter?.onMessageEventGetFeedBack(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Because super is not called, the back key never closes this screen.
     */
    override fun onBackPressed() {
        // ignore back
    }
}
