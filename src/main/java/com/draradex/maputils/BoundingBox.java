package com.draradex.maputils;

/**
 * Latitude/longitude box: (lat1, lng1) is the south-west corner, (lat2, lng2) the north-east one.
 */
public final class BoundingBox {

    public Double lat1, lng1, lat2, lng2;

    public BoundingBox(final double lat1, final double lng1, final double lat2, final double lng2) {
        this.lat1 = lat1;
        this.lng1 = lng1;
        this.lat2 = lat2;
        this.lng2 = lng2;
    }
}
