package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

/**
 * name holds the PayPal e-mail address.
 */
open class PayPalEmailBody(
        @SerializedName("email")
        var name: String = "")
