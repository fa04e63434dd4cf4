/*
 * Holds an access and refresh token pair that Gson reads from JSON and Realm stores, each
 * defaulting to "none" when absent.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class UserToken(
    @SerializedName("access_token")
    var access_token: String = "none",
    @SerializedName("refresh_token")
    var refresh_token: String = "none") : RealmObject() {

    override fun toString(): String {
        return "UserToken(access_token='$access_token', refresh_token='$refresh_token')"
    }
}
