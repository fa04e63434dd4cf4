/*
 * Answers "GEOFENCE_PROXIMITY" requests by looking up geofence breaches for a location in the
 * shared GeofenceDataCache. It sends the breach list back to the caller under the same event name.
 * It never becomes active: only onInactiveEvent does work, and onDestroy drops the cache so later
 * requests do nothing.
 */
package com.draradex.locationengine.lib.geofence.statemachine.feature;

import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataCache;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.statemachine.StateMachine;

public final class ProximityFeature extends StateMachine<GeofenceService> {
    GeofenceDataCache geofenceData;

    public ProximityFeature(GeofenceService geofenceService) {
        super(geofenceService);
        this.geofenceData = geofenceService.dataService;
    }

    @Override
    protected final void onDestroy() {
        // Clearing the cache makes the null check in onInactiveEvent skip every later proximity
        // request.
        this.geofenceData = null;
    }

    @Override
    protected final void onInactiveEvent(StateMachine caller, String event, Object eventContext) {
        if ("GEOFENCE_PROXIMITY" == event) {
            GeofenceDataCache cache = this.geofenceData;
            if (cache != null) {
                LocationFix location = (LocationFix) eventContext;
                // A null context, as OrbitTerminationState sends on orbit start, means the cache's
                // stored location is used instead.
                if (location == null) {
                    location = cache.location;
                }
                new StringBuilder("locationData=").append(location.time).append(", ").append(location.getProvider()).append(", ").append(location.latitude).append(", ").append(location.longitude).append(", ").append(location.altitude).append(", ").append(location.bearing).append(", ").append(location.speed).append(", ").append(location.accuracy).append(", ").append(location.age);
                // The reply reuses the event name, so the caller's "GEOFENCE_PROXIMITY" handler
                // receives a breach list rather than a fix.
                caller.send(this, event, cache.findBreaches(location));
            }
        }
    }

    @Override
    protected final void onActiveEvent(StateMachine caller, String event, Object eventContext) {
    }
}
