package com.draradex.maputils;

/**
 * Running mean of the positions added; the vector's length falls below 1 as they spread out.
 */
public class Centroid extends GeoPoint {

    int count;

    @Override
    public void add(final double lat, final double lng) {

        final GeoPoint sample = new GeoPoint();
        sample.add(lat, lng);
        ++count;

        // mean += (sample - mean) / count
        x += (sample.x - x) / count;
        y += (sample.y - y) / count;
        z += (sample.z - z) / count;
    }
}
