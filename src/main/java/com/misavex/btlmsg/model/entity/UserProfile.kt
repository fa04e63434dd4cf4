/*
 * Stores the account balance from the balance JSON key as a Realm object; it is nullable and
 * starts as null.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class UserProfile(
    @SerializedName("balance") var balance: Int? = null

) : RealmObject() {

    override fun toString(): String {
        return "Profile( balance='$balance')"
    }


}
