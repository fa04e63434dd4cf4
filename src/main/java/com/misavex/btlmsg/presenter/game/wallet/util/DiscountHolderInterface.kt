/*
 * Contract for colouring a discount image by its percentage and for validating URL strings.
 */
package com.misavex.btlmsg.presenter.game.wallet.util

import com.makeramen.roundedimageview.RoundedImageView

interface DiscountHolderInterface {
    fun setImgColor(discount: Int?, discountView: RoundedImageView?)

    fun urlIsValid(url: String): Boolean
}
