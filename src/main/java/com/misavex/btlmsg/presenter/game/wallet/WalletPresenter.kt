/*
 * Runs a wallet screen that lists discount cards, shows the coin balance and withdraw progress,
 * and can expand a block of transactions. The constructor registers the activity with EventBus,
 * reads the limit mode from the launching intent, builds the swipe-to-delete discount list, and
 * queues a background job that loads the wallet. The job's result arrives in
 * onMessageEventGetAllDiscount. That handler fills the list, balance, progress bar, rate text and
 * transactions, and wires the withdraw and transactions buttons. Screens started from here report
 * back through onActivityResult, which finishes, restarts or trims the list by request code. The
 * limit mode and withdraw limit are stored in fields that later steps read with !!, so their setup
 * order matters.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.FeedbackBody
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.model.events.GetAllDiscountEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.model.jobs.GetAllDiscount
import com.misavex.btlmsg.model.jobs.SentFeedback
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.presenter.game.wallet.util.CustomLayoutManager
import com.misavex.btlmsg.presenter.game.wallet.util.recycler_swipe_halper.RemoveButton
import com.misavex.btlmsg.presenter.game.wallet.util.recycler_swipe_halper.RemoveButtonClickListener
import com.misavex.btlmsg.presenter.game.wallet.util.recycler_swipe_halper.SwipeHelper
import com.misavex.btlmsg.view.module.game.wallet.DeleteCardActivity
import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletWithdrawActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.chauthai.overscroll.RecyclerViewBouncy
import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator

import java.io.IOException

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Every view is passed in by the hosting activity; only emptyListImg, mainContainer,
 * errorTextContainer and bar are non-null, and whoopsBlock goes straight to BasePresenter for its
 * warning views.
 */
