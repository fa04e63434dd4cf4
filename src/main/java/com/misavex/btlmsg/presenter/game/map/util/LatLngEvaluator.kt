/*
 * Linearly interpolates LatLng positions for Android property animators, and every call returns
 * the same shared LatLng object.
 */
package com.misavex.btlmsg.presenter.game.map.util

import android.animation.TypeEvaluator

import com.mapbox.mapboxsdk.geometry.LatLng

object LatLngEvaluator : TypeEvaluator<LatLng> {
    private val latLng: LatLng = LatLng()

    override fun evaluate(fraction: Float, startValue: LatLng?, endValue: LatLng?): LatLng {
        if (startValue != null && endValue != null) {
            // At fraction 0.25 from latitude 10 to 20 this gives 12.5; if either input is null,
            // the previous result is returned unchanged.
            latLng.latitude = (startValue.latitude) +
                    ((endValue.latitude - startValue.latitude) * fraction)
            latLng.longitude = (startValue.longitude) +
                    ((endValue.longitude - startValue.longitude) * fraction)
        }
        return latLng
    }
}
