package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

/**
 * url is where the server serves the uploaded image.
 */
open class ImageUrlBody(
        @SerializedName("url")
        var url: String? = null)
