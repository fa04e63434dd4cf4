package com.misavex.btlmsg.presenter.game.map

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.MapboxMap

import timber.log.Timber

/**
 * The map's camera listener; it holds no presenter and only logs where the camera went.
 */
object CameraChangeListener : MapboxMap.OnCameraChangeListener {

    override fun onCameraChange(position: CameraPosition?) {
        Timber.i("camera change %s", position)
    }
}
