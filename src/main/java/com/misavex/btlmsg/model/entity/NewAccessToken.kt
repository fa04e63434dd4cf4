/*
 * Stores a single access token as a Realm object filled from the access_token key; the default
 * value gives Realm the no-argument constructor it needs.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class NewAccessToken(
    @SerializedName("access_token") var access_token: String = "none"

) : RealmObject() {

    override fun toString(): String {
        return "UserToken(access_token='$access_token')"
    }


}
