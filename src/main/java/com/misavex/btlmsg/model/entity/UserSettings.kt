/*
 * Stores the user's name and phone as a Realm object from matching JSON keys; both default to
 * "none", giving the no-argument constructor Realm needs.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class UserSettings(
    @SerializedName("name") var name: String = "none",
    @SerializedName("phone") var phone: String = "none"
) : RealmObject() {

    override fun toString(): String {
        return "UserSettings(name='$name', phone='$phone')"
    }

}
