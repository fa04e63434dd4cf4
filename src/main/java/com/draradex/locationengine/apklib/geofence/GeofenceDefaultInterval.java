/*
 * Passes the base geofence service 15000 on Lollipop and newer, and 20000 on older Android
 * releases.
 */
package com.draradex.locationengine.apklib.geofence;

import android.os.Build;

import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceService;

public final class GeofenceDefaultInterval
    extends LocationEngineGeofenceService {

    public GeofenceDefaultInterval() {
        super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 15_000L : 20_000L);
    }
}
