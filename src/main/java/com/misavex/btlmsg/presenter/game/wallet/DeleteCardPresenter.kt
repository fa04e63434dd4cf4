/*
 * Confirms and carries out deletion of a saved bottle or discount, then reports the outcome. The
 * init block registers the activity on the default EventBus, reads intent extras and binds the
 * delete and cancel controls, and onDestroy unregisters it. A delete tap builds a Runnable that
 * queues a BottleDelete job, posted through handler only when online. onMessageEventDeleteCard
 * handles the DeleteCardEvent: in limit mode a 2xx queues SaveBottleLimit, whose
 * BottleSaveLimitEvent opens the success screen in onMessageEventSaveCard; otherwise the activity
 * returns RESULT_OK with the position.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.events.BottleSaveLimitEvent
import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.model.jobs.BottleDelete
import com.misavex.btlmsg.model.jobs.SaveBottleLimit
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.wallet.DeleteCardActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletSuccessSaveActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.EventBus

class DeleteCardPresenter(private var activity: DeleteCardActivity, delete_card_btn: ButtonTypeface, cancel_btn_delete: TextTypeface, whoopsBlock: FrameLayout) : BasePresenter(activity, whoopsBlock) {

    /**
     * This holds the map bottle id from arg_map_discount_id. A value of -1 means none was passed,
     * and the discount id is used instead.
     */
    private var selectBottleId: Int? = null
    /**
     * List position echoed back in the RESULT_OK intent, -1 when absent.
     */
    private var position: Int? = null
    /**
     * A new dialog is created per delete attempt only when showWarnings is false, so every
     * dismissal goes through ?.
     */
    private var progress: LoadingDialog? = null

    private var discountId: String? = null
    /**
     * When true, a successful delete is followed by a SaveBottleLimit job instead of closing with
     * a result.
     */
    private var discountLimitMode: Boolean? = null

    init {
        // Set before getExtra, which overwrites it with the intent value, defaulting to false.
        discountLimitMode = false
        EventBus.getDefault().register(activity)
        getExtra()
        initDeleteCardBtn(delete_card_btn)
        initCancelText(cancel_btn_delete)
    }

    private fun getExtra() {
        activity.intent.run {
            discountLimitMode = getBooleanExtra("discountlimitmode", false)
            discountId = getStringExtra("discount_id")
        }
    }

    /**
     * Reads the ids before binding, so the click Runnable sees them. Each tap rebuilds
     * currentRunnable and the progress dialog.
     */
    private fun initDeleteCardBtn(deleteBtn: ButtonTypeface) {
        activity.intent.run {
            selectBottleId = getIntExtra("arg_map_discount_id", -1)
            position = getIntExtra("position", -1)
        }
        deleteBtn.setOnClickListener {
            // Deletes the map bottle if one was passed, otherwise the discount
            currentRunnable = Runnable {
                hideWarningView()
                progress = if (showWarnings.not()) LoadingDialog() else null
                // Example: arg_map_discount_id 42 deletes bottle "42"; with -1 and discount_id
                // "7", discount "7" is deleted.
                if (selectBottleId != -1) {
                    App.jobManager?.addJobInBackground(BottleDelete(selectBottleId.toString(), progress, activity.supportFragmentManager))
                } else {
                    // A discount id of "-1" queues no job.
                    if (discountId.toString() != "-1")
                        App.jobManager?.addJobInBackground(BottleDelete(discountId!!, progress, activity.supportFragmentManager))
                }
            }
            // The Runnable is stored in currentRunnable before the connectivity check, so it is
            // set even when offline and nothing is posted.
            when (ConnectionHelper().isOnline()) {
                true -> handler.post(currentRunnable)
                false -> showNoInternetView()
            }
        }
    }


    private fun initCancelText(cancel_btn_delete: TextTypeface) {
        cancel_btn_delete.setOnClickListener { activity.onBackPressed() }
    }

    fun onMessageEventDeleteCard(event: DeleteCardEvent) {
        // A null response is treated like a server error: the dialog closes and the whoops view
        // shows.
        if (null == event.responseDeleteCardEvent) {
            progress?.dismiss()
            showWhoopsView()
        } else {
            // Codes outside 200..299 and 400..599, such as 3xx, match no branch and leave the
            // dialog open.
            when (event.responseDeleteCardEvent?.code()) {
                in 200..299 -> {
                    // Example: in normal mode, a delete from position 3 finishes with RESULT_OK
                    // carrying position 3.
                    if (!discountLimitMode!!) {
                        progress?.dismiss()
                        val intent = Intent()
                        intent.putExtra("position", position)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    } else {
                        // In limit mode the dialog stays up across the second job, and
                        // onMessageEventSaveCard dismisses it.
                        App.jobManager?.addJobInBackground(SaveBottleLimit(discountId!!))
                    }
                }
                in 400..599 -> {
                    progress?.dismiss()
                    showWhoopsView()
                }
            }
        }
    }

    fun onMessageEventSaveCard(event: BottleSaveLimitEvent) {
        if (null == event.response) {
            progress?.dismiss()
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..299 -> {
                    progress?.dismiss()
                    val intent = Intent(activity, WalletSuccessSaveActivity::class.java)
                    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the
                    // success screen, since this activity finishes right after.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    activity.startActivity(intent)
                    activity.finish()
                }
                in 400..599 -> {
                    progress?.dismiss()
                    showWhoopsView()
                }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the register call in init. The activity, not the presenter, is the object
        // registered.
        EventBus.getDefault().unregister(activity)
    }
}
