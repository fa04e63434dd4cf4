/*
 * Pairs a tag's text and count from JSON with a mutable TAG or CREATETAG kind; value() and count()
 * just return the properties.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

data class TagBody(@SerializedName("count") val count: Int, @SerializedName("value") val value: String , var type: TagType){

    enum class TagType {
        TAG,
        CREATETAG
    }

    fun value(): String {
        return value
    }

    fun count(): Int {
        return count
    }
}
