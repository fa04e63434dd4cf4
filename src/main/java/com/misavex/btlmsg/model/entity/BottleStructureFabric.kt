/*
 * Converts a Bottle into a typed BottleStructure through its JSON string, trying variant parsers
 * in order.
 */
package com.misavex.btlmsg.model.entity

import org.json.JSONException
import org.json.JSONObject

class BottleStructureFabric{
    companion object {
        @Throws(JSONException::class)
        fun create(bottle: Bottle?): BottleStructure? {
            return bottle?.let {
                var json = JSONObject(bottle.toString())
                // The first non-null parser wins, so a bottle with coins becomes a CoinBottle only
                // when the DiscountBottle check yields null; the matching parser runs twice.
                when {
                    DiscountBottle.createObjectFromJson(json) != null -> DiscountBottle.createObjectFromJson(json)
                    CoinBottle.createObjectFromJson(json) != null -> CoinBottle.createObjectFromJson(json)
                    WishBottle.createObjectFromJson(json) != null -> WishBottle.createObjectFromJson(json)
                    else -> null
                }
            }
        }
    }
}
