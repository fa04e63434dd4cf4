package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

/**
 * deviceId is the push token; it stays out of the JSON when null.
 */
open class TokenBody(
        @SerializedName("device_id")
        var deviceId: String? = null,
        @SerializedName("device_type")
        var device_type: String = "android")
