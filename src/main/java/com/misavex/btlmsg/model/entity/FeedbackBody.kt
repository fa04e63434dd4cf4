/*
 * Gson request body with a single "feedback" text field, null until set.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

open class FeedbackBody(
        @SerializedName("feedback")
        var feedback: String? = null)
