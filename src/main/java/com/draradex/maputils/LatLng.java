/*
 * Immutable latitude/longitude pair in degrees; GeoPoint.toLatLng builds one with latitude within
 * ±90 and longitude within ±180.
 */
package com.draradex.maputils;

import java.io.Serializable;

/**
 * A latitude/longitude pair in degrees.
 */
public final class LatLng implements Serializable {

    public final double latitude, longitude;

    public LatLng(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
