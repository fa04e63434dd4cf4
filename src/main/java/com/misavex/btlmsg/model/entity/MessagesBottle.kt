/*
 * Holds one bottle record parsed by Gson, each property bound to its JSON key through
 * SerializedName; the data-class equality, hashCode and copy cover all nine properties.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

data class MessagesBottle(
    @SerializedName("id") val id: Int,
    @SerializedName("opened") val opened: Int,
    @SerializedName("liked") val liked: Int,
    @SerializedName("saved") val saved: Int,
    @SerializedName("status") val status: Int,
    @SerializedName("title") val title: String,
    @SerializedName("image_url") val image_url: String,
    @SerializedName("is_from_sea") val isFromSea: Boolean?,
    @SerializedName("posted_date") val posted_date: String
){

    /**
     * Prints Kotlin property names, so the flag appears as isFromSea rather than its JSON key
     * is_from_sea.
     */
    override fun toString(): String {
        return "MessagesBottle(id=$id, opened=$opened, liked=$liked, saved=$saved, status=$status, title=$title, image_url=$image_url, isFromSea=$isFromSea, posted_date=$posted_date)"
    }
}
