/*
 * Watches for the end of a geofence orbit. After "GEOFENCE_ORBIT_START" it repeatedly gets a
 * location and asks ProximityFeature for that location's breaches. From the nearest egress
 * distance it schedules the next check on orbitEndScheduler. The orbit ends when an ingress breach
 * appears, a geofence comes within a mile, or the fused position stays put for ten minutes. Fixes
 * come from scheduled checks, passive fixes, or network and coarse detection requested from child
 * features, and failed detections back off through computeTimeoutDelay. The
 * "DetectTerminationGeofenceOrbit" wake lock is held while a detection runs and released when the
 * next check is scheduled or the orbit ends.
 */
package com.draradex.locationengine.lib.geofence.statemachine.termination;

import com.draradex.locationengine.lib.concurrent.OrbitCheckCallback;
import com.draradex.locationengine.lib.concurrent.OrbitEndScheduler;
import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.model.GeofenceBreach;
import com.draradex.locationengine.lib.geofence.statemachine.feature.ProximityFeature;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.statemachine.StateMachine;
import com.draradex.locationengine.lib.statemachine.feature.GpsLocationFeature;
import com.draradex.locationengine.lib.statemachine.feature.NetworkLocationFeature;
import com.draradex.locationengine.lib.statemachine.feature.PassiveLocationFeature;
import com.draradex.locationengine.lib.util.DecayMath;
import com.draradex.locationengine.lib.util.FixComparisons;
import com.draradex.maputils.GeoMath;

import java.util.List;

public final class OrbitTerminationState extends StateMachine<GeofenceService> {
    WakeLockDataService wakeLockManager;
    /**
     * Running combined position; when fixes agree it is changed in place, and its time stays that
     * of the fix that started it.
     */
    LocationFix fusedLocation;
    LocationDataService gpsProvider;
    GpsLocationFeature coarseLocationFeature;
    OrbitCheckCallback orbitCheckCallback;
    OrbitEndScheduler orbitEndScheduler;
    ProximityFeature proximityFeature;
    PassiveLocationFeature passiveLocationFeature;
    NetworkLocationDataService networkProvider;
    NetworkLocationFeature networkLocationFeature;
    /**
     * Last accepted fix, used to order new fixes by time and passed as a hint to the detection
     * features.
     */
    LocationFix lastLocation;
    /**
     * Network timeouts since the last network fix; its parity decides whether a coarse attempt is
     * made next.
     */
    int networkTimeouts;
    /**
     * Failed detections of any kind since the last accepted fix; it alone sets the backoff delay.
     */
    int numTimeouts;

    public OrbitTerminationState(GeofenceService geofenceService) {
        super(geofenceService);
        this.orbitEndScheduler = geofenceService.engine.runnerService.getThreadPool("geofenceOrbitEndDetectThreadPool");
        // There are two entry points: run when a scheduled check fires, and onLocation when a
        // start fix is supplied. Both take the wake lock that scheduleOrbitCheck later gives back.
        orbitCheckCallback = new OrbitCheckCallback() {
            @Override
            public final void onLocation(LocationFix startLocation) {
                WakeLockDataService wakeLockManager = OrbitTerminationState.this.wakeLockManager;
                if (wakeLockManager != null) {
                    wakeLockManager.acquireWakeLock("DetectTerminationGeofenceOrbit");
                    if (startLocation != null) {
                        LocationFix last = OrbitTerminationState.this.lastLocation;
                        long timeDiff = startLocation.time - (last != null ? last.time : 0);
                        double accuracy = startLocation.accuracy;
                        long age = startLocation.age;
                        // A fix must be newer than lastLocation (any positive time when there is
                        // none), accurate to 1350 m and at most 20 s old. A null or rejected fix
                        // falls through to an active detection.
                        if (timeDiff > 0 && accuracy <= 1350.0d && age <= 20000) {
                            OrbitTerminationState.this.handleOrbitLocation(startLocation);
                            return;
                        }
                        StringBuilder sb = new StringBuilder("filtered orbit check location:elapsedTime=");
                        sb.append(timeDiff).append(",accuracy=").append(accuracy).append(",age=").append(age);
                    }
                    OrbitTerminationState.this.detectLocation();
                }
            }

            @Override
            public final void run() {
                WakeLockDataService wakeLockManager = OrbitTerminationState.this.wakeLockManager;
                if (wakeLockManager != null) {
                    wakeLockManager.acquireWakeLock("DetectTerminationGeofenceOrbit");
                    OrbitTerminationState.this.detectLocation();
                }
            }
        };
        this.proximityFeature = new ProximityFeature(geofenceService);
        this.coarseLocationFeature = new GpsLocationFeature(geofenceService);
        this.networkLocationFeature = new NetworkLocationFeature(geofenceService);
        this.passiveLocationFeature = new PassiveLocationFeature(geofenceService);
        this.gpsProvider = geofenceService.engine.locationDataService;
        this.networkProvider = geofenceService.engine.networkLocationDataService;
        this.wakeLockManager = geofenceService.engine.wakeLockDataService;
    }

