/*
 * Models a discount item read from JSON with Gson, plus two static helpers. createObjectFromJson
 * looks at the keys present to decide whether to parse at all. isValid checks an already built
 * Bottle for the fields it needs.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class DiscountBottle(@SerializedName("id")
                     var id: Long,
                     @SerializedName("name")
                     var title: String?,
                     @SerializedName("image")
                     var image: String?,
                     @SerializedName("description")
                     var description: String?,
                     @SerializedName("link")
                     var link: String?,
                     @SerializedName("discount")
                     var discount: Int?,
                     @SerializedName("expire_date")
                     var expireDate: String?,
                     @SerializedName("location")
                     var location: BLocation?) : BottleStructure(){
    companion object {
        /**
         * True only when id is set and at least one of title or discount is set; for example, id 5
         * with both null gives false.
         */
        fun isValid(bottle: Bottle): Boolean {
            return (bottle.id != null) &&
                        (bottle.title != null || bottle.discount != null )
        }

        /**
         * Returns null unless the object has at least one of the keys name, discount or image;
         * {"link":"x"} alone yields null. The "name" key fills title through SerializedName.
         */
        fun createObjectFromJson(json: JSONObject): DiscountBottle? {
            val gson = Gson()
            val bottle: DiscountBottle?
            val condition =
                json.has("name") || json.has("discount") || json.has("image")

            if (condition) {
                // A value of the wrong type for a field makes Gson throw here rather than return
                // null.
                bottle = gson.fromJson(json.toString(), DiscountBottle::class.java)
            } else {
                bottle = null
            }
            return bottle
        }

    }
}
