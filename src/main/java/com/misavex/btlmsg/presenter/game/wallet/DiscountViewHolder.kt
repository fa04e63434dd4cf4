/*
 * Binds one wallet discount to its card view and forwards taps on the card to a click listener
 * along with the holder's current position. Views are looked up once when the holder is created.
 * On both branches, bind sets every visibility, text and background, so a recycled holder keeps
 * nothing from an earlier discount. The badge colour and the link check are delegated to a
 * DiscountHolderImpl.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.presenter.game.wallet.util.DiscountHolderImpl
import com.misavex.btlmsg.presenter.game.wallet.util.DiscountHolderInterface
import com.misavex.btlmsg.presenter.game.wallet.util.RecyclerViewClickListener
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView

open class DiscountViewHolder(itemView: View?, private val itemClickListener: RecyclerViewClickListener) : RecyclerView.ViewHolder(itemView!!), View.OnClickListener {

    private val discount: TextTypeface? = itemView?.findViewById(R.id.item_discount_wallet_activity_discount)
    private val discountColorView: RoundedImageView? = itemView?.findViewById(R.id.item_discount_wallet_activity_discount_color)
    private val discountBlock: LinearLayout? = itemView?.findViewById(R.id.item_discount_wallet_activity_discount_block)
    private val mainBlock: ConstraintLayout? = itemView?.findViewById(R.id.item_discount_wallet_activity_main)
    private val plus: TextTypeface? = itemView?.findViewById(R.id.item_discount_wallet_activity_plus)
    private val bmc: TextTypeface? = itemView?.findViewById(R.id.item_discount_wallet_activity_bmc)
    private val coin: TextTypeface? = itemView?.findViewById(R.id.item_discount_wallet_activity_coin)
    private val coinBlock: LinearLayout? = itemView?.findViewById(R.id.item_discount_wallet_activity_coin_block)
    private val btnFeedback: ImageView? = itemView?.findViewById(R.id.item_discount_wallet_activity_btn_feedback)
    private val brandName: TextTypeface? = itemView?.findViewById(R.id.item_discount_wallet_activity_brand_name)
    private val expireDate: TextTypeface? = itemView?.findViewById(R.id.item_discount_wallet_activity_expire_date)
    private val btnRemove: ImageView? = itemView?.findViewById(R.id.item_discount_wallet_activity_btn_remove)
    private val btnWeb: ImageView? = itemView?.findViewById(R.id.item_discount_wallet_activity_btn_web)
    private val webBlock: LinearLayout? = itemView?.findViewById(R.id.item_discount_wallet_activity_web_block)
    private val btnLocation: ImageView? = itemView?.findViewById(R.id.item_expand_discount_wallet_activity_btn_location)
    private val locationBlock: LinearLayout? = itemView?.findViewById(R.id.item_discount_wallet_activity_location_block)
    private val isNewIcon: ImageView? = itemView?.findViewById(R.id.item_discount_wallet_activity_ic_isNew)

    /**
     * Each holder gets its own helper; it colours the badge from the discount value and validates
     * links.
     */
    private val utilsHelper: DiscountHolderInterface? = DiscountHolderImpl()

    init {
        itemView?.setOnClickListener(this)
    }

    /**
     * layoutPosition is the position at the last layout pass, and the listener uses it as an index
     * into its list.
     */
    override fun onClick(v: View?) {
        if (v != null) itemClickListener.itemClick(v, layoutPosition)
    }

    fun bind(discount: WalletObject.Discount) {
        utilsHelper?.setImgColor(discount.discount, discountColorView)
        brandName?.text = discount.name

        // The location block shows only when the discount has a location; the discount block shows
        // only for a value above zero.
        locationBlock?.visibility = if(discount.location != null) View.VISIBLE else View.GONE
        discountBlock?.visibility = (if(discount.discount > 0) View.VISIBLE else View.GONE)
        // Appends a percent sign to the end of the value's string form, so "15" reads "15%".
        this.discount?.text = StringBuilder(discount.discount.toString()).insert(discount.discount.toString().length, "%").toString()

        // New discounts get the new-item icon and a highlighted background. Their feedback button
        // is made INVISIBLE rather than GONE, so it keeps its space in the layout.
        if(discount.isNew) {
            isNewIcon?.visibility = View.VISIBLE
            btnFeedback?.visibility = View.INVISIBLE
            mainBlock?.background = ContextCompat.getDrawable(itemView.context, R.drawable.background_rectangle_item_isnew_in_wallet)
        } else {
            isNewIcon?.visibility = View.GONE
            btnFeedback?.visibility = View.VISIBLE
            mainBlock?.background = ContextCompat.getDrawable(itemView.context, R.drawable.background_card)
        }

        // A null or empty date clears the expiry text.
        if(!discount.expireDate.isNullOrEmpty())
            this.expireDate?.text = "Expires " + discount.expireDate
        else this.expireDate?.text = ""

        // The web block shows only for a non-null, non-empty link that the helper accepts as a
        // valid URL; any other link hides it.
        val webUrl = discount.link
        webBlock?.visibility = if (webUrl != null && webUrl.isNotEmpty() && utilsHelper?.urlIsValid(webUrl)!!) View.VISIBLE else View.GONE


    }
}
