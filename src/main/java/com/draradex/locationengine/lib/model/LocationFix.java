package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * A position fix as the engine handles it.
 */
public class LocationFix implements Serializable {

    public static final String GPS = "gps";

    public static final String NETWORK = "network";

    public static final String FUSED = "fused";

    public double latitude, longitude;

    /**
     * Horizontal accuracy radius in meters.
     */
    public double accuracy;

    public double altitude;

    public double bearing, speed, verticalAccuracy;

    /**
     * UTC time of the fix in milliseconds; "newer" always compares this.
     */
    public long time;

    /**
     * Monotonic (elapsed realtime) time of the fix in milliseconds, so a fix delivered twice can
     * be told from a new one.
     */
    public long fixTime;

    /**
     * Milliseconds between the fix and its delivery to the engine.
     */
    public long age;

    public String provider;

    public LocationFix() {
    }

    public LocationFix(final LocationFix that) {
        this.latitude = that.latitude;
        this.longitude = that.longitude;
        this.accuracy = that.accuracy;
        this.altitude = that.altitude;
        this.bearing = that.bearing;
        this.speed = that.speed;
        this.verticalAccuracy = that.verticalAccuracy;
        this.time = that.time;
        this.fixTime = that.fixTime;
        this.age = that.age;
        this.provider = that.provider;
    }

    public final long getTime() {
        return time;
    }

    public final String getProvider() {
        return provider;
    }

    public final boolean isGps() {
        return GPS.equals(provider);
    }

    public final boolean isNetwork() {
        return NETWORK.equals(provider);
    }

    /**
     * True for the providers whose fixes the engine can rate: gps, network and fused.
     */
    public final boolean hasUsableProvider() {
        return isGps() || isNetwork() || FUSED.equals(provider);
    }

    @Override
    public String toString() {
        return "LocationFix{" + provider + "," + latitude + "," + longitude + ",accuracy=" + accuracy + ",time=" + time
                + ",age=" + age + '}';
    }
}
