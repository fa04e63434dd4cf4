/*
 * Expands a tapped wallet discount card into a detail panel that animates up over its list, and
 * collapses it back. startExpandAnimationInWallet inflates the detail layout and binds it through
 * copyValueToCopyView. It then measures where the tapped card sits within its parent and animates
 * the container's Y position and height together while the main image scales in. Tapping the
 * container runs collapseCard, which reverses both and hides the container. The measured
 * startBounds and the running currentAnimator are shared by expand and collapse, so each new
 * animation first cancels the one before it. The bound detail views open the delete screen or a
 * link, show a feedback sheet, or return a route result to the hosting activity.
 */
package com.misavex.btlmsg.view.util.manager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.DiscountEntity
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.model.entity.dLocation
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.presenter.game.wallet.util.DiscountHolderImpl
import com.misavex.btlmsg.presenter.game.wallet.util.DiscountHolderInterface
import com.misavex.btlmsg.view.module.game.wallet.DeleteCardActivity
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

class ExpandCardManager(
        private val activity: AppCompatActivity?
){

    /**
     * Tints the discount image and checks the link before the web button is shown; it is only
     * assigned here.
     */
    private var utilsHelper: DiscountHolderInterface? = DiscountHolderImpl()
    /**
     * Both values are only put into the delete screen's intent. discountLimitMode also picks the
     * request code, and must be non-null by the time the remove button is tapped.
     */
    private var discountId: String? = null
    private var discountLimitMode: Boolean? = null

    /**
     * Set on each expand to the container passed in. The remove button reads it with !!, which
     * holds because that button exists only after an expand has run.
     */
    private var expandContainerView: FrameLayout? = null
    /**
     * The tapped card's bounds, measured from the parent's top. Every expand rewrites it, and both
     * the container's click handler and the remove button collapse back to it.
     */
    private val startBounds = Rect()
    /**
     * These view fields are rebound on every expand, so after several expands they point at the
     * most recently inflated detail view.
     */
    private var mainImg: RoundedImageView? = null
    private var emptyMainImg: RoundedImageView? = null
    var copyView: View? = null
    var copyContentContainer: FrameLayout? = null

    // item views declaration
    private var brandName: TextTypeface? = null
    private var discount: TextTypeface? = null
    private var discountBlock: LinearLayout? = null
    private var discountImg: RoundedImageView? = null
    private var coinBlock: LinearLayout? = null
    private var coin: TextTypeface ?= null
    private var bmcText: TextTypeface? = null
    private var plus: TextTypeface? = null
    private var description: TextTypeface? = null
    private var personalCodeBlock: LinearLayout? = null
    private var personalCode: TextTypeface? = null
    private var btnFeedback: ImageView? = null
    private var message: TextTypeface? = null
    private var date: TextTypeface? = null
    private var btnRemove: ImageView? = null
    private var btnWeb: ImageView? = null
    private var btnWebBlock: LinearLayout? = null
    private var btnLocation: ImageView? = null
    private var btnLocationBlock: LinearLayout? = null

    //  expand/collapseCard card animation variable
    private var currentAnimator: Animator? = null

    /**
     * Only this constructor sets discountLimitMode and discountId. With the primary constructor
     * both stay null, and the remove button's !! on discountLimitMode throws.
     */
    constructor(activity: AppCompatActivity?, discountLimitMode: Boolean?, discountId: String?): this(activity){
        this.discountLimitMode = discountLimitMode
        this.discountId = discountId
    }

    fun startExpandAnimationInWallet(currentExpandView: View,
                                     discountObj: WalletObject.Discount,
                                     expandContainer: FrameLayout?,
                                     parent: FrameLayout,
                                     position: Int) {
        // With a null root the inflated view gets no layout params from its XML root, so addView
        // gives it the container's defaults. A null activity leaves v null, and so every bound
        // view is null too.
        val v = this.activity?.layoutInflater?.inflate(R.layout.item_wallet_expand_discount_activity, null, false)
        copyValueToCopyView(v, discountObj, position)
        this.expandContainerView = expandContainer
        expandContainerView?.addView(v)

        // Cancels any running expand or collapse before this animation takes over the container.
        // A cancelled collapse hides the container, so it is shown only after this.
        currentAnimator?.cancel()
        expandContainerView?.visibility = View.VISIBLE

        val parentContainerGlobalVisibleRect = Rect()
        val globalOffset = Point()

        // startBounds first holds the tapped card's on-screen rectangle, and globalOffset receives
        // the parent's top-left corner in screen coordinates.
        currentExpandView.getGlobalVisibleRect(startBounds)
        parent.getGlobalVisibleRect(parentContainerGlobalVisibleRect, globalOffset)

        // Subtracting the parent's global top puts startBounds.top in the parent's frame, which is
        // the frame View.Y is animated in. The parent rectangle is shifted by the full offset, so
        // its top becomes local.
        startBounds.offset(globalOffset.x, -globalOffset.y)
        parentContainerGlobalVisibleRect.offset(-globalOffset.x, -globalOffset.y)

        // The division is integer division. For a 200px card in a 1000px parent it gives 0, so
        // startScale is 0 and deltaHeight is -100. The bottom moves up 100px, leaving a 100px
        // start height.
        val startScale: Float = (startBounds.height() / parentContainerGlobalVisibleRect.height()).toFloat() * parentContainerGlobalVisibleRect.height()
        val deltaHeight = (startScale - startBounds.height()) / 2
        startBounds.bottom += deltaHeight.toInt()

        // Pivot at the top-left corner; the animation below changes Y and height, not scale.
        expandContainerView?.pivotX =0f
        expandContainerView?.pivotY = 0f
        // The collapsed height is twice the start bounds. The card grows from it, and collapseCard
        // animates back to this same value.
        expandContainerView?.layoutParams?.height = startBounds.height() * 2


        // The height grows to the parent's height minus 64 while Y moves to 32 below the parent's
        // top, leaving 32px above and below. For a 1000px parent the card ends at Y 32 with height
        // 936.
        val animationHeight = ValueAnimator.ofInt(startBounds.height() * 2, parent.height - 64)
        // Each frame writes the height into the layout params and requests layout, because
        // changing the params alone does not re-measure the view.
        animationHeight.addUpdateListener {
            val newValue = it.animatedValue as Int
            expandContainerView?.layoutParams?.height = newValue
            expandContainerView?.requestLayout()
        }
        val set = AnimatorSet()

        // with() makes the Y move and the height change start together, sharing the duration and
        // decelerate interpolator set below.
        set.play(ObjectAnimator
                .ofFloat(expandContainerView, View.Y, startBounds.top.toFloat(), parentContainerGlobalVisibleRect.top.toFloat() + 32))
                .with(animationHeight)
        set.duration = itemAnimationDuration
        set.interpolator = DecelerateInterpolator()
        // Ending and cancelling both clear currentAnimator, so it is non-null only while this set
        // is running.
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                currentAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                currentAnimator = null
            }
        })
        set.start()
        // The main image grows vertically from zero to full height over 150 ms, anchored at its
        // bottom edge, while the 250 ms card animation runs.
        mainImg?.let { scaleView(it, 0.0f, 1.0f, durationScaleExpandMainImg) }
        // Stored after start so that collapseCard or the next expand can cancel it.
        currentAnimator = set

        // Any tap on the container collapses it back to the bounds measured in this call.
        expandContainerView?.setOnClickListener {
            expandContainerView?.let { collapseCard(startBounds, it) }
        }

    }


    /**
     * Starting from measuredHeight rather than the expanded target lets a collapse that interrupts
     * an expand begin from wherever the card stopped. The height ends at twice startBounds'
     * height, matching the expand's starting value.
     */
    private fun collapseCard(startBounds: Rect, expandContainerView: FrameLayout) {
        currentAnimator?.cancel()

        val animationHeight = ValueAnimator.ofInt(expandContainerView.measuredHeight, startBounds.height() *2)
        animationHeight.addUpdateListener {
            val newValue = it.animatedValue as Int
            expandContainerView.layoutParams?.height = newValue
            expandContainerView.requestLayout()
        }
        val set = AnimatorSet()
        set.play(ObjectAnimator
                .ofFloat(expandContainerView, View.Y, startBounds.top.toFloat()))
                .with(animationHeight)
        set.duration = itemAnimationDuration
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                expandContainerView.visibility = View.GONE
                currentAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                expandContainerView.visibility = View.GONE
                currentAnimator = null
            }
        })
        set.start()
        // The image shrinks to zero height in 100 ms, faster than the card, and fillAfter in
        // scaleView keeps it that way once done.
        mainImg?.let { scaleView(it, 1.0f,0.0f ,durationScaleCollapseMainImg) }
        currentAnimator = set

    }



    /**
     * The click handlers capture discountObj and position, so each handler acts on the card it was
     * bound with, not on a later one.
     */
    private fun copyValueToCopyView(v: View?, discountObj: WalletObject.Discount, position: Int) {

        mainImg = v?.findViewById(R.id.item_expand_discount_wallet_activity_main_img)
        emptyMainImg = v?.findViewById(R.id.item_expand_discount_wallet_activity_empty_img)
        btnFeedback = v?.findViewById(R.id.item_expand_discount_wallet_activity_btn_feedback)
        discountBlock = v?.findViewById(R.id.item_expand_discount_wallet_activity_discount_block)
        discount = v?.findViewById(R.id.item_expand_discount_wallet_activity_discount)
        discountImg = v?.findViewById(R.id.item_expand_discount_wallet_activity_discount_img)
        coinBlock = v?.findViewById(R.id.item_expand_discount_wallet_activity_coin_block)
        coin = v?.findViewById(R.id.item_expand_discount_wallet_activity_coin)
        bmcText = v?.findViewById(R.id.item_expand_discount_wallet_activity_bmc)
        plus = v?.findViewById(R.id.item_expand_discount_wallet_activity_plus)
        description = v?.findViewById(R.id.item_expand_discount_wallet_activity_descriptions)
        personalCodeBlock = v?.findViewById(R.id.item_expand_discount_wallet_activity_personal_code_block)
        personalCode = v?.findViewById(R.id.item_expand_discount_wallet_activity_personal_code)
        message = v?.findViewById(R.id.item_expand_discount_wallet_activity_message_text)
        date = v?.findViewById(R.id.item_expand_discount_wallet_activity_expire_date)
        btnRemove = v?.findViewById(R.id.item_expand_discount_wallet_activity_btn_remove)
        btnWeb = v?.findViewById(R.id.item_expand_discount_wallet_activity_btn_web)
        btnWebBlock = v?.findViewById(R.id.item_expand_discount_wallet_activity_web_block)
        btnLocation = v?.findViewById(R.id.item_expand_discount_wallet_activity_btn_location)
        btnLocationBlock = v?.findViewById(R.id.item_expand_discount_wallet_activity_location_block)
        brandName = v?.findViewById(R.id.item_expand_discount_wallet_activity_brand_name)

        // A null or empty image shows the placeholder instead. Otherwise Picasso loads the image
        // resized to fit mainImg's measured bounds.
        discountObj.image.let {
            if (it.isNullOrEmpty()) {
                emptyMainImg?.visibility = View.VISIBLE
            } else {
                Picasso.get().load(it).fit().into(mainImg)
            }
        }
        // The feedback sheet receives the discount id as a string.
        btnFeedback?.setOnClickListener { showFeedBackMenu(discountObj.id.toString()) }

        brandName?.text = discountObj.name
        personalCode?.text = discountObj.code
        description?.text = discountObj.description
        // The block shows only for a positive discount, but the text is set either way: 15 becomes
        // "15%".
        discountBlock?.visibility = if (discountObj.discount > 0) View.VISIBLE else View.GONE
        discount?.text = discountObj.discount.toString() + "%"

        // When a code exists, the block keeps the visibility the layout declares.
        if (discountObj.code.isNullOrEmpty()){
            personalCodeBlock?.visibility = View.GONE
        }

        utilsHelper?.setImgColor(discountObj.discount, discountImg)

        // Without an expiry date the date view keeps its layout text. Otherwise it reads "Expires
        // " followed by the raw string.
        discountObj.expireDate.let {
            if (!it.isNullOrEmpty()){
                date?.text = "Expires $it"
            }
        }
        val url = discountObj.link
        // The web button shows only for a non-empty link the helper accepts. Short-circuiting
        // keeps urlIsValid from being called with a null or empty link.
        btnWebBlock?.visibility = if (!url.isNullOrEmpty() && utilsHelper!!.urlIsValid(url)) View.VISIBLE else View.GONE
        btnLocationBlock?.visibility = if (discountObj.location != null) View.VISIBLE else View.GONE

        // Starts the collapse, then opens the delete screen for a result with the discount id,
        // list position and both constructor values. The request code is 1000 when
        // discountLimitMode is true and 4000 when it is false, so onActivityResult can tell the
        // two apart.
        btnRemove?.setOnClickListener {
            collapseCard(this.startBounds, expandContainerView!!)

            val intentToDeleteActivity = Intent(activity, DeleteCardActivity::class.java)
            intentToDeleteActivity.putExtra("arg_map_discount_id", discountObj.id)
            intentToDeleteActivity.putExtra("position", position)
            intentToDeleteActivity.putExtra("discountlimitmode", discountLimitMode)
            intentToDeleteActivity.putExtra("discount_id", discountId)

            if (discountLimitMode!!){
                activity?.startActivityForResult(intentToDeleteActivity, 1000)
            } else{
                activity?.startActivityForResult(intentToDeleteActivity, 4000)
            }
        }

        // Opens the link in whatever app handles ACTION_VIEW for that URI.
        btnWebBlock?.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            activity?.startActivity(i)
        }
        // Returns the discount and its location to whoever started the hosting activity, then
        // finishes it. The route destination array puts longitude first and latitude second,
        // unlike dLocation, which takes latitude first.
        btnLocationBlock?.setOnClickListener {
            val location = discountObj.location
            if (location != null) {
                val discount = this.createDiscountObject(discountObj)
                val returnIntent = Intent()
                returnIntent.putExtra("discount", discount)
                returnIntent.putExtra("arg_map_location_point_route_destination", doubleArrayOf(location.lon, location.lat))
                returnIntent.putExtra("arg_map_discount_id", discountObj.id)
                activity?.setResult(Activity.RESULT_OK,returnIntent)
                activity?.finish()
            }
        }
    }

    /**
     * A null or non-numeric code gives a null code. Location must be non-null.
     */
    private fun createDiscountObject(bottle: WalletObject.Discount): DiscountEntity {
        // The id becomes a Long and the discount becomes text, e.g. 15 becomes "15". A code such
        // as "0042" becomes 42, losing its leading zeros.
        return DiscountEntity(
                bottle.id.toLong(),
                bottle.code?.toIntOrNull(),
                bottle.image,
                bottle.name,
                bottle.description,
                bottle.link,
                bottle.discount.toString(),
                bottle.expireDate,
                dLocation(bottle.location!!.lat, bottle.location!!.lon)
        )
    }

    /**
     * Passes the id and the FEEDBACK mode as arguments and shows the sheet through the activity's
     * support fragment manager under the tag "bottomSheet".
     */
    private fun showFeedBackMenu(id: String) {
        val bottomSheetDialogFeedBack = BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.FEEDBACK)
        bottomSheetDialogFeedBack.arguments = bundle
        bottomSheetDialogFeedBack.show(activity?.supportFragmentManager, "bottomSheet")
    }

    /**
     * Scales only vertically, keeping the width, with the pivot at the view's bottom-left so the
     * image grows or shrinks toward its bottom edge. As a view animation it changes only how the
     * view is drawn, not its layout bounds.
     */
    private fun scaleView(v: RoundedImageView, startScale: Float, endScale: Float, duration: Long) {
        val anim = ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f ) // Pivot point of Y scaling
        anim.fillAfter = true // Needed to keep the result of the animation
        anim.duration = duration
        v.startAnimation(anim)
    }

    companion object {
        /**
         * Durations are in milliseconds. The card animates over 250; the image scales in over 150
         * on expand and out over 100 on collapse.
         */
        const val itemAnimationDuration = 250L
        const val durationScaleCollapseMainImg = 100L
        const val durationScaleExpandMainImg = 150L
    }
}
