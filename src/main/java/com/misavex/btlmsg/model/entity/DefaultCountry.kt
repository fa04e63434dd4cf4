/*
 * Holds a country record that Realm stores and Gson reads from JSON, with its id, name and phone
 * code.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

/**
 * Every parameter defaults to "none", so Kotlin also emits a no-argument constructor, which Realm
 * needs to create instances itself.
 */
open class DefaultCountry(id: String = "none",
                     name: String = "none",
                     phone_code: String = "none"): RealmObject(){
    @SerializedName("id")
    var id: String = id

    @SerializedName("name")
    var name: String = name

    @SerializedName("phone_code")
    var phone_code: String = phone_code

    override fun toString(): String {

        return "DefaultCountry(id='$id', name='$name', phone_code='$phone_code')"
    }

}
