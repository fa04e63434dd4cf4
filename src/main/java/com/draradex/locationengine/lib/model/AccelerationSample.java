package com.draradex.locationengine.lib.model;

/**
 * Acceleration per axis in m/s^2 at a wall clock time in milliseconds.
 */
public final class AccelerationSample {

    public final long time;

    public final double x, y, z;

    public AccelerationSample(final long time, final double x, final double y, final double z) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
