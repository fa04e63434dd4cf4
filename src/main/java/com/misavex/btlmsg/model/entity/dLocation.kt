/*
 * Parcelable coordinate pair whose latitude and longitude both default to 0.0.
 */
package com.misavex.btlmsg.model.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
 data class dLocation(var lat:Double = 0.0,
                      var lng:Double = 0.0)
                        :Parcelable {

}
