/*
 * Runs the screen for one opened bottle. It reads the bottle and its id from the activity's
 * intent, then fills in the image, description and origin icon, and plays a two-stage coin
 * animation that can reveal a one-time tutorial. Swipes from the base presenter map right to like,
 * left to delete and down to favorite. Each swipe logs an analytics event and stores a runnable
 * that queues a background job; the runnable is posted only when online, otherwise the no-internet
 * view shows. The onMessage handlers read each job's response, dismiss the loading dialog, and
 * either finish the activity or show the whoops view.
 */
package com.misavex.btlmsg.presenter.game.bottles

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.entity.Bottle
import com.misavex.btlmsg.model.entity.FeedbackBody
import com.misavex.btlmsg.model.events.BottleSaveEvent
import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.model.jobs.AddToFavBottle
import com.misavex.btlmsg.model.jobs.BottleDelete
import com.misavex.btlmsg.model.jobs.LikeBottle
import com.misavex.btlmsg.model.jobs.SentFeedback
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.game.map.MapPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.view.module.game.bottles.SwipeView
import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Most view parameters are only copied into fields in init. The activity, coin-animation views and
 * tutorial views are constructor properties because the animation listeners still use them after
 * construction.
 */
class MisaVexPresenter(image: RoundedImageView, description: AppCompatTextView,
                             saveImageBlock: FrameLayout, removeImageBlock: FrameLayout,
                             favImageBlock: FrameLayout, favImage: ImageView,
                             likeImage: ImageView, removeImage: ImageView,
                             feedBackBtn: ImageView, progressBar: ProgressBar,
                             locationImg: ImageView,
                             private var activity: SwipeView, private var blockFiveCoinsAnim: FrameLayout,
                             private var textFiveCoinsAnim: TextTypeface,
                             private var imgFiveCoinsAnim: ImageView,
                             private var bottleTutorial: View,
                             private var closeTutorialBtn: TextTypeface,
                             whoopsViewBlock: FrameLayout
) : SwipePresenter(activity, whoopsViewBlock) {

    /**
     * An upward swipe starts no job and logs nothing.
     */
    override fun swipeUp() {
    }

    /**
     * Overlay blocks whose alpha follows the drag distance in moveRight, moveLeft and moveDown;
     * swipeInCenter sets them all back to 0.
     */
    private val saveImageBlock: FrameLayout
    private val removeImageBlock: FrameLayout
    private val favImageBlock: FrameLayout
    /**
     * Icons inside the overlay blocks, scaled between 0.7 and 1.0 while dragging.
     */
    private val favImage: ImageView
    private val likeImage: ImageView
    private val removeImage: ImageView
    private val progressBar: ProgressBar
    /**
     * Created inside each posted runnable only when no warning view is showing, and null
     * otherwise, so every dismiss goes through a safe call.
     */
    private var progress: LoadingDialog? = null
    /**
     * Holds -1 when the intent lacks the extra, and stays null when there is no intent. Its
     * toString form, "null" in that case, is the id sent by the like, delete and favorite jobs.
     */
    private var discountId: Long? = null
    /**
     * Supplies the image, description, feedback id and origin flag for the rest of the presenter.
     */
    private var discountObj: Bottle? = null
    /**
     * Copied from the bottle in initLocationImage; each swipe handler uses it to pick "sea" or
     * "location" for analytics.
     */
    private var isFromSea = false;

    /**
     * getDiscountId must run before initImage, initDescription and initLocationImage, because all
     * three read discountObj. The feedback button reads it only when clicked.
     */
    init {
        this.saveImageBlock = saveImageBlock
        this.removeImageBlock = removeImageBlock
        this.favImageBlock = favImageBlock
        this.favImage = favImage
        this.likeImage = likeImage
        this.removeImage = removeImage
        this.progressBar = progressBar
        startPlusFiveAnimation()
        getDiscountId()
        initImage(image)
        initDescription(description)
        this.initFeedbackBtn(feedBackBtn)
        initLocationImage(locationImg)
    }

    /**
     * Registers the activity, not this presenter, as the subscriber; onStop must unregister the
     * same object.
     */
    fun onStart() {
        EventBus.getDefault().register(activity)
    }

    /**
     * First stage: after 100 ms the block grows to full size and opacity over 400 ms. When it
     * ends, the text and icon become visible and endAnimation is chained.
     */
    private fun startPlusFiveAnimation() {
        blockFiveCoinsAnim.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setStartDelay(100L).setDuration(400L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationStart(animation)
                        textFiveCoinsAnim.alpha = 1.0f
                        imgFiveCoinsAnim.alpha = 1.0f
                        endAnimation()
                    }
                })
    }

    /**
     * Second stage: after 500 ms the block fades out and grows to 1.3× over 300 ms, with the text
     * and icon hidden as it starts.
     */
    private fun endAnimation() {
        blockFiveCoinsAnim.animate().alpha(0f).scaleX(1.3f).scaleY(1.3f).setStartDelay(500L).setDuration(300L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {
                        super.onAnimationStart(animation)
                        textFiveCoinsAnim.alpha = 0f
                        imgFiveCoinsAnim.alpha = 0f
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationStart(animation)

                        // Leaves the block at half scale and fully transparent, the state
                        // startPlusFiveAnimation grows it from.
                        blockFiveCoinsAnim.scaleX = 0.5f
                        blockFiveCoinsAnim.scaleY = 0.5f
                        blockFiveCoinsAnim.alpha = 0f
                        // The tutorial is shown only for the very first opened bottle
                        if (LocalData.isFirstBottle) {
                            // Cleared before the tutorial is shown, so later bottles skip it even
                            // if this one is never dismissed.
                            LocalData.isFirstBottle = false;
                            bottleTutorial.visibility = View.VISIBLE
                            // Tapping either the tutorial area or its close button hides it.
                            bottleTutorial.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    bottleTutorial.visibility = View.GONE
                                }
                            })
                            closeTutorialBtn.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    bottleTutorial.visibility = View.GONE
                                }
                            })

                        }
                    }
                })
    }


    /**
     * getLongExtra falls back to -1 when the extra is missing. With a null intent both fields stay
     * null.
     */
    private fun getDiscountId() {
        discountId = activity.intent?.getLongExtra(MapPresenter.ARG_DISCOUNT_ID, -1)
        discountObj = activity.intent?.getParcelableExtra("discount")
    }


    /**
     * When the bottle is null, the icon is not loaded and isFromSea keeps false. "Open Bottle" is
     * then still logged, with empty properties.
     */
    private fun initLocationImage(locationImg: ImageView) {
        var jsonObject = JSONObject();
        discountObj?.isFromSea?.let {
            isFromSea = it
            if (it) {
                Picasso.get().load(R.drawable.ic_message_from_sea).into(locationImg);
                jsonObject.put("location_status", "sea")
            } else {
                Picasso.get().load(R.drawable.ic_message_from_loc).into(locationImg);
                jsonObject.put("location_status", "location")
            }
        }
        Amplitude.getInstance().logEvent("Open Bottle", jsonObject)

    }

    /**
     * The progress bar is hidden whether the Picasso load succeeds or fails. An empty image string
     * starts no load and leaves the bar as it is.
     */
    private fun initImage(image: RoundedImageView) {
        if (discountObj?.image!!.isNotEmpty()) {
            Picasso.get().load(discountObj?.image).placeholder(R.drawable.ic_white_onboarding_bottle).fit().into(image, object : Callback {
                override fun onSuccess() {
                    progressBar.visibility = View.GONE
                }

                override fun onError(e: Exception?) {
                    progressBar.visibility = View.GONE
                }
            })
        }
    }

    /**
     * The bottle id is read when the button is clicked; a null bottle produces the string "null".
     */
    private fun initFeedbackBtn(feedBackBtn: ImageView) {
        feedBackBtn.setOnClickListener {
            Amplitude.getInstance().logEvent("Report");
            showFeedBackMenu(discountObj?.id.toString())
        }
    }

    /**
     * The sheet gets the bottle id and FEEDBACK mode through its arguments bundle and is shown
     * under the tag "bottomSheet".
     */
    private fun showFeedBackMenu(id: String) {
        val bottomSheetDialogFragment = BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.FEEDBACK)
        bottomSheetDialogFragment.arguments = bundle
        bottomSheetDialogFragment.show(activity.supportFragmentManager, "bottomSheet")
    }

    private fun initDescription(description: AppCompatTextView) {
        // Text autosizes from 16 to 32 in steps of 2.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                description,
                16,
                32,
                2,
                TypedValue.COMPLEX_UNIT_SP
        )
        // A null description sets the text to null.
        description.text = discountObj?.description
    }

    /**
     * A null response shows the whoops view. A 2xx or 3xx status finishes the activity, 4xx or 5xx
     * shows the whoops view, and any other code only dismisses the dialog at the top.
     */
    internal fun onMessageSaveDiscount(event: BottleSaveEvent) {

        progress?.dismiss()
        if (event.response == null) {
            showWhoopsView()
        } else {
            val response = event.response
            if (response?.code() in 200..399) {
                hideWarningView()
                progress?.dismiss()
                activity.finish()
            } else if (response?.code() in 400..499) {
                showWhoopsView()
            } else if (response?.code() in 500..599) {
                progress?.dismiss()
                showWhoopsView()
            }
        }
    }

    /**
     * The body's feedback text is set to the empty string. The runnable is stored before the
     * connectivity check, so it is kept even when offline; only posting it is skipped.
     */
    fun sentFeedBack(action: BottomSheetDialogFeedBack.Action, id: String) {
        val feedBackBody = FeedbackBody()
        feedBackBody.feedback = ""
        setCurrentRunnable(Runnable {
            // The job receives the dialog, or null, along with the fragment manager.
            progress = if (!getShowWarnings()) LoadingDialog() else null
            val sendFeedback = SentFeedback(id, feedBackBody, progress, activity.supportFragmentManager)
            App.jobManager?.addJobInBackground(sendFeedback)
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }

    /**
     * Matched in onActivityResult when the success screen returns.
     */
    private val SEND_FEEDBACK_REQUEST_CODE = 3000

    /**
     * A null response only dismisses the dialog, with no warning view.
     */
    fun onMessageEventGetFeedBack(event: SentFeedbackEvent) {
        if (event.response == null) {
            progress?.dismiss()
        } else {
            val response = event.response
            // A 2xx or 3xx status opens the success screen; 4xx and 5xx show the whoops view. A
            // response outside those ranges only dismisses the dialog.
            if (response?.code() in 200..399) {
                hideWarningView()
                Amplitude.getInstance().logEvent("Report Was Sent")
                val intent = Intent(activity, SuccessFeedbackActivity::class.java)
                activity.startActivityForResult(intent, SEND_FEEDBACK_REQUEST_CODE)
            } else if (response?.code() in 400..599) {
                showWhoopsView()
            }
            progress?.dismiss()
        }
    }

    /**
     * A right swipe likes the bottle. The Total_Bottle_Liked user property is incremented by 1
     * before the connectivity check, so it counts even when offline.
     */
    override fun swipeRight() {
        this.swipeInCenter()
        // The key starts as "location"; put with the same key replaces it with "sea" for bottles
        // from the sea.
        var jsonObject = JSONObject();
        jsonObject.put("location_status", "location")
        if (isFromSea) {
            jsonObject.put("location_status", "sea")
        }
        Amplitude.getInstance().logEvent("Like Bottle", jsonObject)
        var identify = Identify().add("Total_Bottle_Liked", 1);
        Amplitude.getInstance().identify(identify);
        setCurrentRunnable(Runnable {
            progress = if (!getShowWarnings()) LoadingDialog() else null
            val job = LikeBottle(discountId.toString(), progress, activity.supportFragmentManager)
            App.jobManager?.addJobInBackground(job)
        })

        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }

    /**
     * Any result code from the success screen runs swipeLeft, which deletes the reported bottle
     * through BottleDelete.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == SEND_FEEDBACK_REQUEST_CODE) {
            swipeLeft()
        }
    }

    /**
     * A left swipe skips the bottle by queuing BottleDelete; its result arrives in
     * onMessageEventDeleteCard.
     */
    override fun swipeLeft() {
        this.swipeInCenter()
        var jsonObject = JSONObject();
        jsonObject.put("location_status", "location")
        if (isFromSea) {
            jsonObject.put("location_status", "sea")
        }
        Amplitude.getInstance().logEvent("Skip Bottle", jsonObject)
        setCurrentRunnable(Runnable {
            progress = if (!getShowWarnings()) LoadingDialog() else null
            val job = BottleDelete(discountId.toString(), progress, activity.supportFragmentManager)
            App.jobManager?.addJobInBackground(job)
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }


    /**
     * Unlike the save handler, only a 2xx status counts as success here. It sets RESULT_OK before
     * finishing, so the caller can tell the bottle was removed.
     */
    fun onMessageEventDeleteCard(event: DeleteCardEvent) {
        if (event?.responseDeleteCardEvent == null) {
            progress?.dismiss()
            showWhoopsView()

        } else {
            val response = event?.responseDeleteCardEvent
            if (response?.code() in 200..299) {
                hideWarningView()
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            } else if (response?.code() in 400..599) {
                progress?.dismiss()
                showWhoopsView()
            }
        }
    }

    /**
     * Always false for this presenter.
     */
    override val isForbid: Boolean
        get() = false

    /**
     * A down swipe favorites the bottle. Total_Bottle_Saved is incremented only in the online
     * branch, just before the job is posted.
     */
    override fun swipeDown() {
        this.swipeInCenter()
        var jsonObject = JSONObject();
        jsonObject.put("location_status", "location")
        if (isFromSea) {
            jsonObject.put("location_status", "sea")
        }
        Amplitude.getInstance().logEvent("Favorite Bottle", jsonObject)
        setCurrentRunnable(Runnable {
            progress = if (!getShowWarnings()) LoadingDialog() else null
            val job = AddToFavBottle(discountId.toString(), progress, activity.supportFragmentManager)
            App.jobManager?.addJobInBackground(job)
        })
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            var identify = Identify().add("Total_Bottle_Saved", 1);
            Amplitude.getInstance().identify(identify);
            getHandler().post(getCurrentRunnable())
        }
    }

    /**
     * Restores the idle state: all three overlays hidden and all icons at the 0.7 rest scale.
     */
    override fun swipeInCenter() {
        saveImageBlock.alpha = 0f
        removeImageBlock.alpha = 0f
        favImageBlock.alpha = 0f
        likeImage.scaleX = 0.7f
        likeImage.scaleY = 0.7f
        removeImage.scaleX = 0.7f
        removeImage.scaleY = 0.7f
        favImage.scaleX = 0.7f
        favImage.scaleY = 0.7f
    }

    override fun onDestroy() {
    }

    /**
     * Alpha is 2/1000 of the translation. For example, 300 px gives alpha 0.6 and a raw scale of
     * 0.6, raised to the 0.7 floor. At 600 px the alpha is 1.2 and the scale is capped at 1.0.
     */
    override fun moveRight(newTranslationX: Float) {
        removeImageBlock.alpha = 0f
        favImageBlock.alpha = 0f
        var k: Float
        saveImageBlock.alpha = newTranslationX * 2 / 1000
        if (newTranslationX * 2 / 1000 > 1) k = 1.0f else k = newTranslationX * 2 / 1000
        if (k < 0.7) k = 0.7f
        likeImage.scaleX = k
        likeImage.scaleY = k
    }

    /**
     * The same as moveRight with the sign flipped for leftward drags: -400 px gives alpha 0.8 and
     * scale 0.8.
     */
    override fun moveLeft(newTranslationX: Float) {
        saveImageBlock.alpha = 0f
        favImageBlock.alpha = 0f
        var k: Float
        removeImageBlock.alpha = newTranslationX * -2 / 1000
        if (newTranslationX * -2 / 1000 > 1) k = 1.0f else k = newTranslationX * -2 / 1000
        if (k < 0.7) k = 0.7f
        removeImage.scaleX = k
        removeImage.scaleY = k
    }

    /**
     * Unlike the horizontal moves, this leaves the save and remove overlays unchanged: 250 px down
     * gives alpha 0.5, and the scale is held at 0.7.
     */
    override fun moveDown(newTranslationY: Float) {
        var k: Float
        favImageBlock.alpha = newTranslationY * 2 / 1000
        if (newTranslationY * 2 / 1000 > 1) k = 1.0f else k = newTranslationY * 2 / 1000
        if (k < 0.7) k = 0.7f
        favImage.scaleX = k
        favImage.scaleY = k
    }

    /**
     * Pairs with onStart, unregistering the same activity from the default EventBus.
     */
    fun onStop() {
        EventBus.getDefault().unregister(activity)
    }
}
