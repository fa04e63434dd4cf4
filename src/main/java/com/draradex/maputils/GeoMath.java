package com.draradex.maputils;

/**
 * Spherical earth helpers: distances, bounding boxes and Web Mercator tiles with their quadkeys.
 */
public final class GeoMath {

    /**
     * Mean earth radius in meters.
     */
    public static final double EARTH_RADIUS = 6371008.8;

    /**
     * Latitude limit of the Web Mercator tiles.
     */
    static final double MAX_LATITUDE = 85.05112878;

    /**
     * Great-circle (haversine) distance in meters; one degree of latitude is about 111195 m.
     */
    public static final double distance(final double lat1, final double lng1, final double lat2, final double lng2) {

        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);

        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Box around a circle: (lat1, lng1) is the south-west corner and (lat2, lng2) the north-east
     * one. Latitudes are held within +/-90.
     */
    public static final BoundingBox boundingBox(final double lat, final double lng, final double radius) {

        final double dLat = Math.toDegrees(radius / EARTH_RADIUS);
        // the longitude span widens with latitude; near a pole the box takes every longitude
        final double cosLat = Math.cos(Math.toRadians(lat));
        final double dLng = cosLat > 1e-9 ? Math.min(Math.toDegrees(radius / (EARTH_RADIUS * cosLat)), 180.0) : 180.0;

        return new BoundingBox(Math.max(lat - dLat, -90.0), lng - dLng, Math.min(lat + dLat, 90.0), lng + dLng);
    }

    /**
     * Web Mercator tile holding the point at the given level. x grows eastward and y grows
     * northward (0 is the southernmost row), so a south-west corner never has the larger y.
     * Fills out, or a new index when out is null, and returns it.
     */
    public static final TileIndex tileIndex(final double lat, final double lng, final int level, TileIndex out) {

        if (out == null) {
            out = new TileIndex();
        }

        final int n = 1 << level;
        final double latRad = Math.toRadians(Math.max(Math.min(lat, MAX_LATITUDE), -MAX_LATITUDE));
        final double x = (lng + 180.0) / 360.0 * n;
        final double ySouthward = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;

        out.x = clamp((int) Math.floor(x), n);
        out.y = n - 1 - clamp((int) Math.floor(ySouthward), n);
        out.level = level;

        return out;
    }

    /**
     * Quadkey of a tile from tileIndex: one digit per level, so a tile's key starts with the keys
     * of every tile holding it. x wraps around the antimeridian and y is held within the rows,
     * so neighbours of edge tiles are safe to ask for.
     */
    public static final String quadkey(int x, int y, final int level) {

        final int n = 1 << level;
        x = ((x % n) + n) % n;
        // quadkey digits count rows from the north
        y = n - 1 - clamp(y, n);

        final StringBuilder sb = new StringBuilder(level);

        for (int i = level; i > 0; --i) {

            final int mask = 1 << (i - 1);
            int digit = 0;

            if ((x & mask) != 0) {
                digit += 1;
            }

            if ((y & mask) != 0) {
                digit += 2;
            }

            sb.append((char) ('0' + digit));
        }

        return sb.toString();
    }

    private static int clamp(final int value, final int n) {

        return Math.max(0, Math.min(value, n - 1));
    }
}