    /**
     * Passive detection is switched on so that fixes can arrive before the check fires. The wake
     * lock is released because nothing runs until then. Nothing happens once onDestroy has cleared
     * any of these fields.
     */
    private void scheduleOrbitCheck(long checkTime) {
        TaskScheduler scheduler = this.orbitEndScheduler;
        OrbitCheckCallback callback = this.orbitCheckCallback;
        PassiveLocationFeature passiveFeature = this.passiveLocationFeature;
        WakeLockDataService wakeLockManager = this.wakeLockManager;
        if (scheduler != null && callback != null && passiveFeature != null && wakeLockManager != null) {
            scheduler.schedule(callback, checkTime);
            passiveFeature.send(this, "PASSIVE_LOCATION_DETECTION", true);
            wakeLockManager.releaseWakeLock("DetectTerminationGeofenceOrbit");
        }
    }

    /**
     * The delay depends only on numTimeouts, which handleOrbitLocation resets to 0 whenever a fix
     * is accepted.
     */
    private long computeTimeoutDelay() {
        long delay = 600000L - DecayMath.decay(600000L, 0.015d, this.numTimeouts);
        new StringBuilder("timeoutDelayTime=").append(delay).append(",numTimeouts=").append(this.numTimeouts);
        return delay;
    }

    /**
     * Either merges the fix into fusedLocation, replaces it, or ends the orbit as stationary. An
     * accepted fix then goes to ProximityFeature, whose reply comes back as "GEOFENCE_PROXIMITY"
     * in onActiveEvent.
     */
    final void handleOrbitLocation(LocationFix location) {
        ProximityFeature proximityFeature = this.proximityFeature;
        if (proximityFeature != null) {
            LocationFix fused = this.fusedLocation;
            if (fused != null) {
                double fusedX = fused.latitude;
                double fusedY = fused.longitude;
                double fusedAccuracy = fused.accuracy;
                double newX = location.latitude;
                double newY = location.longitude;
                double newAccuracy = location.accuracy;
                double distance = GeoMath.distance(fusedX, fusedY, newX, newY);
                double fusedVariance = fusedAccuracy * fusedAccuracy;
                double newVariance = newAccuracy * newAccuracy;
                double totalVariance = fusedVariance + newVariance;
                // a fix more than two standard deviations away starts a new position
                if (distance / Math.sqrt(totalVariance) >= 2.0d) {
                    this.fusedLocation = location;
                } else if (location.time - fused.time >= 600000) {
                    send(this, "GEOFENCE_ORBIT_END_STATIONARY", null);
                    return;
                } else {
                    // inverse-variance weighted average of both fixes
                    double newFusedAccuracy = Math.sqrt(fusedVariance * newAccuracy * newAccuracy / totalVariance);
                    double product = newFusedAccuracy * newFusedAccuracy;
                    // Continuing the 30 m and 40 m example: the new accuracy is sqrt(900 × 1600 /
                    // 2500) = 24, so k = 576 / 900 = 0.64 and newK = 576 / 1600 = 0.36. The
                    // weights sum to 1 and favour the more accurate fix.
                    double k = product / fusedVariance;
                    double newK = product / newVariance;
                    fused.latitude = (fusedX * k) + (newX * newK);
                    fused.longitude = (fusedY * k) + (newY * newK);
                    fused.accuracy = newFusedAccuracy;
                    new StringBuilder("fusedPosition=").append(fused);
                }
            } else {
                this.fusedLocation = location;
            }
            this.lastLocation = location;
            this.numTimeouts = 0;
            proximityFeature.send(this, "GEOFENCE_PROXIMITY", location);
        }
    }

