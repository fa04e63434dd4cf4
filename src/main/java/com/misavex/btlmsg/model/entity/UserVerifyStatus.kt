/*
 * Holds one verification state string, read from the JSON "state" key and stored by Realm,
 * defaulting to "none".
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class UserVerifyStatus(
    @SerializedName("state")
    var state: String = "none") : RealmObject() {
    override fun toString(): String {
        return "Language(state='$state')"
    }
}
