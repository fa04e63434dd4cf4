/*
 * Stores the coin count as a Realm object, read from the JSON key coins into coin and defaulting
 * to 0.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class UserBCM(
    @SerializedName("coins") var coin: Int = 0
) : RealmObject() {

    override fun toString(): String {
        return "UserBCM(coins=$coin)"
    }

}
