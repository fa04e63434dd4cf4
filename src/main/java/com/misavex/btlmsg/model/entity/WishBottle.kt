/*
 * Models a wish bottle by id and description, built from JSON only when a description key exists.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import org.json.JSONObject

class WishBottle(@SerializedName("id") var id: Long, @SerializedName("description") val description: String) : BottleStructure() {
    companion object {
        fun isValid(bottle: Bottle) : Boolean {
            // A bottle is valid only with a non-null id and a description that is neither null nor
            // empty.
            return bottle.id != null && !bottle.description.isNullOrEmpty()
        }

        fun createObjectFromJson(json: JSONObject) : WishBottle? {
            return if (json.has("description"))
                Gson().fromJson(json.toString(), WishBottle::class.java)
            else( null )
        }
    }
}
