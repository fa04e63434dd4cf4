/*
 * ExpiredTokenInterceptor sends this with the stored refresh token after a 401 reply.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

open class UpdateAccessTokenBody(
        @SerializedName("refresh_token")
        var refresh_token: String = "")
