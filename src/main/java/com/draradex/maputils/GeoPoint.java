package com.draradex.maputils;

import java.io.Serializable;

/**
 * A point on the sphere kept as an earth-centred vector. add() sums the unit vectors of the given
 * positions, so toLatLng() points at their spherical mean, also across the antimeridian.
 */
public class GeoPoint implements Serializable {

    double x, y, z;

    public GeoPoint() {
    }

    public GeoPoint(final GeoPoint that) {
        this.x = that.x;
        this.y = that.y;
        this.z = that.z;
    }

    public void add(final double lat, final double lng) {

        final double latRad = Math.toRadians(lat);
        final double lngRad = Math.toRadians(lng);

        x += Math.cos(latRad) * Math.cos(lngRad);
        y += Math.cos(latRad) * Math.sin(lngRad);
        z += Math.sin(latRad);
    }

    public final LatLng toLatLng() {

        return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
    }
}
