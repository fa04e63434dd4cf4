/*
 * Stand-in for the Mapbox Maps SDK's CameraUpdate (com.mapbox.mapboxsdk.camera): turns the current camera into the
 * next one.
 */
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current);
}