class WalletPresenter(
    private val activity: AppCompatActivity?,
    private val backBtn: ImageView?,
    private val transaction_status_img: ImageView?,
    private val coinView: TextTypeface?,
    private val errorText: TextView?,
    private val withdrawBtn: FrameLayout?,
    private val withdrawBtnText: TextView?,
    private val withdrawProgress: ProgressBar?,
    private val transactionsBtn: FrameLayout?,
    private val transactionsBtnText: TextView?,
    private val transactionBorder: FrameLayout?,
    private val rateText: TextView?,
    private val transactionsContent: LinearLayout?,
    private val transactionsRecycler: RecyclerView?,
    private val recycler: RecyclerViewBouncy?,
    private val main: FrameLayout?,
    private val emptyListImg: LinearLayout,
    private val mainContainer: FrameLayout,
    private val errorTextContainer: FrameLayout,
    private val bar: AppBarLayout,
    whoopsBlock: FrameLayout?
) : BasePresenter(activity, whoopsBlock) {

    /**
     * Set to false only when a 4xx error body has no error code.
     */
    private var isShowProgress: Boolean = true
    private var progress: LoadingDialog? = null
    /**
     * Upper bound for the height the transactions list grows by, in layout-param pixels. For
     * example, 5 transactions would ask for 500 and get 300.
     */
    private val MAX_HEIGHT_TRANSACTION_BLOCK = 300
    /**
     * Assigned in initLimitMode and later read with !!, so it must be set before the adapter,
     * swipe button, transactions check or onActivityResult use it.
     */
    private var discountLimitMode: Boolean? = null
    private var discountId: String? = null
    private var discountList: List<WalletObject.Discount>? = null
    private var withdrawCoinLimit: Int? = null
    /**
     * Height of the transactions list before its first expansion. It is captured on the first
     * click after start or after hideTransactionBlock, and compared with the current height to
     * choose expand or collapse.
     */
    private var initialLayoutHeight: Int? = null
    private var currency: String? = null
    private var discountAdapter: DiscountAdapter? = null
    private var transactionsAdapter: TransactionsAdapter? = null

    /**
     * initLimitMode runs before initRecyclerView because the discount adapter is built with
     * discountLimitMode and discountId.
     */
    init {
        EventBus.getDefault().register(activity)
        initLimitMode()
        initBackBtn()
        initRecyclerView()
        getDiscounts()
        Timber.log(1, "success %=====start Wallet Activity=====")
    }

    /**
     * In limit mode the toolbar is collapsed to height 0 and the discount id to pass along is read
     * from the intent. Otherwise the toolbar wraps its content.
     */
    private fun initLimitMode() {
        val toolbar = activity?.findViewById<View>(R.id.wallet_toolbar)
        discountLimitMode = activity?.intent?.getBooleanExtra("walletlimitmode", false)

        if (discountLimitMode!!) {
            discountId = activity?.intent?.getStringExtra("discount_id")
            toolbar?.let { it.layoutParams?.height = 0 }
        } else {
            toolbar?.let { it.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT }
        }
    }

    private fun initBackBtn() {
        backBtn?.setOnClickListener {
            activity?.run {
                this.onBackPressed()
            }
        }
    }

    /**
     * Colors the button, slides the transactions header open, and makes each tap toggle the list
     * height by up to MAX_HEIGHT_TRANSACTION_BLOCK.
     */
    private fun initTransactions(transactionList: List<WalletObject.Transaction>) {
        transactionsBtnText?.setTextColor(Color.parseColor("#0A64FF"))

        showTransactionBtnAnimation()

        transactionsBtn?.setOnClickListener {
            // Captured lazily, so the resting height is whatever the layout had at the first tap.
            if (initialLayoutHeight == null) {
                initialLayoutHeight = transactionsRecycler?.let { view ->
                    view.layoutParams?.let {
                        it.height
                    }
                }
            }

            val currentHeight = transactionsRecycler?.let {
                it.layoutParams?.let {
                    it.height
                }
            }

            // Allows 100 pixels per transaction, capped. For example, 2 transactions give 200 and
            // 4 give 300.
            val recyclerViewHeight = getTransactionRecyclerViewHeight(transactionList.size * 100)

            // At the resting height the list expands; at any other height it shrinks by the same
            // amount. For example, a resting height of 1 with 2 rows goes 1 to 201, and the next
            // tap goes 201 to 1.
            if (currentHeight == initialLayoutHeight) {
                showHideTransactionBlock(currentHeight!!, recyclerViewHeight, true)
            } else {
                showHideTransactionBlock(currentHeight!!, recyclerViewHeight, false)
            }
        }
    }

    private fun getTransactionRecyclerViewHeight(transactionRecyclerViewHeight: Int): Int {
        return when {
            transactionRecyclerViewHeight > MAX_HEIGHT_TRANSACTION_BLOCK -> {
                MAX_HEIGHT_TRANSACTION_BLOCK
            }
            else -> {
                transactionRecyclerViewHeight
            }
        }
    }

    /**
     * Animates the list's layout height over 200 ms from contentHeight to contentHeight plus or
     * minus recycleHeight, requesting a layout on each frame.
     */
    private fun showHideTransactionBlock(contentHeight: Int, recycleHeight: Int, isShow: Boolean) {
        val animator = if (isShow) {
            ValueAnimator.ofInt(contentHeight, contentHeight + recycleHeight)
        } else {
            ValueAnimator.ofInt(contentHeight, contentHeight - recycleHeight)
        }

        animator?.duration = 200L
        animator?.addUpdateListener { valueAnimator ->
            val animHeight = valueAnimator.animatedValue as Int
            transactionsRecycler?.let { view ->
                view.layoutParams?.let {
                    it.height = animHeight
                }
            }
            transactionsRecycler?.requestLayout()
        }
        animator?.start()
    }

    /**
     * Grows the transactions header from 0 to 81 pixels over 400 ms with a circular ease-out.
     */
    private fun showTransactionBtnAnimation() {
        val animator = ValueAnimator.ofInt(0, 81)
        animator.interpolator = EasingInterpolator(Ease.CIRC_OUT)

        animator.duration = 400L
        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            val animHeight = animation.animatedValue as Int

            transactionsContent?.let { view ->
                view.layoutParams?.let {
                    it.height = animHeight
                }
            }

            transactionsContent?.requestLayout()
        })
        animator.start()
    }

    /**
     * Keeps the app bar from being dragged. The bar must already have an AppBarLayout.Behavior
     * attached, or the !! throws.
     */
    private fun lockAppBarClosed() {
        val params = (bar.layoutParams as CoordinatorLayout.LayoutParams)
        val behaviour = params.behavior as AppBarLayout.Behavior?

        behaviour!!.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }

    /**
     * Sets up the discount list: adapter, a scroll watcher that collapses the transactions block,
     * and a swipe helper whose remove button opens the delete screen.
     */
    private fun initRecyclerView() {
        val recyclerLayoutManager = CustomLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        discountAdapter = DiscountAdapter(activity, main, mainContainer, discountLimitMode, discountId)

        recycler?.setLayoutManager(recyclerLayoutManager)
        recycler?.adapter = discountAdapter

        recycler?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Sums dy over every scroll and is never reset. Once the total passes 400, each later
            // scroll-state change collapses the transaction block again.
            var distance: Int = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                distance += dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (distance > 400) hideTransactionBlock()
            }
        })

        // The helper is built with the recycler and not kept in a field. For each view holder it
        // asks about, one remove button is added.
        object : SwipeHelper(activity, recycler) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, removeButtons: MutableList<RemoveButton>) {
                removeButtons.add(RemoveButton(activity, object : RemoveButtonClickListener {
                    override fun onClick(pos: Int) {

                        // The delete screen gets the card id at the swiped position, that
                        // position, and the limit-mode values. It answers with request code 1000
                        // in limit mode and 4000 otherwise, which onActivityResult treats
                        // differently.
                        val intent = Intent(activity, DeleteCardActivity::class.java)
                        intent.putExtra("arg_map_discount_id", discountAdapter?.discountList?.let {
                            // The swipe position is the card's adapter position, the same index
                            // onActivityResult removes.
                            it[pos]
                        }?.let {
                            it.id
                        })

                        intent.putExtra("position", pos)
                        intent.putExtra("discountlimitmode", discountLimitMode)
                        intent.putExtra("discount_id", discountId)

                        if (discountLimitMode!!) {
                            activity?.startActivityForResult(intent, 1000)
                        } else {
                            activity?.startActivityForResult(intent, 4000)
                        }
                    }
                })
                )
            }
        }
    }

    /**
     * Collapses the list to 1 pixel and clears the stored resting height, so the next tap records
     * 1 as the height to expand from.
     */
    private fun hideTransactionBlock() {
        transactionsRecycler?.let { view ->
            view.layoutParams?.let {
                it.height = 1
            }
        }

        transactionsRecycler?.requestLayout()
        initialLayoutHeight = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initTransactionsView(transactionList: List<WalletObject.Transaction>) {
        val recyclerLayoutManager = CustomLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        transactionsAdapter = TransactionsAdapter(activity, transactionList)

        transactionsRecycler?.setLayoutManager(recyclerLayoutManager)
        transactionsRecycler?.adapter = transactionsAdapter
        // keeps the parent from intercepting touches while the inner list is touched
        transactionsRecycler?.setOnTouchListener(View.OnTouchListener { v, event ->
            val action = event?.let { it.action }

            when (action) {
                MotionEvent.ACTION_DOWN -> v?.run {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> v?.run {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }

            // The event is handed to the list's own touch handling, and true is returned so the
            // listener always consumes it.
            v?.onTouchEvent(event)
            true
        })
    }

    /**
     * The load runnable is stored with setCurrentRunnable even when offline, and posted only when
     * a connection is reported. A loading dialog is created only when warnings are not being
     * shown.
     */
    private fun getDiscounts() {
        setCurrentRunnable(Runnable {
            progress = if (!getShowWarnings()) LoadingDialog() else null

            activity?.let { activity ->
                App.jobManager?.let {
                    it.addJobInBackground(GetAllDiscount(progress, activity.supportFragmentManager))
                }
            }
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }

    @Throws(IOException::class)
    internal fun onMessageEventGetAllDiscount(event: GetAllDiscountEvent) {
        if (activity != null) {
            progress?.dismiss()

            if (event.response == null) {
                showWhoopsView()
            } else {
                when (event.response?.code()) {
                    in 200..399 -> {
                        hideWarningView()

                        val response = event.response?.body()

                        // A non-empty discount list fills the adapter and may lock the app bar; a
                        // missing or empty list shows the empty-wallet block instead.
                        if (response?.discounts != null && checkEmptyDiscount(response.discounts.size)) {
                            response.discounts.let {
                                discountList = it
                                discountAdapter?.addItem(it)
                                checkBar(it)
                            }
                        } else {
                            showEmptyWalletBlock()
                        }

                        // Stored before setProgress runs below, because setProgress reads the
                        // limit with !!.
                        withdrawCoinLimit = response?.withdrawCoinLimit

                        response?.let {
                            val coin = it.balance

                            coinView?.text = coin.toString()
                            // The progress bar is set only when the response carries a withdraw
                            // limit; otherwise it keeps its current value.
                            event.response?.let { walletResponse ->
                                walletResponse.body()?.withdrawCoinLimit?.let {
                                    setProgress(coin)
                                }
                            }
                        }

                        response?.let {
                            val rate = it.currency.toString()

                            // Appends " CHF" to the currency value. For example, a currency that
                            // prints as 0.9 shows "0.9 CHF".
                            rateText?.text = StringBuilder(rate).insert(rate.length, " CHF").toString()
                            // Read later by the withdraw button's click listener, which by then
                            // sees this value.
                            currency = it.currency.toString()
                        }

                        response?.let {
                            val transactionList = it.transactions

                            transactionList?.let { transactions ->
                                if (transactions.isNotEmpty() && !discountLimitMode!!) {
                                    initTransactionsView(transactions)
                                    initTransactions(transactions)

                                    toolbarAddBorder()
                                }
                            }
                        }
                    }
                    in 400..499 -> {
                        // Error bodies are parsed for a code: none gives the whoops view, code 2
                        // is ignored, and any other code gives the whoops view. A 4xx without an
                        // error body changes nothing.
                        event.response?.errorBody()?.let { body ->
                            val error = ErrorResponseHelper().parseErrorBody(body)
                            when (error?.errorCode) {
                                null -> {
                                    showWhoopsView()
                                    isShowProgress = false
                                }
                                2 -> {
                                    // error code 2 needs no whoops view
                                }
                                else -> {
                                    showWhoopsView()
                                }
                            }
                        }
                    }
                    in 500..599 -> {
                        showWhoopsView()
                    }
                }
            }
        }
    }

    private fun toolbarAddBorder() {
        transactionBorder?.let {
            it.visibility = View.VISIBLE
        }
    }

    private fun showEmptyWalletBlock() {
        emptyListImg.visibility = View.VISIBLE
    }

    /**
     * With three or fewer cards, the list stops nested scrolling and the app bar is locked, so the
     * header cannot collapse over a short list.
     */
    private fun checkBar(list: List<WalletObject.Discount>) {
        if (list.isEmpty() || list.size <= 3) {
            recycler?.let {
                recycler?.isNestedScrollingEnabled = false
            }
            lockAppBarClosed()
        }
    }

    /**
     * A null balance empties the bar. Otherwise the balance is compared with withdrawCoinLimit,
     * which must already be set.
     */
    private fun setProgress(coin: Int?) {
        if (coin == null) {
            withdrawProgress?.progress = 0
            return
        }

        when {
            // Below the limit, the bar shows the coins as a percentage of the limit. For example,
            // 30 coins of a limit of 60 shows progress 50. At or above the limit the bar is full
            // and the button opens the withdraw screen.
            coin < withdrawCoinLimit!! -> {
                // Integer division rounds down. For example, 25 coins of 60 gives 2500 / 60 = 41.
                withdrawProgress?.progress = coin * 100 / withdrawCoinLimit!!
                initNotEnoughCoinListener()
            }
            coin >= withdrawCoinLimit!! -> {
                initFullWithdraw()
                withdrawProgress?.progress = 100
            }
            else -> {
                withdrawProgress?.progress = 0
            }
        }
    }

    /**
     * Once the limit is reached, the withdraw button turns blue and opens the withdraw screen with
     * request code 3000, passing the stored currency.
     */
    private fun initFullWithdraw() {
        withdrawBtnText?.setTextColor(Color.parseColor("#0A64FF"))

        withdrawBtn?.setOnClickListener {
            val intent = Intent(activity, WalletWithdrawActivity::class.java)
            intent.putExtra("currency", currency)

            activity?.startActivityForResult(intent, 3000)
        }
    }

    /**
     * Below the limit, tapping withdraw shows the minimum amount for 3 seconds and then hides the
     * message again.
     */
    private fun initNotEnoughCoinListener() {
        withdrawBtn?.setOnClickListener {
            errorText?.text = activity?.getString(R.string.minimum_withdrawal, withdrawCoinLimit.toString())

            errorTextContainer.visibility = View.VISIBLE
            errorTextContainer.postDelayed(object : Runnable {
                override fun run() {
                    errorTextContainer.visibility = View.GONE
                }
            }, 3000L)
        }
    }

    /**
     * Unregisters the same activity object that the constructor registered.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    /**
     * Sends the feedback text for the given id through a background job, using the same offline
     * check and stored-runnable pattern as getDiscounts.
     */
    fun sentFeedBack(text: String?, id: String) {
        val feedBackBody = FeedbackBody()
        feedBackBody.feedback = text

        setCurrentRunnable(Runnable {
            progress = if (!getShowWarnings()) LoadingDialog() else null

            activity?.let { activity ->
                App.jobManager?.let {
                    it.addJobInBackground(SentFeedback(id, feedBackBody, progress, activity.supportFragmentManager))
                }
            }
        })

        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }

    fun onMessageEventGetFeedBack(event: SentFeedbackEvent) {
        // A null response only dismisses the dialog. A status from 200 to 399 opens the success
        // screen; 400 to 599 shows the whoops view.
        if (event.response == null) {
            progress?.let {
                it.dismiss()
            }
        } else {
            when (event.response?.code()) {
                in 200..399 -> {
                    progress?.let {
                        it.dismiss()
                    }
                    activity?.run {
                        val intent = Intent(this, SuccessFeedbackActivity::class.java)
                        activity!!.startActivity(intent)
                    }
                }
                in 400..599 -> {
                    progress?.dismiss()
                    showWhoopsView()
                }
            }
        }
    }

    /**
     * discountLimitMode is read with !! first, for any request code. A confirmed delete in limit
     * mode (1000) passes the result back and finishes. A confirmed withdraw (3000) restarts the
     * activity with its own intent. A confirmed delete otherwise (4000) removes that card locally.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (discountLimitMode!! &&
            requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            discountLimitMode = false
            activity?.setResult(resultCode)
            activity?.finish()
        }

        if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
            val refresh = activity?.intent
            activity?.finish()
            activity?.startActivity(refresh)
        }

        if (requestCode == 4000 && resultCode == Activity.RESULT_OK) {
            // A missing position extra gives -1, which skips the removal. The position is the
            // adapter index the delete screen was started with.
            val position = data?.getIntExtra("position", -1)!!

            // The card is removed, the whole list is redrawn, and the empty block appears if no
            // cards are left.
            if (position > -1) {
                discountAdapter?.removeItem(position)
                discountAdapter?.notifyDataSetChanged()

                if (!checkEmptyDiscount(discountAdapter?.discountList!!.size)) {
                    showEmptyWalletBlock()
                }
            }
        }
    }

    /**
     * Returns true when there is at least one discount, so callers show the empty block when it
     * returns false.
     */
    private fun checkEmptyDiscount(size: Int) : Boolean {
        return size > 0
    }
}
