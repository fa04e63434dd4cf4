/*
 * Binds one like row and switches it between a collapsed and an expanded layout, following the
 * adapter's mExpandedPosition. bind loads the image with Picasso into the collapsed view, hides
 * the spinner when loading ends, and fills the description. For the expanded row it also fills the
 * large image and auto-sized text, and asks the presenter to scroll. A tap on the row toggles the
 * adapter's expanded position and redraws the old and new rows, so at most one row is open. The
 * settings and report buttons hand the item id and position to the presenter's feedback menus.
 */
package com.misavex.btlmsg.view.module.game.likes

import android.support.constraint.ConstraintLayout
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.amplitude.api.Amplitude
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.presenter.game.likes.LikePresenter
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class LikeViewHolder(itemView: View?, private val likeAdapter: LikeAdapter, private val presenter: LikePresenter)
    : RecyclerView.ViewHolder(itemView!!) {

    private val likeMainContainer = itemView?.findViewById<ConstraintLayout>(R.id
            .like_main_container)
    private val notExpandedItem = itemView?.findViewById<ConstraintLayout>(R.id
            .like_not_expanded_item)
    private val expandedItem = itemView?.findViewById<ConstraintLayout>(R.id
            .like_expanded_item)

    private val likeImage = itemView?.findViewById<RoundedImageView>(R.id
            .like_img)
    private val likeDescription = itemView?.findViewById<TextTypeface>(R.id
            .like_description)

    private val likeImageExpanded = itemView?.findViewById<RoundedImageView>(R.id
            .like_img_expanded)
    private val likeDescriptionExpanded = itemView?.findViewById<TextTypeface>(R.id
            .like_description_expanded)

    private val settingsBtn = itemView?.findViewById<ImageView>(R.id.like_settings)
    private val settingsBlock = itemView?.findViewById<FrameLayout>(R.id.like_setting_functions)
    private val removeButton = itemView?.findViewById<TextTypeface>(R.id.like_setting_remove)
    private val reportButton = itemView?.findViewById<TextTypeface>(R.id.like_setting_report)
    private val reportButtonExpanded = itemView?.findViewById<ImageView>(R.id.like_setting_report_expanded)


    private var imgProgress = itemView?.findViewById<ProgressBar>(R.id.like_img_progress)

    fun bind(like: WalletObject.Discount, position: Int) {

        val urlImg = like.image
        // Placeholder and error use the same drawable, so a failed load looks like a pending one.
        // fit() waits until likeImage has been measured.
        Picasso.get()
                .load(urlImg)
                .placeholder(R.drawable.ic_white_onboarding_bottle)
                .error(R.drawable.ic_white_onboarding_bottle)
                .fit()
                .into(likeImage, object : Callback {
                    // The spinner is hidden whether the load succeeds or fails.
                    override fun onError(e: Exception?) {
                        imgProgress?.visibility = View.GONE
                    }

                    override fun onSuccess() {
                        imgProgress?.visibility = View.GONE
                    }
                })
        likeDescription?.text = like.description

        // Recomputed on every bind from the adapter, so a recycled holder picks up the correct
        // layout.
        val isExpanded = position == likeAdapter.mExpandedPosition
        if (isExpanded) {
            expandedItem?.visibility = View.VISIBLE
            notExpandedItem?.visibility = View.GONE
            loadInformationToExpanded(like)

            // Only rows from index 2 down are scrolled to: expanding row 3 scrolls, but expanding
            // row 1 does not.
            if (position > 1) {
                presenter.scrollToPosition(position)
            }
        } else {
            expandedItem?.visibility = View.GONE
            notExpandedItem?.visibility = View.VISIBLE
        }

        // Remembers this open row so the next tap anywhere can notify it and collapse it.
        if (isExpanded) {
            likeAdapter.previousExpandedPosition = position
        }

        likeMainContainer?.setOnClickListener {
            Amplitude.getInstance().logEvent("Favorite Open")
            // isExpanded was captured at bind time. With row 2 open, tapping row 5 sets 5 and
            // redraws row 2, which collapses, and row 5, which expands and becomes the previous
            // row. Tapping open row 2 sets -1.
            likeAdapter.mExpandedPosition = if (isExpanded) -1 else position
            likeAdapter.notifyItemChanged(likeAdapter.previousExpandedPosition)
            likeAdapter.notifyItemChanged(position)
        }

        // The collapsed row's settings icon opens the expanded feedback menu, and the expanded
        // row's report icon opens the plain one. Both pass the id as a string plus the row
        // position.
        settingsBtn?.setOnClickListener {
            presenter.showFeedBackExpandedMenu(like.id.toString(), position)
        }

        reportButtonExpanded?.setOnClickListener {
            presenter.showFeedBackMenu(like.id.toString(), position)
        }

    }


    private fun loadInformationToExpanded(like: WalletObject.Discount) {
        val urlImg = like.image

        // No placeholder, error image or progress callback here, unlike the collapsed image.
        Picasso.get()
                .load(urlImg)
                .fit()
                .into(likeImageExpanded)

        // Text scales uniformly from 16 to 32 sp in 2 sp steps to fit its view. The !! throws if
        // the layout lacks this view.
        TextViewCompat
                .setAutoSizeTextTypeUniformWithConfiguration(likeDescriptionExpanded!!,
                        16, 32, 2, TypedValue.COMPLEX_UNIT_SP)

        likeDescriptionExpanded?.text = like.description
    }

}
