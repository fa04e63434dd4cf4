/*
 * Stand-in for the Mapbox Maps SDK's Mapbox (com.mapbox.mapboxsdk, 6.x): the real SDK renders with native libraries
 * that cannot load here. Keeps the application context.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        // one Application per process on a device; a new one (each Robolectric test has its own) gets a new instance
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Mapbox(context.getApplicationContext());
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }
}
