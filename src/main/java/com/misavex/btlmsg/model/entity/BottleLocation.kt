/*
 * Realm-persisted bottle position with an integer status, filled from JSON where longitude arrives
 * as lon.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class BottleLocation(
        @SerializedName("id")
        var id: Long=0,
        @SerializedName("lat")
        var lat: Double=0.0,
        @SerializedName("lon")
        var lng: Double=0.0,
        @SerializedName("status")
        var status: Int=0
) : RealmObject() {

        /**
         * Compares all four fields by value; unlike the default equals, two distinct instances
         * with the same id, coordinates and status count as equal.
         */
        open fun equal(bottleLocation: BottleLocation)=
                id == bottleLocation.id&&
                lat == bottleLocation.lat&&
                lng == bottleLocation.lng&&
                status == bottleLocation.status

        public override fun toString(): String {
                return "BottleLocation(id=$id, lat=$lat, lng=$lng, status=$status)"
        }
}
