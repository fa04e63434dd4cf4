package com.draradex.android.sdk.location;

/**
 * Answer of DraradexLocationProviderApi.monitoringGeofence: whether a geofence with the id is
 * registered for this app.
 */
public interface DraradexMonitoringGeofenceCallback {
    void onMonitoringGeofenceCallback(String geofenceId, boolean monitored);
}
