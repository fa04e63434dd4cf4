/*
 * Runs a screen that lists liked discount items and lets the user report or remove one through a
 * bottom sheet. The constructor wires the back button and the list, then starts loading; each
 * request is queued as a background job, and its result comes back through one of the
 * onMessageEvent methods, which close the loading dialog and update the views. The progress field
 * links a request to its result handler, so the dialog shown for a job can be dismissed there. The
 * removePosition field links a row's menu to the later delete result, so a menu method must run
 * before the removal it leads to.
 */
package com.misavex.btlmsg.presenter.game.likes

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.FeedbackBody
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.model.events.GetAllDiscountEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.model.jobs.BottleDelete
import com.misavex.btlmsg.model.jobs.GetAllDiscount
import com.misavex.btlmsg.model.jobs.SentFeedback
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.presenter.game.wallet.util.CustomLayoutManager
import com.misavex.btlmsg.view.module.game.likes.LikeAdapter
import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog

import org.greenrobot.eventbus.EventBus

class LikePresenter : BasePresenter {

    /**
     * Position of the row whose menu was opened most recently; -1 means no menu has been opened
     * yet, and updateRecyclerView then deletes nothing.
     */
    private var removePosition: Int = -1
    private var manager: CustomLayoutManager? = null
    private val activity: AppCompatActivity
    private var likeAdapter: LikeAdapter? = null
    private var recyclerView: RecyclerView
    /**
     * Dialog for the request in flight; it stays null when warnings are showing, so every dismiss
     * call is null-safe.
     */
    var progress: LoadingDialog? = null
    private val emptyBlock: LinearLayout

    constructor(activity: AppCompatActivity,
                backBtn: ImageView?,
                recyclerView: RecyclerView,
                emptyBlock: LinearLayout,
                whoopsBlock: FrameLayout?
    ) : super(activity, whoopsBlock) {
        this.activity = activity
        this.emptyBlock = emptyBlock
        this.recyclerView = recyclerView
        // Registers the activity rather than this presenter; onDestroy unregisters the same
        // object.
        EventBus.getDefault().register(this.activity)
        initBackBtn(backBtn)
        initRecyclerView(this.recyclerView)
        // Runs last, so the adapter already exists when results reach addItems.
        initGetLikes()
    }

    private fun initRecyclerView(recyclerView: RecyclerView) {
        manager = CustomLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        likeAdapter = LikeAdapter(this)
        recyclerView.layoutManager = manager
        recyclerView.adapter = likeAdapter
    }

    private fun initBackBtn(backBtn: ImageView?) {
        backBtn?.setOnClickListener {
            activity.finish()
        }
    }

    private fun initGetLikes() {
        // The job is wrapped in currentRunnable before the online check, so it is stored even when
        // it is not posted right away.
        currentRunnable = Runnable {
            progress = if (!showWarnings) LoadingDialog() else null
            App.jobManager?.addJobInBackground(GetAllDiscount(progress,activity.supportFragmentManager))
        }
        // When offline, the no-internet view is shown and nothing is queued.
        if (!(ConnectionHelper().isOnline())) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    /**
     * Handles the load result. A null response and any 400 to 599 code show the whoops view; a 200
     * to 399 code shows the list. A code outside these ranges, such as 100, changes no view.
     */
    fun onMessageEventGetAllLikes(event: GetAllDiscountEvent) {
        progress?.dismiss()
        var wallet: WalletObject? = null
        when {
            event.response == null -> {
                showWhoopsView()
            }
            (event.response?.code()!! in 200..399) -> {
                hideWarningView()
                wallet = event.response?.body()
                // A missing or empty list shows the empty block and adds no items to the adapter.
                if (wallet?.discounts.isNullOrEmpty()) {
                    showEmptyBlock()
                } else {
                    wallet?.discounts?.let { addItems(it) }
                }
            }
            (event.response?.code()!! in 400..499) -> {
                showWhoopsView()
            }
            (event.response?.code()!! in 500..599) -> {
                showWhoopsView()
            }
        }
    }

    private fun addItems(likes: List<WalletObject.Discount>) {
        likeAdapter?.addItem(likes)
    }

    private fun showEmptyBlock() {
        emptyBlock.visibility = View.VISIBLE
    }

    /**
     * Undoes the registration from the constructor.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    /**
     * Scrolls so the row at adapterPosition sits with an offset of 90 in the layout manager.
     */
    fun scrollToPosition(adapterPosition: Int) {
        manager?.scrollToPositionWithOffset(adapterPosition, 90)
    }

    /**
     * A null response only closes the dialog and shows no error view. A 200 to 399 code logs the
     * report and opens the success screen; 400 to 599 shows the whoops view.
     */
    fun onMessageEventFeedBack(event: SentFeedbackEvent) {
        when {
            event.response == null -> {
                progress?.dismiss()
                return
            }
            (event.response?.code()!! in 200..399) -> {
                Amplitude.getInstance().logEvent("Report Was Sent")
                hideWarningView()
                activity.startActivity(Intent(activity, SuccessFeedbackActivity::class.java))
            }
            (event.response?.code()!! in 400..599) -> {
                showWhoopsView()
            }
        }
        progress?.dismiss()
    }

    /**
     * Records the row position for a later removal, then opens the bottom sheet in FEEDBACK mode
     * with the item id.
     */
    fun showFeedBackMenu(id: String, position: Int) {
        removePosition = position
        val bottomSheetDialogFragment =
                BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.FEEDBACK)
        bottomSheetDialogFragment.arguments = bundle
        bottomSheetDialogFragment.show(
                activity.supportFragmentManager, "bottomSheet"
        )
    }

