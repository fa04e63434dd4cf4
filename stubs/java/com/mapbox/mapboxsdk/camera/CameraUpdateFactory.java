/*
 * Stand-in for the Mapbox Maps SDK's CameraUpdateFactory (com.mapbox.mapboxsdk.camera).
 */
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition(current.target, zoom, current.bearing);
            }
        };
    }

    /** Fields left unset in the given position (null target, negative zoom or bearing) keep their current values. */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition(
                        position.target != null ? position.target : current.target,
                        position.zoom >= 0 ? position.zoom : current.zoom,
                        position.bearing >= 0 ? position.bearing : current.bearing);
            }
        };
    }
}
