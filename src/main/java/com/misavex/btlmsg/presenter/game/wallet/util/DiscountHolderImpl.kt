/*
 * Maps an integer discount percentage onto one of six background colours for a rounded image, and
 * checks whether a string is a complete URL. The colours are read once from resources through the
 * application context, when the object is built.
 */
package com.misavex.btlmsg.presenter.game.wallet.util

import android.support.v4.content.ContextCompat
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.makeramen.roundedimageview.RoundedImageView
import java.util.regex.Pattern

class DiscountHolderImpl : DiscountHolderInterface {
    private val color10 = ContextCompat.getColor(App.context, R.color.discount_10)
    private val color20 = ContextCompat.getColor(App.context, R.color.discount_20)
    private val color30 = ContextCompat.getColor(App.context, R.color.discount_30)
    private val color40 = ContextCompat.getColor(App.context, R.color.discount_40)
    private val color50 = ContextCompat.getColor(App.context, R.color.discount_50)
    private val color60 = ContextCompat.getColor(App.context, R.color.discount_60)

    override fun setImgColor(discount: Int?, discountView: RoundedImageView?) {
        if (discount == null || discountView == null) {
            return
        }

        // The bands are ten wide up to 49, then 50..100 share one colour. A discount of 25 gives
        // color30, and values below 0 or above 100 leave the background unchanged.
        when (discount) {
            in 0..9 -> {
                discountView.setBackgroundColor(color10)
            }
            in 10..19 -> {
                discountView.setBackgroundColor(color20)
            }
            in 20..29 -> {
                discountView.setBackgroundColor(color30)
            }
            in 30..39 -> {
                discountView.setBackgroundColor(color40)
            }
            in 40..49 -> {
                discountView.setBackgroundColor(color50)
            }
            in 50..100 -> {
                discountView.setBackgroundColor(color60)
            }
        }
    }

    override fun urlIsValid(url: String) =
        Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]").matcher(url).matches()
}
