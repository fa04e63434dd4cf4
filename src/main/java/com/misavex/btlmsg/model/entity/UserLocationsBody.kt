package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

/**
 * One background fix; time is UTC in the form yyyy-MM-dd'T'HH:mm:ss.SS'Z'.
 */
open class UserLocationsBody(
        @SerializedName("lat")
        var lat: Double = 0.0,
        @SerializedName("lon")
        var lon: Double = 0.0,
        @SerializedName("time")
        var time: String = "")
