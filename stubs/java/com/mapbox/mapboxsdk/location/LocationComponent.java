/*
 * Stand-in for the Mapbox Maps SDK's LocationComponent (com.mapbox.mapboxsdk.location): follows a LocationEngine
 * (mapbox-android-core) and has the map draw the last fix with the options' foreground drawable while enabled.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;

public class LocationComponent {
    private final View mapView;
    private LocationEngine engine;
    private Drawable foreground;
    private boolean enabled;
    private Location lastLocation;

    private final LocationEngineListener listener = new LocationEngineListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;
                // The SDK animates the location puck and can move the camera; here a fix is only
                // stored and the map redrawn.
                mapView.invalidate();
            }
        }
    };

    public LocationComponent(View mapView) {
        this.mapView = mapView;
    }

    public void activateLocationComponent(Context context, LocationEngine engine, LocationComponentOptions options) {
        this.engine = engine;
        foreground = options.foregroundDrawable != 0 ? ContextCompat.getDrawable(context, options.foregroundDrawable) : null;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (this.enabled == enabled || engine == null) return;
        this.enabled = enabled;
        if (enabled) {
            engine.addLocationEngineListener(listener);
            lastLocation = engine.getLastLocation();
        } else {
            engine.removeLocationEngineListener(listener);
        }
        mapView.invalidate();
    }

    /** The fix to draw, or null. */
    public Location getLastKnownLocation() {
        return enabled ? lastLocation : null;
    }

    public Drawable getForeground() {
        return foreground;
    }

    public void onStop() {
        if (engine != null) engine.removeLocationEngineListener(listener);
    }

    public void onStart() {
        if (enabled && engine != null) engine.addLocationEngineListener(listener);
    }

    public void onDestroy() {
        onStop();
    }
}
