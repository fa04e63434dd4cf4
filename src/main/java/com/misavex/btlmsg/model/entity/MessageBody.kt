/*
 * Holds a message with text, an image URL and optional coordinates, read from the JSON keys in
 * SerializedName and passed between Android components as a Parcelable.
 */
package com.misavex.btlmsg.model.entity

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes the constructor properties, including the nested Location, so Location must
 * itself be Parcelable.
 */
@Parcelize
open class MessageBody (@SerializedName("id")
                        val id: Long?,
                        @SerializedName("description")
                        var description: String,
                        @SerializedName("image_url")
                        var imageUrl: String,
                        @SerializedName("location")
                        var location: MessageBody.Location?): Parcelable {
    /**
     * Latitude and longitude as doubles, read from the lat and lon keys.
     */
    @Parcelize
    data class Location(@SerializedName("lat")
                        val lat: Double,
                        @SerializedName("lon")
                        val lon: Double): Parcelable
}
