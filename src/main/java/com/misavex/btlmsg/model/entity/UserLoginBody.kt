/*
 * Carries login details as a Realm object that Gson reads and writes by the SerializedName keys
 * and that Java serialization can also handle. The language property is only an alias over
 * languageId, so languageId alone holds the language state.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.Serializable

open class UserLoginBody : RealmObject(), Serializable {

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("country_id")
    var countryId = 0

    /**
     * Has no backing field, so Gson and Realm see only languageId, and reading it never yields
     * null.
     */
    var language: Int?
        get() = languageId
        set(value) {
            // A null is rejected with NullPointerException because languageId is a non-null Int.
            if (value != null) {
                languageId = value
            } else {
                throw NullPointerException()
            }
        }


    @SerializedName("language_id")
    var languageId: Int =0


    @SerializedName("device")
    var device: String? = null

    @SerializedName("os")
    var os: String? = null

    @SerializedName("defrost")
    var defrost: Boolean? = null


    override fun toString(): String {
        return "UserLoginBody{" +
                "phone='" + phone + '\'' +
                ", countryId=" + countryId +
                ", languageId=" + languageId +
                ", device='" + device + '\'' +
                ", os='" + os + '\'' +
                ", defrost=" + defrost +
                '}'
    }


}
