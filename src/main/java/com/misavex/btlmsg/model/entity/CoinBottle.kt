/*
 * Coin-reward bottle variant built from a bottle's JSON by Gson.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class CoinBottle(
        @SerializedName("id")
        var id: Long,
        @SerializedName("coins")
        var coins: Int
) : BottleStructure() {

    companion object {
        fun isValid(bottle: Bottle): Boolean {
            return !(bottle.id == null || bottle.coins == null )
        }

        fun createObjectFromJson(json:JSONObject):CoinBottle?{
            val gson= Gson()
            // Any JSON holding a coins key qualifies, even with other keys present; Gson then
            // fills id and coins, ignoring unknown fields.
            return if (json.has("coins") )
                gson.fromJson(json.toString(),CoinBottle::class.java)
            else null
        }
    }
}
