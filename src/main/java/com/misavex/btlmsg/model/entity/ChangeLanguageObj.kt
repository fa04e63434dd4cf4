package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

/**
 * language_id is a Language id from R.array.language_list, as in UserLoginBody.
 */
open class ChangeLanguageObj(
        @SerializedName("language_id")
        var language_id: Int = 0)
