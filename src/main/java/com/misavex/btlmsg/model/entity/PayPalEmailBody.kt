/*
 * Gson request body with one "email" field, an empty string until set.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

open class PayPalEmailBody(
        @SerializedName("email")
        var email: String = "")
