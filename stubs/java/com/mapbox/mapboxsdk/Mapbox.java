/*
 * Stand-in for the Mapbox Maps SDK's Mapbox (com.mapbox.mapboxsdk, 6.x): the real SDK renders with native libraries
 * that cannot load here. Keeps the application context and the access token.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        // one Application per process on a device; a new one (each Robolectric test has its own) gets a new instance
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }
}