    /**
     * Child features are destroyed and the scheduler is shut down; the nulled fields make every
     * guarded method a no-op afterwards.
     */
    @Override
    protected final void onDestroy() {
        if (this.proximityFeature != null) {
            this.proximityFeature.destroy();
            this.proximityFeature = null;
        }
        this.gpsProvider = null;
        if (this.coarseLocationFeature != null) {
            this.coarseLocationFeature.destroy();
            this.coarseLocationFeature = null;
        }
        this.lastLocation = null;
        this.fusedLocation = null;
        this.networkProvider = null;
        if (this.networkLocationFeature != null) {
            this.networkLocationFeature.destroy();
            this.networkLocationFeature = null;
        }
        if (this.orbitEndScheduler != null) {
            this.orbitEndScheduler.shutdown();
            this.orbitEndScheduler = null;
        }
        this.orbitCheckCallback = null;
        if (this.passiveLocationFeature != null) {
            this.passiveLocationFeature.destroy();
            this.passiveLocationFeature = null;
        }
        this.wakeLockManager = null;
    }

    @Override
    protected final void onInactiveEvent(StateMachine caller, String event, Object eventContext) {
        // A start is ignored unless wakeLockManager, scheduler and proximity feature exist. Counters and
        // fixes are cleared so an earlier run leaves nothing behind.
        if ("GEOFENCE_ORBIT_START" == event && this.wakeLockManager != null && this.orbitEndScheduler != null && this.proximityFeature != null) {
            this.numTimeouts = 0;
            this.networkTimeouts = 0;
            this.lastLocation = null;
            this.fusedLocation = null;
            // The wake lock is taken before anything runs and is first given back when the
            // proximity reply schedules a check.
            this.wakeLockManager.acquireWakeLock("DetectTerminationGeofenceOrbit");
            setActive(caller, event);
            this.orbitEndScheduler.start();
            // A null location makes ProximityFeature use its cached location for the first breach
            // lookup.
            this.proximityFeature.send(this, "GEOFENCE_PROXIMITY", null);
        }
    }

    /**
     * Detection uses network when it is available and coarse GPS otherwise. With neither it counts
     * a timeout and backs off. Passive detection is turned off while an active request runs, and
     * scheduleOrbitCheck turns it on again.
     */
    final void detectLocation() {
        NetworkLocationDataService network = this.networkProvider;
        LocationDataService gps = this.gpsProvider;
        PassiveLocationFeature passiveFeature = this.passiveLocationFeature;
        NetworkLocationFeature networkFeature = this.networkLocationFeature;
        GpsLocationFeature coarseFeature = this.coarseLocationFeature;
        if (network != null && gps != null && passiveFeature != null && networkFeature != null && coarseFeature != null) {
            boolean networkEnabled = network.isAvailable();
            boolean gpsEnabled = gps.isAvailable();
            if (!networkEnabled && !gpsEnabled) {
                this.numTimeouts++;
                scheduleOrbitCheck(computeTimeoutDelay());
                return;
            }
            if (networkEnabled) {
                passiveFeature.send(this, "PASSIVE_LOCATION_DETECTION", false);
                networkFeature.send(this, "NETWORK_LOCATION_DETECTION", this.lastLocation);
                return;
            }
            passiveFeature.send(this, "PASSIVE_LOCATION_DETECTION", false);
            coarseFeature.send(this, "COARSE_LOCATION_DETECTION", this.lastLocation);
        }
    }

