/*
 * Parcelable latitude and longitude pair read from JSON, where the longitude arrives under the key
 * lon but is held as lng.
 */
package com.misavex.btlmsg.model.entity

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
open class BLocation(
        @SerializedName("lat")
        var lat: Double=0.0,
        @SerializedName("lon")
        var lng: Double=0.0
) : Parcelable {
    override fun toString(): String {
        return "BLocation(lat=$lat, lng=$lng)"
    }
}
