/*
 * Shows a single discount card on a swipe screen and turns taps and swipes into wallet actions.
 * The constructor reads the discount from the activity's intent, then binds each view from that
 * data. Saving or liking queues a background job through a posted Runnable, and the job's result
 * arrives later in onMessageSaveDiscount or onMessageEventGetFeedBack. Removing opens
 * DeleteCardActivity, and hitting the wallet limit opens WalletLimitActivity, both for a result;
 * onActivityResult then either closes the screen or resets the card position. The progress dialog
 * is shared between the code that queues a job and the handler that receives its result.
 */
package com.misavex.btlmsg.presenter.game.bottles.discount

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.DiscountEntity
import com.misavex.btlmsg.model.entity.FeedbackBody
import com.misavex.btlmsg.model.events.BottleSaveEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.model.jobs.LikeBottle
import com.misavex.btlmsg.model.jobs.SentFeedback
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.game.bottles.SwipePresenter
import com.misavex.btlmsg.presenter.game.map.MapPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.presenter.game.wallet.util.DiscountHolderImpl
import com.misavex.btlmsg.presenter.game.wallet.util.DiscountHolderInterface
import com.misavex.btlmsg.view.module.game.bottles.SwipeView
import com.misavex.btlmsg.view.module.game.wallet.DeleteCardActivity
import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletLimitActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.io.IOException

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class DiscountPresenter(activity: SwipeView?,
                        whoopsViewBlock: FrameLayout) : SwipePresenter(activity!!, whoopsViewBlock) {

    /**
     * Holds its own copy of the activity even though the superclass was also given it; the
     * superclass gets a non-null copy, so a null activity fails at construction.
     */
    internal var activity: SwipeView? = null

    /**
     * The server error code that means the wallet is full.
     */
    private val DISCOUNT_ERROR_LIMIT_CODE = 9
    /**
     * The two request codes are passed to startActivityForResult and matched again in
     * onActivityResult.
     */
    private val REPLACEMENT_DISCOUNT = 2000
    private val SUCCESS_DELETE_DISCOUNT = 3000

    private var brandLogoView: RoundedImageView? = null
    private var brandNameView: TextTypeface? = null
    private var descriptionView: TextTypeface? = null
    private var dateView: TextTypeface? = null
    private var coinView: TextTypeface? = null
    private var discountColorView: RoundedImageView? = null
    private var messageTextView: TextTypeface? = null
    private var date: TextTypeface? = null
    private var locationBtnView: ImageView? = null
    private var webBtnView: ImageView? = null
    private var removeBtnView: ImageView? = null
    private var locationBtnBlock: LinearLayout? = null
    private var personalCodeBlockView: LinearLayout? = null
    private var webBtnBlock: LinearLayout? = null
    private var feedbackBtnView: ImageView? = null
    private var saveToWalletBtnView: ButtonTypeface? = null
    private var discountPercent: TextTypeface? = null
    private var emptyMainImg: RoundedImageView? = null

    /**
     * Set each time a job is queued and dismissed by the result handlers; it stays null when
     * showWarnings is set.
     */
    internal var progress: LoadingDialog? = null
    internal var discountId: Long? = null
    internal var isOpenDiscountMap: Boolean? = null

    private var discountObj: DiscountEntity? = null
    private var utilsHelper: DiscountHolderInterface? = null

    init {
        this.activity = activity

        // Registers the hosting activity, not this presenter, with the default EventBus; onDestroy
        // unregisters the same object, so the two calls must stay matched.
        EventBus.getDefault().register(this.activity)
        utilsHelper = DiscountHolderImpl()

        // This must run first because every later init step reads discountObj or
        // isOpenDiscountMap, which it fills.
        getDiscountId()
        initBrandLogoView()
        initDiscountPercent()
        initFeedbackBtn()
        initBrandName()
        initDescription()
        initMessageTextView()
        initDateView()
        initExpireDate()
        initRemoveBtn()
        initWebBtn()
        initLocationBtn()
        initSaveBtn()
    }

    private fun getDiscountId() {
        val intent = activity?.intent
        // A missing id extra becomes -1, and a missing map flag becomes false.
        discountId = intent?.getLongExtra(MapPresenter.ARG_DISCOUNT_ID, -1)
        isOpenDiscountMap = intent?.getBooleanExtra(MapPresenter.ARG_DISCOUNT_OPEN_IN_MAP, false)
        discountObj = intent?.getParcelableExtra("discount")

        Timber.i("ID = $discountId")
        Timber.i("$discountObj")

    }

    private fun initBrandLogoView() {
        brandLogoView = activity?.findViewById(R.id.bottle_discount_activity_brand_logo)
        emptyMainImg = activity?.findViewById(R.id.bottle_discount_activity_empty_img)

        // A null or empty image URL shows the placeholder view instead; otherwise Picasso loads
        // the URL and fits it into the logo view.
        if (discountObj?.img.isNullOrEmpty()) {
            emptyMainImg?.visibility = View.VISIBLE
        } else {
            Picasso.get()
                    .load(discountObj?.img)
                    .fit()
                    .into(brandLogoView)
        }
    }

    private fun initCoinView() {
        coinView = activity?.findViewById(R.id.item_discount_coin)
    }

    private fun initDiscountPercent() {
        discountPercent = activity?.findViewById(R.id.item_discount_percent)
        discountColorView = activity?.findViewById(R.id.bottle_discount_activity_discount_color_img)
        personalCodeBlockView = activity?.findViewById(R.id.bottle_discount_activity_personal_code_block)
        val discount = activity?.findViewById<LinearLayout>(R.id.discount_block)

        // The discount text is parsed as an Int. For example, "15" shows "15%" and tints the
        // colour image, while null, "" or "0" hides both the personal code block and the discount
        // block.
        if (discountObj?.discount.isNullOrEmpty() || discountObj?.discount?.toInt() ?: "" as Int <= 0) {
            personalCodeBlockView?.visibility = View.GONE
            discount?.visibility = View.GONE
        } else {
            discountObj?.let {
                it.discount?.let {
                    discountPercent?.text = "$it%"
                    utilsHelper?.setImgColor(it.toInt(), discountColorView)
                }
            }
        }
    }

    /**
     * A tap opens the feedback bottom sheet for the current discount id.
     */
    private fun initFeedbackBtn() {
        feedbackBtnView = activity?.findViewById(R.id.bottle_discount_activity_btn_feedback)
        feedbackBtnView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showFeedBackMenu(discountId.toString())
            }
        })
    }

    /**
     * The sheet reads its id and mode from the argument bundle, and FEEDBACK selects the feedback
     * form.
     */
    private fun showFeedBackMenu(id: String){
        val bottomSheetDialogFeedBack = BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.FEEDBACK)
        bottomSheetDialogFeedBack.arguments = bundle
        bottomSheetDialogFeedBack.show(activity?.supportFragmentManager, "bottomSheet")
    }

    private fun initBrandName() {
        brandNameView = activity?.findViewById(R.id.bottle_discount_activity_brand_name)
        discountObj?.let {
            it.name?.let {
                brandNameView?.text = it
            }
        }
    }

    private fun initDescription() {
        descriptionView = activity?.findViewById(R.id.bottle_discount_activity_descriptions)
        discountObj?.let {
            it.description?.let {
                descriptionView?.text = it
            }
        }
    }

    private fun initMessageTextView() {
        messageTextView = activity?.findViewById(R.id.item_expand_discount_wallet_activity_message_text)
    }

    /**
     * This view shows the raw expiry text, while initExpireDate fills a second view with a
     * prefixed form.
     */
    private fun initDateView() {
        dateView = activity?.findViewById(R.id.item_expand_discount_wallet_activity_expire_date)
        dateView?.text = discountObj?.expireDate
    }

    /**
     * When the expiry text is null or empty, the second date view is left untouched.
     */
    private fun initExpireDate() {
        if (discountObj?.expireDate.isNullOrEmpty()) {
            return
        } else {
            val dateSent = StringBuilder().append("Expires ").append(discountObj?.expireDate)
            date = activity?.findViewById(R.id.bottle_discount_activity_expire_date)
            date?.text = dateSent
        }
    }

    private fun initRemoveBtn() {
        removeBtnView = activity?.findViewById(R.id.bottle_discount_activity_btn_remove)
        removeBtnView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, DeleteCardActivity::class.java)
                intent.putExtra("discount_id", discountId.toString())
                activity?.startActivityForResult(intent, SUCCESS_DELETE_DISCOUNT)
            }
        })
    }

    /**
     * The listener is attached only when the link is non-empty, and a tap only runs showMessage.
     */
    private fun initWebBtn() {
        webBtnView = activity?.findViewById(R.id.bottle_discount_activity_btn_web)
        webBtnBlock = activity?.findViewById(R.id.bottle_discount_activity_web_block)

        if (discountObj?.link != null && discountObj!!.link!!.length > 0) {
            webBtnView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showMessage()
                }
            })
        }
    }

    private fun initLocationBtn() {
        locationBtnView = activity?.findViewById(R.id.bottle_discount_activity_btn_location)
        locationBtnBlock = activity?.findViewById(R.id.bottle_discount_activity_location_block)

        // The location block is made visible, and its button made active, only when the discount
        // has a location.
        if(discountObj?.location != null) {
            locationBtnBlock?.visibility = View.VISIBLE
            locationBtnView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showMessage()
                }
            })
        }
    }

    private fun initSaveBtn() {
        saveToWalletBtnView = activity?.findViewById(R.id.bottle_discount_activity_save_btn)

        // When the card was opened from the map, the button closes the screen instead of saving.
        if (isOpenDiscountMap!!) {
            saveToWalletBtnView?.text = "Close discount card"
        }

        saveToWalletBtnView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (isOpenDiscountMap!!) {
                    activity?.finish()

                } else {
                    // The job is wrapped in a Runnable kept in the inherited currentRunnable and
                    // posted on the handler. If the fragment manager is null, the elvis return
                    // ends the run before any job is queued.
                    currentRunnable = object : Runnable{
                        override fun run() {
                            progress = if(!showWarnings) LoadingDialog() else null
                            App.jobManager?.addJobInBackground(LikeBottle(discountId.toString(), progress, activity?.supportFragmentManager
                                    ?: return))
                            }
                    }
                    handler.post(currentRunnable)
                }
            }
        })
    }

    /**
     * Swaps the personal code block for the message text, then reverses the swap after 2000 ms.
     * Handler() uses the looper of the calling thread.
     */
    private fun showMessage() {
        personalCodeBlockView?.visibility = View.GONE
        messageTextView?.visibility = View.VISIBLE

        Handler().postDelayed(object : Runnable {
            override fun run() {
                personalCodeBlockView?.visibility = View.VISIBLE
                messageTextView?.visibility = View.GONE
            }
        }, 2000)
    }

    /**
     * Handles the result of a LikeBottle job. A null response shows the whoops view.
     */
    @Throws(IOException::class)
    internal fun onMessageSaveDiscount(event: BottleSaveEvent) {
        if (activity == null) return
        if (progress != null) progress?.dismiss()

        if (event.response == null) {
            showWhoopsView()
            return
        }

        val code = event.response?.code()

        // For example, 201 closes the screen, 403 with error code 9 opens the wallet-limit screen,
        // and 503 shows the whoops view. Other 4xx error codes, and codes outside 200 to 599, do
        // nothing beyond the earlier dismiss.
        when (code) {
            in 200..399 -> {
                hideWarningView()
                progress?.dismiss()
                activity?.finish()
            }

            in 400..499 -> {
                // A 4xx response with a null error body does nothing further.
                event.response?.errorBody()?.let {
                    val body = ErrorResponseHelper().parseErrorBody(it)

                    when {
                        // A body that cannot be parsed shows the whoops view.
                        body == null -> showWhoopsView()
                        body.errorCode == DISCOUNT_ERROR_LIMIT_CODE -> {
                            val intent = Intent(activity, WalletLimitActivity::class.java)
                            intent.putExtra("discount_id", discountId.toString())

                            // REPLACEMENT_DISCOUNT routes that screen's result back to
                            // onActivityResult.
                            activity?.startActivityForResult(intent, REPLACEMENT_DISCOUNT)
                        }
                        else -> {}
                    }
                }
            }

            in 500..599-> {
                progress?.dismiss()
                showWhoopsView()
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    /**
     * Wraps the feedback text in a FeedbackBody and queues a SentFeedback job the same way saving
     * queues LikeBottle.
     */
    fun sentFeedBack(text: String?, id: String) {
        val feedbackBody = FeedbackBody()
        feedbackBody.feedback = text

        // currentRunnable is assigned before the connectivity check, so it is set even when
        // nothing is posted.
        currentRunnable = object : Runnable {
            override fun run() {
                progress = if(!showWarnings) LoadingDialog() else null
                App.jobManager?.addJobInBackground(SentFeedback(id, feedbackBody, progress, activity?.supportFragmentManager ?: return))
            }
        }

        // When offline, the no-internet view is shown and the job is not posted.
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    fun onMessageEventGetFeedBack (event: SentFeedbackEvent) {
        // A null response only closes the dialog. A code from 200 to 399 opens the success
        // screen; 400 to 599 shows the whoops view.
        if (event.response == null) {
            progress?.dismiss()
        } else {
            val code = event.response?.code()

            when (code) {
                in 200..399 -> {
                    activity?.startActivity(Intent(activity, SuccessFeedbackActivity::class.java))
                }
                in 400..599 -> showWhoopsView()
            }
            // The dialog is dismissed after the success screen or the whoops view has been
            // started, whatever the code.
            progress?.dismiss()
        }
    }

    /**
     * For example, request 3000 with RESULT_OK closes the screen, and request 2000 with
     * RESULT_CANCELED resets the card through setBasePosition. Any other request code is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == REPLACEMENT_DISCOUNT || requestCode == SUCCESS_DELETE_DISCOUNT) && resultCode == Activity.RESULT_OK) {
            activity?.finish()
        } else if ((requestCode == REPLACEMENT_DISCOUNT || requestCode == SUCCESS_DELETE_DISCOUNT) && resultCode == Activity.RESULT_CANCELED) {
            activity?.setBasePosition()
        }
    }

    /**
     * Vertical swipes and partial drags have no effect on a discount card.
     */
    override fun swipeUp() {}

    override fun swipeDown() {}

    override fun moveRight(newTranslationX: Float) {
    }

    override fun moveLeft(newTranslationX: Float) {
    }

    override fun moveDown(newTranslationY: Float) {
    }

    /**
     * Always false, so swipes on this card are never blocked.
     */
    override val isForbid: Boolean = false

    /**
     * Does the same as the save button: it closes the screen when the card was opened from the
     * map, and otherwise queues LikeBottle.
     */
    override fun swipeRight() {
        if (isOpenDiscountMap!!) {
            activity?.finish()
        } else {
            currentRunnable = object : Runnable {
                override fun run() {
                    progress = if(!showWarnings)LoadingDialog() else null
                    App.jobManager?.addJobInBackground(LikeBottle(discountId.toString(), progress, activity?.supportFragmentManager
                            ?: return))
                }
            }
            handler.post(currentRunnable)
        }
    }

    /**
     * Does the same as the remove button: it opens the delete screen with the id as a string under
     * SUCCESS_DELETE_DISCOUNT.
     */
    override fun swipeLeft() {
            val intent = Intent(activity, DeleteCardActivity::class.java)
            intent.putExtra("discount_id", discountId.toString())

            activity?.startActivityForResult(intent, SUCCESS_DELETE_DISCOUNT)
    }

    override fun swipeInCenter() {
    }
}