    /**
     * Works like showFeedBackMenu but opens the bottom sheet in LIKE mode.
     */
    fun showFeedBackExpandedMenu(id: String, position: Int) {
        removePosition = position
        val bottomSheetDialogFragment = BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.LIKE)
        bottomSheetDialogFragment.arguments = bundle
        bottomSheetDialogFragment.show(
                activity.supportFragmentManager, "bottomSheet"
        )
    }

    /**
     * Sends REPORT and REMOVE to their requests; any other action is ignored.
     */
    fun onButtonClicked(action: BottomSheetDialogFeedBack.Action, id: String) {
        when (action) {
            BottomSheetDialogFeedBack.Action.REPORT -> {
                startReport(id)
            }
            BottomSheetDialogFeedBack.Action.REMOVE -> {
                removeItem(id)
            }
            else ->
                return
        }
    }

    /**
     * Queues a BottleDelete job for the id, with the same offline handling as the initial load.
     */
    private fun removeItem(id: String) {
        Amplitude.getInstance().logEvent("Favorite Delete")
        currentRunnable = Runnable {
            progress = if (!showWarnings) LoadingDialog() else null
            App.jobManager?.addJobInBackground(BottleDelete(id, progress, activity.supportFragmentManager))
        }
        if (!(ConnectionHelper().isOnline())) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    /**
     * Only codes 200 to 299 count as success and remove the row; a 300 to 399 code closes the
     * dialog and changes nothing else.
     */
    fun onMessageEventRemoveLike(event: DeleteCardEvent) {
        progress?.dismiss()
        when {
            event.responseDeleteCardEvent == null -> {
                showWhoopsView()
            }
            (event.responseDeleteCardEvent?.code()!! in 200..299) -> {
                hideWarningView()
                updateRecyclerView()
            }
            (event.responseDeleteCardEvent?.code()!! in 400..599) -> {
                showWhoopsView()
            }
        }

    }

    /**
     * Removes the row at removePosition, not a row found by id, so it relies on the position
     * recorded when the menu was opened.
     */
    private fun updateRecyclerView() {
        if (removePosition >= 0) {
            likeAdapter?.deleteItem(removePosition)
        }
    }

    /**
     * Sends a SentFeedback job for the id, carrying a FeedbackBody with its feedback text set.
     */
    private fun startReport(id: String) {
        Amplitude.getInstance().logEvent("Report")
        val feedBackBody = FeedbackBody()
        feedBackBody.feedback = ""
        currentRunnable = Runnable {
            progress = if (!showWarnings) LoadingDialog() else null
            App.jobManager?.addJobInBackground(SentFeedback(
                    id,
                    feedBackBody,
                    progress,
                    activity.supportFragmentManager))
        }
        if (!(ConnectionHelper().isOnline())) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

}