    @Override
    protected final void onActiveEvent(StateMachine caller, String event, Object eventContext) {
        // No breaches give the one-hour delay. Any ingress breach, or an egress breach within a
        // mile, ends the orbit at once. Otherwise the nearest egress distance sets the delay.
        if ("GEOFENCE_PROXIMITY" == event) {
            final List<GeofenceBreach> breaches = (List) eventContext;
            int size = breaches != null ? breaches.size() : 0;
            long delay = 3600000;
            if (size > 0) {
                double orbitRadius = Double.MAX_VALUE;
                int i = 0;
                while (true) {
                    if (i >= size) {
                        // time to travel from the nearest geofence to the one-mile boundary at 34.72 m/s, at most one hour
                        delay = Math.min((long) ((orbitRadius - 1609.34d) / 34.7215968d * 1000.0d), 3600000L);
                        break;
                    }
                    GeofenceBreach breach = breaches.get(i);
                    if (!breach.egress) {
                        send(this, "GEOFENCE_ORBIT_END", null);
                        return;
                    } else if (breach.distance <= 1609.34d) {
                        send(this, "GEOFENCE_ORBIT_END", null);
                        return;
                    } else if (breach.distance < orbitRadius) {
                        orbitRadius = breach.distance;
                    }
                    i++;
                }
            }
            // Example: 2000 m gives about 11250 ms, which is raised to the 15 s floor.
            if (delay < 15000) {
                delay = 15000;
            }
            scheduleOrbitCheck(delay);
        } else if ("PASSIVE_LOCATION_DETECTION" == event) {
            TaskScheduler scheduler = this.orbitEndScheduler;
            WakeLockDataService wakeLockManager = this.wakeLockManager;
            if (scheduler != null && wakeLockManager != null) {
                LocationFix passiveLocation = (LocationFix) eventContext;
                LocationFix previousLocation = this.lastLocation;
                // Fixes from unusable providers, or that fail the 15000 check against
                // lastLocation, are dropped and leave the pending check in place.
                if (!passiveLocation.hasUsableProvider() || (previousLocation != null && !FixComparisons.hasSignificantlyMovedSince(previousLocation, passiveLocation, 15000))) {
                    String provider = passiveLocation.getProvider();
                    new StringBuilder("passive location filtered:provider=").append(provider);
                    return;
                }
                long timeDiff = passiveLocation.time - (previousLocation != null ? previousLocation.time : 0);
                double accuracy = passiveLocation.accuracy;
                long age = passiveLocation.age;
                // The same time, accuracy and age filter as in orbitCheckCallback.onLocation.
                if (timeDiff > 0 && accuracy <= 1350.0d && age <= 20000) {
                    // The pending check is cancelled because handling this fix leads to a new one
                    // being scheduled. The wake lock was given back at the last scheduling, so it is
                    // taken again for this detection, as a scheduled check does.
                    scheduler.cancel();
                    wakeLockManager.acquireWakeLock("DetectTerminationGeofenceOrbit");
                    handleOrbitLocation(passiveLocation);
                    return;
                }
                StringBuilder sb = new StringBuilder("filtered passive location:elapsedTime=");
                sb.append(timeDiff).append(",accuracy=").append(accuracy).append(",age=").append(age);
            }
        } else if ("NETWORK_LOCATION_DETECTION" == event || "COARSE_LOCATION_DETECTION" == event) {
            // Requested network and coarse fixes go straight to handleOrbitLocation without the
            // accuracy and age filter.
            LocationFix location = (LocationFix) eventContext;
            if ("NETWORK_LOCATION_DETECTION" == event) {
                this.networkTimeouts = 0;
            }
            handleOrbitLocation(location);
        } else if ("NETWORK_LOCATION_DETECTION_TIMEOUT" == event) {
            LocationDataService gps = this.gpsProvider;
            GpsLocationFeature coarseFeature = this.coarseLocationFeature;
            OrbitEndScheduler scheduler = this.orbitEndScheduler;
            OrbitCheckCallback orbitCheck = this.orbitCheckCallback;
            PassiveLocationFeature passiveFeature = this.passiveLocationFeature;
            WakeLockDataService wakeLockManager = this.wakeLockManager;
            if (gps == null || coarseFeature == null || scheduler == null || orbitCheck == null || passiveFeature == null || wakeLockManager == null) {
                return;
            }
            // Example: the first network timeout makes networkTimeouts 1, which is odd, so coarse
            // detection is tried at once. The second makes it 2 and backs off. Without GPS it
            // always backs off.
            this.numTimeouts++;
            this.networkTimeouts++;
            if (!gps.isAvailable()) {
                scheduleOrbitCheck(computeTimeoutDelay());
            } else if (this.networkTimeouts % 2 == 1) {
                coarseFeature.send(this, "COARSE_LOCATION_DETECTION", this.lastLocation);
            } else {
                scheduleOrbitCheck(computeTimeoutDelay());
            }
        } else if ("LOCATION_DETECTION_TIMEOUT" == event) {
            // Other detection timeouts only count toward the backoff and schedule the next check.
            this.numTimeouts++;
            scheduleOrbitCheck(computeTimeoutDelay());
        } else if ("GEOFENCE_ORBIT_END" == event || "GEOFENCE_ORBIT_END_STATIONARY" == event) {
            PassiveLocationFeature passiveFeature = this.passiveLocationFeature;
            OrbitEndScheduler scheduler = this.orbitEndScheduler;
            WakeLockDataService wakeLockManager = this.wakeLockManager;
            if (passiveFeature != null && scheduler != null && wakeLockManager != null) {
                // Passive detection is turned off and the scheduler stopped but not shut down, so
                // a later start can restart it. The wake lock is released last, after the caller
                // has been told.
                passiveFeature.send(this, "PASSIVE_LOCATION_DETECTION", false);
                scheduler.stop();
                setActive(null, null);
                caller.send(caller, event, eventContext);
                wakeLockManager.releaseWakeLock("DetectTerminationGeofenceOrbit");
            }
        }
    }
}
