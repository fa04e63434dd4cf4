/*
 * Activity that shows a bottle message on top of SwipeView. onCreate inflates the layout, passes
 * its views to MisaVexPresenter and then hands the presenter and container to init. Lifecycle
 * calls, activity results, feedback-sheet clicks and EventBus events are all forwarded to the
 * presenter. The same slide-up and fade transition is applied on start and on finish, and the back
 * press is swallowed.
 */
package com.misavex.btlmsg.view.module.game.bottles

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.events.BottleSaveEvent
import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.presenter.game.bottles.MisaVexPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.view.util.manager.LocaleManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MisaVexActivity : SwipeView(
    false,
    true,
    true,
    true
), BottomSheetDialogFeedBack.BottomSheetListener {

    /**
     * Null until onCreate runs, so every safe call before then does nothing.
     */
    private var presenter: MisaVexPresenter? = null

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, including when returning from another activity.
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
        presenter?.onStart()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with resources for LocalData.defaultLocale before any view
        // inflates, so strings resolve in that locale; a null base stays null.
        val configContext = newBase?.let { context ->
            LocaleManager().updateResources(context, LocalData.defaultLocale)
        }
        super.attachBaseContext(configContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bottle_message_activity)

        // Each findViewById type is inferred from the matching constructor parameter, so a view of
        // the wrong class in any slot fails with a ClassCastException at runtime.
        presenter =
            MisaVexPresenter(
                findViewById(R.id.bottle_message_logo),
                findViewById(R.id.bottle_message_description),
                findViewById(R.id.bottle_message_save_img_block),
                findViewById(R.id.bottle_message_remove_img_block),
                findViewById(R.id.bottle_message_fav_img_block),
                findViewById(R.id.bottle_message_fav_img),
                findViewById(R.id.bottle_message_save_img),
                findViewById(R.id.bottle_message_remove_img),
                findViewById(R.id.bottle_message_feedback_btn),
                findViewById(R.id.bottle_message_progress),
                findViewById(R.id.bottle_message_location_img),
                this,
                findViewById(R.id.bottle_message_fivecoins_block),
                findViewById(R.id.bottle_message_fivecoins_text),
                findViewById(R.id.bottle_message_fivecoins_img),
                findViewById(R.id.bottle_message_tutorial),
                findViewById(R.id.first_bottle_tutorial_close_btn),
                findViewById(R.id.bottle_message_whoops_block)
            )

        // The presenter was assigned just above, so !! cannot throw here.
        init(
            presenter!!,
            findViewById(R.id.bottle_message_container)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request and result codes reach the presenter; the data intent is not forwarded.
        presenter?.onActivityResult(requestCode, resultCode)
    }

    /**
     * EventBus picks among the three onMessageEvent overloads by event type and calls them on the
     * main thread, so the presenter may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BottleSaveEvent) {
        presenter?.onMessageSaveDiscount(event)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the animation applies to closing this screen.
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
    }

    override fun onButtonClicked(text: BottomSheetDialogFeedBack.Action, id: String) {
        presenter?.sentFeedBack(text, id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SentFeedbackEvent) {
        presenter?.onMessageEventGetFeedBack(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeleteCardEvent) {
        presenter?.onMessageEventDeleteCard(event)
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    /**
     * Without the super call, the system back press neither finishes nor navigates, so leaving
     * must go through finish elsewhere.
     */
    override fun onBackPressed() {
        // disable back btn
    }
}
