/*
 * Stores a temporary access and refresh token pair in Realm; SerializedName maps the temp_
 * properties to the plain access_token and refresh_token JSON keys.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class TempUserToken(
    @SerializedName("access_token") var temp_access_token: String = "none",
    @SerializedName("refresh_token") var temp_refresh_token :String = "none"

) : RealmObject() {

    override fun toString(): String {
        return "UserToken(access_token='$temp_access_token', refresh_token='$temp_refresh_token')"
    }


}
