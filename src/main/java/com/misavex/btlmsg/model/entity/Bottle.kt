/*
 * Parcelable bottle record mapped from JSON by Gson, with every field nullable so absent keys stay
 * null.
 */
package com.misavex.btlmsg.model.entity

import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
open class Bottle(
        @SerializedName("id")
        var id: Long?=null,
        @SerializedName("name")
        var title: String?=null,
        @SerializedName("image")
        var image: String?=null,
        @SerializedName("description")
        var description: String?=null,
        @SerializedName("link")
        var link: String?=null,
        @SerializedName("discount")
        var discount: Int?=null,
        @SerializedName("coins")
        var coins: Int?=null,
        @SerializedName("expire_date")
        var expireDate: String?=null,
        @SerializedName("is_from_sea")
        var isFromSea: Boolean?=null,
        @SerializedName("location")
        var location: BLocation?=null
) : Parcelable {

    /**
     * Serializes with the SerializedName keys, so title is written as name; Gson omits null fields
     * by default, so a bottle with only id 5 and coins 10 prints {"id":5,"coins":10}, which lets
     * the key check in CoinBottle.createObjectFromJson tell the kind apart.
     */
    override fun toString(): String {
        return GsonBuilder().create().toJson(this,Bottle::class.java)
    }
}
