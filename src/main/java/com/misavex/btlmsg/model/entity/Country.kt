/*
 * Realm-stored country with a phone code, read from JSON; every field defaults to none, giving
 * Realm the no-argument constructor it requires.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class Country(
        @SerializedName("id")
        var id: String="none",
        @SerializedName("name")
        var name: String="none",
        @SerializedName("phone_code")
        var phone_code: String="none"
):RealmObject() {

        public override fun toString(): String {
                return "Country(id='$id', name='$name', phone_code='$phone_code')"
        }


}
