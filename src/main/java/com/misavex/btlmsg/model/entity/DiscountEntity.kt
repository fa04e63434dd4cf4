/*
 * Holds one discount in nullable fields, passed between Android components as a Parcelable that
 * Parcelize generates.
 */
package com.misavex.btlmsg.model.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DiscountEntity(
    var id: Long?,
    var code: Int?,
    var img: String?,
    var name: String?,
    var description: String?,
    var link: String?,
    var discount: String?,
    var expireDate: String?,
    var location: dLocation?
    ): Parcelable
