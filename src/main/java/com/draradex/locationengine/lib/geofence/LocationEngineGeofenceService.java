/*
 * Runs a geofence monitoring loop on a service thread. Each cycle picks the network or gps
 * provider, filters the locations it returns by accuracy and age, and hands the accepted one to
 * the geofence cache, which returns the breached geofences. Breaches are sorted into ingress,
 * egress and passive updates for the listener queues. An egress seen on a network location is only
 * reported after a second breach confirms it, or when flushEgress reports it without waiting.
 * Between cycles, the update task waits on a wifi scan comparison, significant motion or a
 * decaying timeout, and hint fields carry state from one cycle into the next. configure must run
 * before onStart, and release nulls shared fields, so many methods copy fields into locals and
 * return quietly when one is null.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.LocationEngineProperties;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.ServiceThread;
import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataCache;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.GeofenceBreach;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;
import com.draradex.locationengine.lib.geofence.model.GeofenceTrack;
import com.draradex.locationengine.lib.geofence.model.PositionWithBreaches;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.model.WifiScanResult;
import com.draradex.locationengine.lib.util.DecayMath;
import com.draradex.locationengine.lib.util.FixComparisons;
import com.draradex.logging.Logger;
import com.draradex.maputils.Centroid;
import com.draradex.maputils.GeoMath;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers itself as the listener for the gps, network, passive, significant-motion and wifi
 * services, so every provider callback lands on this one object and shares its candidate, status
 * and hint fields.
 */
public class LocationEngineGeofenceService extends ServiceThread implements LocationDataService.LocationListener, LocationDataService.TimeoutListener,
        NetworkLocationDataService.NetworkListener, NetworkLocationDataService.NetworkTimeoutListener, 
        PassiveLocationDataService.PassiveListener,
        SignificantMotionDataService.SignificantMotionListener, SignificantMotionDataService.TimeoutListener,
        WifiScanDataService.WifiScanListener {

    private static final String TAG = "LocationEngineGeofenceService";

    /**
     * Message code posted through sendMessage; handleMessage answers it by starting a new location
     * request, so posting it is how each cycle begins.
     */
    final static int messageStart = 0;

    // maximum update interval while location requests time out
    static final long updateTimeoutInterval = 60000;


    /**
     * Interface for egress events triggered by geofences
     */
    public interface EgressListener {

        /**
         * Receives an update tagged "egress" whose breaches list holds the egress breaches being
         * reported, either from processGeofences or from flushEgress.
         */
        void onEgressUpdate(PositionWithBreaches positionUpdate);
    }

    
    /**
     * Interface for ingress events triggered by geofences
     */
    public interface IngressListener {

        /**
         * Receives an update tagged "ingress" holding the breaches of ingress-enabled geofences
         * found for the current best location.
         */
        void onIngressUpdate(PositionWithBreaches positionUpdate);
    }
    
    
    /**
     * Interface notification of passive location updates matching a geofence
     */
    public interface PassiveListener {

        /**
         * Receives an update tagged "passive" holding every breach of the cycle; it is only built
         * when keepHistory is set.
         */
        void onPassiveUpdate(PositionWithBreaches positionUpdate);
    }


    /**
     * Interface for position change events
     */
    public interface PositionListener {

        /**
         * Called after a cycle with no pending egress, with the nearest egress breach and the
         * nearest other breach by breach distance; both are null when the cache reported no
         * breaches.
         */
        void onPositionChanged(GeofenceBreach closestEgressBreach, GeofenceBreach closestBreach);
    }


    /**
     * Interface for state change events
     */
    public interface StateListener {

        /**
         * Called with true when the service starts a request because wifi scans or significant
         * motion indicated movement, or because the motion wait timed out, and with false when
         * non-vehicle motion sends it back to waiting.
         */
        void onStateChanged(boolean isActive);
    }

    /**
     * Both intervals are in milliseconds. defaultInterval is the normal delay between cycles and
     * also scales the boundary margin in updateDrivingState. fastInterval is the delay after a
     * cluster hint, and its half is the 5000 ms age limit for network locations while a hint is
     * set.
     */
    final long defaultInterval, fastInterval;
    /**
     * keepHistory enables passive notifications of every breach; passiveUpdates, read in onStart,
     * decides whether the passive provider is listened to between cycles.
     */
    boolean keepHistory, passiveUpdates;
    GeofenceDataCache geofenceStore;
    LocationDataService gpsProvider;
    LocationEngineProperties settings;
    NetworkLocationDataService networkProvider;            
    PassiveLocationDataService passiveProvider;
    SignificantMotionDataService motionDataService;
    WakeLockDataService wakeLockManager;
    WifiScanDataService wifiScanner;
    
    Runnable updateTask, timeoutTask;
    TaskScheduler updateScheduler, timeoutScheduler;

    // these fields are accessed concurrently and set to null in release()
    AtomicInteger fallbackState = new AtomicInteger(0);
    // key: geofence key, value: { egress confirmation count }
    Map<GeofenceKey, int[]> egressCounts = new ConcurrentHashMap<GeofenceKey, int[]>();

    // these fields are accessed concurrently and set to null in release()
    Queue<WifiScanResult> scannedAccessPoints = new ConcurrentLinkedQueue<WifiScanResult>();
    /**
     * Public fields filled from outside this class; each notify method synchronizes on its queue
     * while iterating, and onPause and release clear them.
     */
    public Queue<EgressListener> egressListeners = new ConcurrentLinkedQueue<EgressListener>();
    public Queue<IngressListener> ingressListeners = new ConcurrentLinkedQueue<IngressListener>();
    public Queue<PassiveListener> passiveListeners = new ConcurrentLinkedQueue<PassiveListener>();
    public Queue<PositionListener> positionListeners = new ConcurrentLinkedQueue<PositionListener>();
    public Queue<StateListener> stateListeners = new ConcurrentLinkedQueue<StateListener>();


    /**
     * gpsStatus and networkStatus count rejected locations in the current request and are set to 3
     * when one is accepted or the timeout task fires, which triggers evaluation. locationSource is
     * 0 for network and 1 for gps. numTimeouts counts failed requests since the last accepted
     * location; consecutiveTimeouts counts network failures since the last accepted network
     * location.
     */
    int gpsStatus, networkStatus, locationSource, numTimeouts, consecutiveTimeouts;
    /**
     * clusterHint is 1 after updateDrivingState sees the latest tracks move across a geofence
     * boundary; previousClusterHint holds the value rotated out by shiftHints when the last
     * location was accepted.
     */
    int clusterHint, previousClusterHint;
    // 0: none, 1: egress confirmation pending
    int networkHint, previousNetworkHint;
    /**
     * Set to 1 by onNetworkTimeout to force the next startLocationUpdates onto gps; cleared by
     * shiftHints and when gps is chosen.
     */
    int networkTimeout;
    /**
     * 1 when the last measured track speed was at least 10 mph; together with the cluster and
     * network hints it can steer startLocationUpdates toward gps.
     */
    int drivingHint, previousDrivingHint;
    /**
     * startLocationUpdates creates the candidate for the chosen source and clears the other, and
     * the callbacks use that non-null field to tell whether their request is running. bestFix is
     * the last accepted location and previousBestFix the one before it, which addToCluster uses to
     * detect a provider switch.
     */
    LocationFix gpsFix, networkFix, bestFix, previousBestFix;

    // driving state
    GeofenceTrack[] clusters;
    /**
     * clusters[0] is the older and clusters[1] the newer track, both arrays created in onStart
     * with two slots. recentClusters keeps copies of the pair last found crossing a geofence, so
     * the same pair is not evaluated twice.
     */
    GeofenceTrack[] recentClusters;


    /**
     * updateInterval is treated as milliseconds, as the division by 1000 in updateDrivingState
     * shows.
     */
    public LocationEngineGeofenceService(final long updateInterval) {
        super(TAG);
        defaultInterval = updateInterval;
        fastInterval = 10000;
    }


    /**
     * Classify a distance against a geofence radius
     * 
     * @param d distance (in meters)
     * @param r radius (in meters)
     * @param uncertainBoundary offset (in meters) around the radius
     * 
     * @return 1: inside, 0: outside, 2: uncertain boundary
     */
    private static int classify(double d, double r, double uncertainBoundary) {

        // With r = 100 and a 20 m margin, d = 130 returns 0, d = 75 returns 1, and d = 100 falls
        // in the 80 to 120 band and returns 2.
        if (d > r + uncertainBoundary) {

            return 0;
        }

        if (d <= r - uncertainBoundary) {

            return 1;
        }

        return 2;
    }  
    
    
    private void notifyPositionListeners(final GeofenceBreach closestEgressBreach, final GeofenceBreach closestBreach) {

        // Reads the field once so a concurrent release that nulls it does not break the loop. The
        // queue lock serializes notification with other code synchronized on the queue, and a
        // failing listener is logged without stopping the rest.
        final Queue<PositionListener> positionListeners = this.positionListeners;

        if (positionListeners != null) {

            synchronized (positionListeners) {

                for (final PositionListener listener : positionListeners) {
                    
                    try {
                        
                        listener.onPositionChanged(closestEgressBreach, closestBreach);
                    } catch (final Exception e) {
                        
                        e.printStackTrace();                                        
    
                        Logger.error(TAG, e);
                    }
                }
            }
        }  
    }


    /**
     * Notify registered listeners of immediate egress
     *
     */
    private void notifyEgressListeners(final PositionWithBreaches positionUpdate) {

        // Same pattern as the position notification: field snapshot, queue lock, and per-listener
        // exception logging.
        final Queue<EgressListener> egressListeners = this.egressListeners;

        if (egressListeners != null) {

            synchronized (egressListeners) {

                for (final EgressListener listener : egressListeners) {
                    
                    try {
                        
                        listener.onEgressUpdate(positionUpdate);
                    } catch (final Exception e) {
                        
                        e.printStackTrace();                                        
    
                        Logger.error(TAG, e);
                    }
                }
            }
        }
    }
    
    
    /**
     * Notify registered listeners of ingress
     *
     */
    private void notifyIngressListeners(final PositionWithBreaches positionUpdate) {

        // Same snapshot, lock and logging pattern, for the ingress queue.
        final Queue<IngressListener> ingressListeners = this.ingressListeners;

        if (ingressListeners != null) {

            synchronized (ingressListeners) {

                for (final IngressListener listener : ingressListeners) {
                    
                    try {
                        
                        listener.onIngressUpdate(positionUpdate);
                    } catch (final Exception e) {
                        
                        e.printStackTrace();                                        
    
                        Logger.error(TAG, e);
                        
                    }
                }
            }
        }
    }
    
    
    /**
     * Notify registered listeners of passive update
     *
     */
    private void notifyPassiveListeners(final PositionWithBreaches positionUpdate) {

        // Same snapshot, lock and logging pattern, for the passive queue.
        final Queue<PassiveListener> passiveListeners = this.passiveListeners;

        if (passiveListeners != null) {

            synchronized (passiveListeners) {

                for (final PassiveListener listener : passiveListeners) {
                    
                    try {
                        
                        listener.onPassiveUpdate(positionUpdate);
                    } catch (final Exception e) {
                        
                        e.printStackTrace();                                        
    
                        Logger.error(TAG, e);
                    }
                }
            }
        }        
    }


    /**
     * Update bestFix field
     *
     */
    private void updateBestFix(final LocationFix fix) {

        // store previous best for cluster data update
        previousBestFix = bestFix;

        // update best fix
        bestFix = fix;

        // reset timeouts
        numTimeouts = 0;

        // Shifting here moves the hints set during the cycle that produced this location into the
        // previous-hint fields, where processGeofences and startLocationUpdates read them, and
        // clears the current ones for the new cycle.
        shiftHints();
    }


    /**
     * Appends bestFix to the newest track in clusters. It starts a new track unless the provider
     * just switched or the newest track is empty. processGeofences calls it after the cache update
     * and before updateDrivingState compares the two tracks.
     */
    private void addToCluster() {

        // initialize local variables
        final LocationFix previousBestFix = this.previousBestFix, bestFix = this.bestFix;
        final GeofenceTrack[] clusters = this.clusters, recentClusters = this.recentClusters;
        GeofenceTrack cluster = null;
        int clusterCount = 0;

        // precondition: bestFix and clusters are already initialized
        if (bestFix == null || clusters == null || recentClusters == null) {

            return;
        }

        // count stored clusters
        for (int i = 0; i < clusters.length; i++) {

            if (clusters[i] != null) {

                ++clusterCount;
            }
        }

        // get most recently added cluster
        if (clusterCount > 0) {

            // Slots fill from index 0, so with two stored tracks the newest is clusters[1], and
            // with one it is clusters[0].
            cluster = clusters[clusterCount - 1];
        }

        // fix provider switched between gps and network
        final boolean providerChanged = previousBestFix != null && ((bestFix.isGps() && previousBestFix.isNetwork()) || 
                (bestFix.isNetwork() && previousBestFix.isGps()));

        // keep the current cluster if the provider switched or the cluster is still empty
        if (cluster != null && (providerChanged || cluster.getPositionCount() <= 0)) {

            final StringBuilder sb = new StringBuilder();
            sb.append("clusterDataSize=").append(cluster.getPositionCount());
        } else {

            // create new cluster
            cluster = new GeofenceTrack();
            // The track timestamp is the time of its first location; updateDrivingState divides by
            // the difference of two track timestamps.
            cluster.timestamp = bestFix.time;

            // rotate clusters
            if (clusterCount > 1) {

                // With two tracks the older one is dropped: clusters[0] takes clusters[1] and the
                // count becomes 1, so the new track lands in clusters[1]. With zero or one track
                // it goes into the next free slot.
                for (int i = 0; i < clusterCount - 1; i++) {

                    clusters[i] = clusters[i + 1];
                }

                clusterCount = 1;
            }

            // store cluster 
            clusters[clusterCount] = cluster;           
        }

        // Lazily creates the centroid that collects the coordinates of each location added to this
        // track.
        if (cluster.point == null) {

            cluster.point = new Centroid();
        }

        // add bestFix to cluster point
        cluster.point.add(bestFix.latitude, bestFix.longitude);

        // update segment properties
        final int positionCount = cluster.positions.size();

        // Segment statistics need a previous point, so the first location of a track only adds
        // itself; later ones add their distance from the previous point to the track's path length
        // and widen the min/max bounds.
        if (positionCount > 0) {

            final LocationFix l1 = cluster.positions.get(positionCount - 1);

            final double d = GeoMath.distance(l1.latitude, l1.longitude, bestFix.latitude, bestFix.longitude);

            // update min/max segment distance
            if (d > cluster.maxDistance) {

                cluster.maxDistance = d;
            }

            if (d < cluster.minDistance) {

                cluster.minDistance = d;
            }

            // Running path length of the track, the sum of all its segment distances.
            cluster.distance += d;
        }

        // add bestFix to cluster
        cluster.positions.add(bestFix);        
    }


    /**
     * Estimates speed between the older and newer track centres. For each geofence in the store's
     * breach queue, it checks whether that movement heads across the geofence boundary. A hit sets
     * clusterHint for a faster next cycle and records the track pair, while drivingHint comes from
     * the speed test. processGeofences only calls it on cycles with breaches and no pending
     * egress.
     */
    private void updateDrivingState() {

        // initialize local variables
        final GeofenceTrack[] clusters = this.clusters;
        final GeofenceTrack[] recentClusters = this.recentClusters;
        final GeofenceDataCache geofenceStore = this.geofenceStore;
        GeofenceTrack cluster0 = null, cluster1 = null;

        // precondition: clusters are not initialized
        if (clusters == null || recentClusters == null || geofenceStore == null) {

            // ignore
            return;
        }

        // get previous cluster
        cluster0 = clusters[0];

        // get last cluster
        cluster1 = clusters[1];

        // precondition: not ready
        if (cluster0 == null || cluster1 == null) {

            return;
        }

        final GeofenceTrack recentCluster0 = recentClusters[0];
        final GeofenceTrack recentCluster1 = recentClusters[1];

        // precondition: clusters haven't changed
        if (recentCluster0 != null &&
                recentCluster0.timestamp == cluster0.timestamp &&
                recentCluster0.getLatitude() == cluster0.getLatitude() &&
                recentCluster0.getLongitude() == cluster0.getLongitude() &&
                recentCluster1 != null &&
                recentCluster1.timestamp == cluster1.timestamp && 
                recentCluster1.getLatitude() == cluster1.getLatitude() &&
                recentCluster1.getLongitude() == cluster1.getLongitude()) {

            // Returns when both tracks match the recorded pair by timestamp and centre, so a
            // crossing already flagged from these tracks does not set clusterHint again.
            return;
        }

        // local variables
        final long timestamp0 = cluster0.timestamp;
        final long timestamp1 = cluster1.timestamp;
        final double lat0 = cluster0.getLatitude(), lon0 = cluster0.getLongitude(), lat1 = cluster1.getLatitude(), lon1 = cluster1.getLongitude();
        // Distance between the track centres in meters, the unit the speed and boundary values
        // below assume.
        final double distance = GeoMath.distance(lat0, lon0, lat1, lon1);
        final StringBuilder sb = new StringBuilder();

        sb.append("p0=").append(lat0).append(",").append(lon0);

        sb.setLength(0);
        sb.append("p1=").append(lat1).append(",").append(lon1);

        // no movement
        if (!(distance > 0.0)) {

            // A zero distance, or NaN, ends here before any speed is derived from it.
            return;
        }

        // get speed in mps
        double mps = (float) (distance / (timestamp1 - timestamp0)) * 1000.0f;

        // get speed in mph
        final double mph = mps * 2.23693629;

        // test speed for driving speed (10 mph)
        final boolean driving = mph >= 10.0;

        sb.setLength(0);
        sb.append("speed=").append(mph).append(",driving=").append(driving);

        // default walking speed (mph)
        double averageSpeed = 3.10;
        // Each geofence's crossing threshold is this share of its radius: for r = 100 m, the track
        // must move 20 m nearer or farther.
        double distancePortion = 0.20;

        // Speed is meters per millisecond scaled by 1000. Example: 100 m between track timestamps
        // 10000 ms apart is 10 m/s, about 22.4 mph, so driving; 20 m in the same time is about 4.5
        // mph and keeps the walking default.
        if (driving) {

            // default driving speed (mph)
            averageSpeed = 77.67;
        }

        // convert speed from mph to mps
        averageSpeed = averageSpeed * 0.44704;

        // predict distance in meters
        final double uncertainBoundary = averageSpeed * defaultInterval / 1000.0;

        // The margin passed to classify is the distance covered in one defaultInterval at the
        // assumed speed. With a 60000 ms interval, walking gives 3.10 × 0.44704 × 60 ≈ 83 m and
        // driving gives 77.67 × 0.44704 × 60 ≈ 2083 m.
        drivingHint = driving ? 1 : 0;

        // Only geofences in the store's breachQueue are tested.
        final Queue<Geofence> geofences = geofenceStore.breachQueue;

        // check geofences
        for (final Geofence geofence : geofences) {

            // get geofence center 
            final double lat = geofence.latitude, lon = geofence.longitude, r = geofence.radius;

            // get boundary distance
            final double boundaryDistance = distancePortion * r;
            
            // get distances to geofence center in meters
            final double d0 = GeoMath.distance(lat, lon, lat0, lon0);
            final double d1 = GeoMath.distance(lat, lon, lat1, lon1);

            // d1 too large
            if (d1 > 536.44) {

                continue;
            }

            // if geofence is active
            if (geofenceStore.isActive(geofence)) {

                // if egress
                if (d1 - d0 >= boundaryDistance && classify(d1, r, uncertainBoundary) != 1) {

                    // Egress: the newer point is at least boundaryDistance farther from the centre
                    // than the older one and is not classified as clearly inside. Example: r =
                    // 100, margin 83, d0 = 60, d1 = 190 moves 130 ≥ 20, and 190 > 183 is outside,
                    // so the hint is set.
                    recentClusters[0] = new GeofenceTrack(cluster0);
                    recentClusters[1] = new GeofenceTrack(cluster1);

                    clusterHint = 1;
                }
                
            // else check ingress
            } else if (d0 - d1 >= boundaryDistance && classify(d1, r, uncertainBoundary) != 0) {
                
                // update recent clusters
                recentClusters[0] = new GeofenceTrack(cluster0);
                recentClusters[1] = new GeofenceTrack(cluster1);

                // Ingress mirrors egress: the point moved at least boundaryDistance closer and is
                // not clearly outside, so a point in the uncertain band also counts. Either hit
                // makes scheduleNextUpdate use fastInterval and tightens filtering in the next
                // request.
                clusterHint = 1;
            }                    
        }           
    }


    /**
     * Process location updates and trigger registered listeners in geofence data service
     * 
     */
    private void processGeofences() {

        // Runs after updateBestFix, so the previous-hint fields describe the cycle that produced
        // this location. The cache is updated first, then the tracks are extended, listeners are
        // notified, and finally the next cycle is scheduled or posted.
        final GeofenceDataCache geofenceStore = this.geofenceStore;
        final LocationFix bestFix = this.bestFix;
        final Map<GeofenceKey, int[]> egressCounts = this.egressCounts;

        if (geofenceStore != null && bestFix != null && egressCounts != null) {

            final boolean network = bestFix.isNetwork();

            // Egress factor passed to updateLocation: 2.32 by default, and 0.67 for a network
            // location that follows a network or cluster hint.
            double d_egress = 2.32;
            final StringBuilder sb = new StringBuilder();

            // tighten egress boundary for network fixes when a hint was set
            if (network && (previousNetworkHint == 1 || previousClusterHint == 1)) {

                d_egress = 0.67;
            }

            sb.append("networkHint_0=").append(previousNetworkHint).append(",").append("clusterHint_0=").append(previousClusterHint).
            append(",").append("d_ingress=0.25").append(",").append("d_egress=").append(d_egress);

            // triages which geofences are nearby and which have breached
            final Queue<Geofence> geofenceBreaches = geofenceStore.updateLocation(bestFix, d_egress);

            // add location to cluster
            addToCluster();

            // test whether geofence breaches occurred
            if (geofenceBreaches.peek() != null) {

                LinkedList<GeofenceBreach> historicalBreaches = null, ingressBreaches = null, egressBreaches = null;

                // store all breached geofences if keepHistory flag is set
                if (keepHistory) {

                    historicalBreaches = new LinkedList<GeofenceBreach>();
                }

                // Starts at Long.MAX_VALUE as a double, so any finite breach distance replaces it.
                double closestEgressDistance = Long.MAX_VALUE, closestDistance = Long.MAX_VALUE;
                int[] egressConfidence = null;
                GeofenceBreach closestEgressBreach = null, closestBreach = null;
                int pendingEgressCount = 0;

                // process each geofence breach
                for (final Geofence geofenceBreach : geofenceBreaches) {

                    final GeofenceKey key = geofenceBreach.getKey();
                    final GeofenceBreach lastBreach = geofenceBreach.lastBreach;

                    // store all breaches in passive data context
                    if (historicalBreaches != null) {

                        historicalBreaches.add(lastBreach);
                    }

                    // ingress triggered immediately
                    if (geofenceBreach.ingressEnabled) {

                        if (ingressBreaches == null) {

                            ingressBreaches = new LinkedList<GeofenceBreach>();
                        }

                        ingressBreaches.add(lastBreach);
                    } else if (geofenceBreach.egressEnabled) {

                        // egress from a network fix needs confirmation
                        if (network && previousClusterHint == 0) {                                

                            // A network egress without a preceding cluster hint must be seen
                            // twice. The first time, the counter goes from 0 to 1, and the
                            // geofence is handed back through addIngress and counted as pending.
                            // On the next breach, 1 + 1 < 2 fails, so the egress is reported and
                            // the counter dropped. A gps location or a cluster hint reports at
                            // once.
                            egressConfidence = egressCounts.get(key);

                            if (egressConfidence == null) {

                                // The single-element array is a mutable counter put into the map
                                // once and then incremented in place.
                                egressConfidence = new int[] { 0 };
                                egressCounts.put(key, egressConfidence);
                            }

                            sb.setLength(0);
                            sb.append("egressConfidence=").append(egressConfidence[0]);

                            // check egress counts field to determine whether confidence factor is met
                            if (egressConfidence[0] + 1 < 2) {

                                ++egressConfidence[0];

                                // wait for confirmation
                                geofenceStore.addIngress(geofenceBreach);

                                ++pendingEgressCount;
                            } else {

                                if (egressBreaches == null) {

                                    egressBreaches = new LinkedList<GeofenceBreach>();
                                }

                                egressBreaches.add(lastBreach);                                        
                                // Removing the key restarts counting for this geofence's next
                                // egress.
                                egressCounts.remove(key);
                            }
                        } else {

                            sb.setLength(0);
                            sb.append("network=").append(network).append(",").append("clusterHint_0=").append(previousClusterHint);

                            if (egressBreaches == null) {

                                egressBreaches = new LinkedList<GeofenceBreach>();
                            }

                            egressBreaches.add(lastBreach);
                            egressCounts.remove(key);                                    
                        }
                    } else {

                        // reset egressCount for geofence
                        egressCounts.remove(key);
                    }

                    // Tracks the nearest egress breach and the nearest other breach for the
                    // position listeners, which only hear them when no egress is pending.
                    if (lastBreach.egress) {

                        if (lastBreach.distance < closestEgressDistance) {

                            closestEgressDistance = lastBreach.distance;
                            closestEgressBreach = lastBreach;
                        }
                    } else if (lastBreach.distance < closestDistance) {

                        // get closest non-egress breach
                        closestDistance = lastBreach.distance;
                        closestBreach = lastBreach;
                    }
                }

                // if passive context, notify passive listeners of historical data
                if (historicalBreaches != null && historicalBreaches.peek() != null) {

                    // The passive, ingress and egress updates share the same bestFix and differ
                    // only by tag and breach list.
                    final PositionWithBreaches positionUpdate = new PositionWithBreaches(bestFix);
                    positionUpdate.geofenceId = "passive";
                    positionUpdate.breaches = historicalBreaches;

                    // let passive listeners know of breaches
                    notifyPassiveListeners(positionUpdate);
                }

                // notify ingress listeners
                if (ingressBreaches != null && ingressBreaches.peek() != null) {

                    final PositionWithBreaches positionUpdate = new PositionWithBreaches(bestFix);
                    positionUpdate.geofenceId = "ingress";
                    positionUpdate.breaches = ingressBreaches;

                    // let ingress listeners know of ingress breaches
                    notifyIngressListeners(positionUpdate);
                }

                // notify egress listeners
                if (egressBreaches != null && egressBreaches.peek() != null) {

                    final PositionWithBreaches positionUpdate = new PositionWithBreaches(bestFix);
                    positionUpdate.geofenceId = "egress";
                    positionUpdate.breaches = egressBreaches;

                    // let egress listeners know of egress breaches
                    notifyEgressListeners(positionUpdate);
                }

                // if some breaches are still pending, request another update
                if (pendingEgressCount > 0) {                                          

                    // networkHint shortens the network age limit, makes rejected network locations
                    // end the request at once, and, after a driving cluster hint, makes
                    // startLocationUpdates choose gps. Posting messageStart starts that request
                    // immediately without scheduleNextUpdate, so the wake lock stays held in
                    // between.
                    networkHint = 1;

                    // attempt to confirm egress update in next cycle
                    sendMessage(messageStart, null);                            
                } else {

                    // update driving state
                    updateDrivingState();

                    // notify position listeners
                    notifyPositionListeners(closestEgressBreach, closestBreach);

                    // schedule next update
                    scheduleNextUpdate();
                }
            } else {

                // notify position listeners
                notifyPositionListeners(null, null);

                // schedule next update
                scheduleNextUpdate();
            }
        }           
    }


    /**
     * Shift prior hint values to recent hint values
     * 
     */
    private void shiftHints() {

        // store previous hints
        previousNetworkHint = networkHint;

        // reset hints
        networkHint = 0;
        // networkTimeout has no previous copy; clearing it ends the forced gps choice.
        networkTimeout = 0;

        // store previous hints
        previousClusterHint = clusterHint;

        // reset hints
        clusterHint = 0;

        // store previous hints
        previousDrivingHint = drivingHint;

        // reset hints
        drivingHint = 0;
    }


    /**
     * Schedule next cluster update
     * 
     */
    private void scheduleNextUpdate() {

        // Ends a cycle by picking the delay and scheduling updateTask. It then re-arms the passive
        // and wifi listeners that can detect movement before updateTask fires, and releases the
        // wake lock taken by onStart or updateTask.
        final TaskScheduler updateScheduler = this.updateScheduler;
        final Runnable updateTask = this.updateTask;
        final PassiveLocationDataService passiveProvider = this.passiveProvider;
        final WakeLockDataService wakeLockManager = this.wakeLockManager;

        if (updateScheduler != null && updateTask != null && passiveProvider != null && wakeLockManager != null) {

            // Timeouts take priority, then a cluster hint (fastInterval, 10000 ms); otherwise the
            // delay is defaultInterval.
            long delay = defaultInterval;

            if (numTimeouts > 0) {

                // After failures, the delay is 60000 ms minus DecayMath.decay(60000, 0.025,
                // numTimeouts).
                final long decay = DecayMath.decay(updateTimeoutInterval, 0.025, numTimeouts);

                // slow update interval
                delay = updateTimeoutInterval - decay;

                final StringBuilder sb = new StringBuilder();
                sb.append("numTimeouts=").append(numTimeouts);
            } else if (clusterHint == 1) {

                // fast update interval
                delay = fastInterval;    
            }

            // schedule cluster update
            updateScheduler.schedule(updateTask, delay);

            // register for passive location updates
            if (passiveUpdates) {

                passiveProvider.addListener(this);
            }

            final AtomicInteger fallbackState = this.fallbackState;
            final WifiScanDataService wifiScanner = this.wifiScanner;

            // register wifi listener
            if (fallbackState != null && wifiScanner != null) {

                // Reset to 0 so only scans after this point can flag movement for the next
                // updateTask run.
                fallbackState.set(0);
                wifiScanner.addWifiListener(this);
            }

            wakeLockManager.releaseWakeLock(TAG);
        }
    }


    /**
     * Starts one location request: checks which providers are usable, chooses network or gps from
     * the hints and timeouts, seeds an empty candidate for the chosen source and swaps the
     * provider listeners. Results arrive in onNetworkLocation or onLocation.
     */
    private void startLocationUpdates() {

        final WifiScanDataService wifiScanner = this.wifiScanner;
        final NetworkLocationDataService networkProvider = this.networkProvider;
        final LocationDataService gpsProvider = this.gpsProvider;


        if (wifiScanner != null && networkProvider != null && gpsProvider != null) {

            boolean wifiScan = wifiScanner.hasWifiScanner(), networkEnabled = networkProvider.isAvailable(),
                    gpsEnabled = gpsProvider.isAvailable();
            final StringBuilder sb = new StringBuilder();

            sb.append("wifiScan=").append(wifiScan ? 1 : 0).append(",").
            append("network=").append(networkEnabled ? 1 : 0).append(",").
            append("gps=").append(gpsEnabled ? 1 : 0);

            // if no provider is usable, try again later
            if (!(wifiScan && networkEnabled) && !gpsEnabled) {

                ++numTimeouts;

                if (networkHint == 1) {

                    // clear deferred egress confirmation requests
                    flushEgress();
                }

                // keep thread active
                scheduleNextUpdate();

                return;
            }

            sb.setLength(0);
            sb.append("startLocationDataUpdates:").
            append("wifiScan=").append(wifiScan ? 1 : 0).
            append(",networkHint=").append(networkHint).
            append(",networkTimeout=").append(networkTimeout).
            append(",clusterHint=").append(clusterHint).
            append(",clusterHint_0=").append(previousClusterHint).
            append(",drivingHint=").append(drivingHint).
            append(",drivingHint_0=").append(previousDrivingHint).
            append(",numTimeouts=").append(numTimeouts);

            // use network provider unless gps is needed
            if (!gpsEnabled || (wifiScan && networkTimeout != 1 && 
                        !(networkHint == 1 && previousClusterHint == 1 && previousDrivingHint == 1) &&
                        !(clusterHint == 1 && drivingHint == 1 && numTimeouts == 0))) {

                // Network is used when gps is off. It is also used when wifi scanning exists and
                // none of these hold: the last network request timed out, a pending egress follows
                // a driving cluster hint, or this cycle flagged a driving cluster with no
                // timeouts. Example: wifi and gps available, clusterHint 1, drivingHint 1 and
                // numTimeouts 0 selects gps.
                networkStatus = 0;
                networkFix = new LocationFix();
                // Placeholder candidate: any received network location with finite accuracy and a
                // smaller age replaces it in the rejection branch of onNetworkLocation.
                networkFix.accuracy = Double.MAX_VALUE;
                networkFix.age = Long.MAX_VALUE;

                // clear gps fix
                gpsFix = null;

                gpsProvider.removeListener(this);
                gpsProvider.removeTimeoutListener(this);

                // start network provider updates
                networkProvider.addListener(this);
                networkProvider.addTimeoutListener(this);

                // Recorded so unregisterListeners and the timeout task know which provider this
                // request belongs to.
                locationSource = 0;
            } else {

                gpsStatus = 0;
                gpsFix = new LocationFix();
                gpsFix.accuracy = Double.MAX_VALUE;
                gpsFix.age = Long.MAX_VALUE;

                // clear network fix
                networkFix = null;
                
                // Cleared because this gps request answers the network timeout that set it.
                networkTimeout = 0;

                networkProvider.removeListener(this);
                networkProvider.removeTimeoutListener(this);

                // start gps provider updates
                gpsProvider.addListener(this);
                gpsProvider.addTimeoutListener(this);

                locationSource = 1;
            }                   
        }    
    }


    private void flushEgress() {

        final Map<GeofenceKey, int[]> egressCounts = this.egressCounts;
        final GeofenceDataCache geofenceStore = this.geofenceStore;

        if (egressCounts != null && geofenceStore != null) {

            // Reports every deferred egress without its second confirmation. The store's
            // triggerEgress decides whether each one is still a breach, and every key is removed
            // either way. The update carries the last accepted fix.
            LinkedList<GeofenceBreach> egressBreaches = new LinkedList<GeofenceBreach>();

            // extract all geofence egresses from egressCounts field
            final Set<GeofenceKey> keys = egressCounts.keySet();

            // The lock only excludes other code synchronized on the map; removal goes through the
            // key-set iterator, which the concurrent map allows during iteration.
            synchronized (egressCounts) {                           

                for (Iterator<GeofenceKey> it = keys.iterator(); it.hasNext(); ) {

                    final GeofenceKey key = it.next();

                    final GeofenceBreach egressBreach = geofenceStore.triggerEgress(key);

                    // breach exists
                    if (egressBreach != null) {

                        egressBreaches.add(egressBreach);               
                    } 

                    // remove item from field
                    it.remove();
                }
            }

            // notify egress listeners
            if (egressBreaches.peek() != null) {

                final PositionWithBreaches positionUpdate = new PositionWithBreaches(bestFix);
                positionUpdate.geofenceId = "egress";
                positionUpdate.breaches = egressBreaches;

                // let egress listeners know of breaches
                notifyEgressListeners(positionUpdate);            
            }

            // Cleared because no egress confirmations remain pending.
            networkHint = 0;
        }
    }


    /**
     * Dispatches posted messages; only messageStart is handled, by starting a location request.
     */
    @Override
    protected final void handleMessage(final int what, final Object data) {

        switch (what) {

        case messageStart:

            startLocationUpdates();

            break;
        }
    }

    
    /**
     * Wires the service to the engine: takes two thread pools, builds the update and timeout
     * tasks, and copies the providers and settings into fields. The context must be a
     * GeofenceService, or the cast throws ClassCastException. It must run before onStart, whose
     * guard needs settings and both schedulers.
     */
    @Override
    protected final void configure(final EngineContext context) {
        
        GeofenceService geofenceService = (GeofenceService)context;
        
        final RunnerService runnerService = geofenceService.engine.runnerService;

        updateScheduler = runnerService.getThreadPool("geofencerUpdateThreadPool");
        // Fires after the delay set by scheduleNextUpdate. With movement flagged by wifi, it
        // starts a request at once. Otherwise, with no timeouts, it waits for significant motion
        // or its timeout, whose callbacks decide. After timeouts, it starts a request directly.
        updateTask = new Runnable() {

            @Override
            public final void run() {

                final WakeLockDataService wakeLockManager = LocationEngineGeofenceService.this.wakeLockManager;
                final PassiveLocationDataService passiveProvider = LocationEngineGeofenceService.this.passiveProvider;
                final AtomicInteger fallbackState = LocationEngineGeofenceService.this.fallbackState;
                final SignificantMotionDataService motionDataService = LocationEngineGeofenceService.this.motionDataService;

                if (wakeLockManager != null && passiveProvider != null && fallbackState != null && motionDataService != null) {

                    // acquire wake lock
                    wakeLockManager.acquireWakeLock(TAG);

                    // unregister passive updates
                    if (passiveUpdates) {

                        // Passive locations are not taken while a request runs; scheduleNextUpdate
                        // adds the listener back.
                        passiveProvider.removeListener(LocationEngineGeofenceService.this);
                    }

                    // wifi scans indicated movement
                    if (fallbackState.get() == 1) {

                        // notify state listeners
                        notifyStateListeners(true);
                    } else {

                        // Without a movement flag, the wifi comparison is dropped for this wait.
                        unregisterWifiListener();

                        if (numTimeouts <= 0) {

                            // wait for significant motion or its timeout
                            motionDataService.addMotionListener(LocationEngineGeofenceService.this);
                            // Both callbacks, onMotionDetected and onTimeout, remove these
                            // listeners and then either start a request or schedule the next
                            // cycle.
                            motionDataService.addTimeoutListener(LocationEngineGeofenceService.this);

                            return;
                        }
                    }

                    sendMessage(messageStart, null);
                }
            }
        };

        timeoutScheduler = runnerService.getThreadPool("positionUpdateTimeoutThreadPool");
        // Fires when a request's timeout elapses. Setting the status to 3 and passing null makes
        // the callback skip input handling and evaluate the best candidate it kept.
        timeoutTask = new Runnable() {

            @Override
            public final void run() {

                // stop receiving locations
                unregisterListeners();

                // evaluate the best fix received so far
                if (locationSource == 0) {

                    networkStatus = 3;
                    onNetworkLocation(null);
                } else if (locationSource == 1) {

                    gpsStatus = 3;
                    onLocation(null);
                }                    
            }
        };

        // initialize local variables
        keepHistory = geofenceService.engine.keepHistory;
        settings = geofenceService.engine.locationEngineProperties;
        geofenceStore = geofenceService.dataService;
        gpsProvider = geofenceService.engine.locationDataService;
        networkProvider = geofenceService.engine.networkLocationDataService;
        passiveProvider = geofenceService.engine.passiveLocationDataService;
        motionDataService = geofenceService.engine.significantMotionDataService;
        wakeLockManager = geofenceService.engine.wakeLockDataService;

        wifiScanner = geofenceService.engine.wifiScanDataService;
    }


    /**
     * Handles each gps location of a running request. One that is newer than bestFix and meets 150
     * m accuracy and 5000 ms age ends the request at once. Otherwise the best rejected one is kept
     * and gpsStatus counts up, so the third miss, or the timeout task, evaluates what was kept.
     */
    @Override
    public final void onLocation(final LocationFix fix) {

        new StringBuilder("onLocationData:").append(gpsStatus);
        
        final LocationFix gpsFix = this.gpsFix;
        final TaskScheduler timeoutScheduler = this.timeoutScheduler;
        final Runnable timeoutTask = this.timeoutTask;

        // gpsFix is null unless a gps request was started, so callbacks arriving after a switch to
        // network are ignored.
        if (gpsFix != null && timeoutScheduler != null && timeoutTask != null) {

            if (fix != null) {

                final LocationFix bestFix = this.bestFix;
                // Without a bestFix, the elapsed time is the location's own time, so any positive
                // timestamp passes.
                final long elapsedTime = fix.time - ((bestFix != null) ? bestFix.time : 0L);

                // location fix is not outdated
                if (elapsedTime > 0L) {

                    // tighten accuracy bounds if a hint is set
                    if (bestFix != null && (networkHint != 0 || clusterHint != 0) && !FixComparisons.isBetterUpdate(fix, bestFix)) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append("filtered outdated gps location:").append("networkHint=").
                        append(networkHint).append(",clusterHint=").append(clusterHint);

                        // wait for next gps location
                        timeoutScheduler.schedule(timeoutTask);

                        ++gpsStatus;
                    } else {

                        // Example: accuracy 120 m at age 3000 ms passes; accuracy 200 m or age
                        // 8000 ms is rejected. A rejected location replaces the kept candidate
                        // only if its accuracy is no worse and its age is strictly smaller.
                        final double accuracy = fix.accuracy;
                        final long age = fix.age;

                        // minimum standards for gps (within 150 meters over 5 seconds)
                        if (!(accuracy <= 150.0 && age <= 5000L)) {

                            final StringBuilder sb = new StringBuilder();
                            sb.append("filtered gps location:").append("accuracy=").
                            append(accuracy).append(",age=").append(age);

                            if (accuracy <= gpsFix.accuracy && age < gpsFix.age) {

                                this.gpsFix = fix;
                            }

                            // wait for next location
                            timeoutScheduler.schedule(timeoutTask);

                            ++gpsStatus;
                        } else {

                            this.gpsFix = fix;
                            gpsStatus = 3;
                        }                            
                    }
                } else {

                    // wait for next location
                    timeoutScheduler.schedule(timeoutTask);

                    ++gpsStatus;
                }
            }

            // got location or timed out
            if (gpsStatus == 3) {

                // best location so far
                LocationFix currentPosition = this.gpsFix;

                // stop receiving locations, stop timeout thread
                unregisterListeners();

                // test for valid location
                if (currentPosition.time > 0L) {

                    // The kept candidate is checked again because it may be a rejected one; a
                    // candidate that fails, or one without a positive time, falls through to
                    // onLocationTimeout.
                    final double accuracy = currentPosition.accuracy;
                    final long age = currentPosition.age;

                    // minimum standards for gps (within 150 meters over 5 seconds)                        
                    if (!(accuracy <= 150.0 && age <= 5000L)) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append("filtered best gps location:").append("accuracy=").
                        append(accuracy).append(",age=").append(age);
                    } else {

                        // store location as best fix
                        updateBestFix(currentPosition);                        

                        final StringBuilder sb = new StringBuilder();
                        sb.append("currentPosition=").append(currentPosition.time).append(", ").append(currentPosition.getProvider()).append(", ").
                        append(currentPosition.latitude).append(", ").
                        append(currentPosition.longitude).append(", ").
                        append(currentPosition.altitude).append(", ").
                        append(currentPosition.bearing).append(", ").
                        append(currentPosition.speed).append(", ").
                        append(currentPosition.accuracy).append(", ").
                        append(currentPosition.age);

                        // process geofence updates
                        processGeofences();

                        // Returning skips onLocationTimeout; processGeofences has already
                        // scheduled or posted what comes next.
                        return;
                    }
                }

                // Reached when the request produced no usable location; a gps failure does not
                // retry with network.
                onLocationTimeout();
            }
        }
    }


    /**
     * Detects movement between cycles by comparing the previous scan with this one. Each cached
     * access point, identified by bssid, or by ssid when bssid is blank, counts as seen and is
     * removed. It counts as matched if the new scan holds the same identifier. The new results
     * then replace the cache.
     */
    @Override
    public final void onWifiScan(final List<WifiScanResult> res) {

        final Queue<WifiScanResult> scannedAccessPoints = this.scannedAccessPoints;
        final AtomicInteger state = this.fallbackState;

        if (scannedAccessPoints != null && state != null) {

            int numSeen = 0, numMatched = 0;
            final int n = res.size();           

            synchronized (scannedAccessPoints) {                           

                for (final Iterator<WifiScanResult> it = scannedAccessPoints.iterator(); it.hasNext(); ) {

                    final WifiScanResult accessPointKey = it.next();

                    // With an empty new scan, no comparison runs, but cached entries are still
                    // counted and removed.
                    if (n > 0) {

                        String macAddress0 = accessPointKey.bssid;

                        if (macAddress0 == null || macAddress0.trim().length() == 0) {

                            macAddress0 = accessPointKey.ssid;
                        }

                        // only compare identified access points
                        if (macAddress0 != null && macAddress0.trim().length() > 0) {

                            for (int i = 0; i < n; i++) {

                                final WifiScanResult accessPoint = res.get(i);
                                String macAddress1 = accessPoint.bssid;

                                if (macAddress1 == null || macAddress1.trim().length() == 0) {

                                    macAddress1 = accessPoint.ssid;
                                }

                                if (macAddress0.equals(macAddress1)) {

                                    ++numMatched;

                                    break;
                                }
                            }
                        }
                    }

                    // remove wifiScanResult from cache
                    it.remove();
                    ++numSeen;
                }

                // add accessPoints to cache
                for (int i = 0; i < n; i++) {

                    scannedAccessPoints.add(res.get(i));
                }
            }

            final StringBuilder sb = new StringBuilder();
            sb.append("hits=").append(numMatched).append(",").
            append("n=").append(numSeen).append(",").
            append("%=").append((numSeen > 0 ? (1.0d * numMatched) / (1.0d * numSeen) : 0.0d));

            // few known access points left: the device has moved
            if (numSeen == 0 || (1.0d * numMatched) / (1.0d * numSeen) <= 0.5d) {

                // Example: 10 cached points with 4 found again gives 0.4 and flags movement; 6
                // found gives 0.6 and keeps waiting. An empty cache gives numSeen 0 and also flags
                // movement, as does an empty scan. updateTask reads the flag and starts a request
                // instead of waiting for motion.
                state.set(1);

                // stop wifi scan updates
                unregisterWifiListener();
            }           
        }
    }


    /**
     * Resets per-run state and posts the first request; the wake lock taken here is released by
     * scheduleNextUpdate or onPause.
     */
    @Override
    protected final void onStart(final Map extras) {

        // reserve cpu
        final WakeLockDataService wakeLockManager = this.wakeLockManager;
        final LocationEngineProperties settings = this.settings;
        final TaskScheduler updateScheduler = this.updateScheduler;
        final TaskScheduler timeoutScheduler = this.timeoutScheduler;

        // Nothing starts unless configure has run and release has not; in that case the wake lock
        // is not taken.
        if (wakeLockManager != null && settings != null && updateScheduler != null && timeoutScheduler != null) {


            // acquire wake lock
            wakeLockManager.acquireWakeLock(TAG);

            // reset values
            numTimeouts = 0;
            consecutiveTimeouts = 0;

            bestFix = null;
            previousBestFix = null;

            // Two-slot track arrays: addToCluster fills them, and updateDrivingState needs both
            // slots filled.
            clusters = new GeofenceTrack[2];
            recentClusters = new GeofenceTrack[2];

            // parse configuration options
            final Properties properties = settings.properties;
            String value = null;
            passiveUpdates = false;

            if (properties != null && (value = properties.getProperty("geofencePassiveLocationUpdates")) != null && value.trim().length() > 0) {

                // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
                // or blank property leaves passive updates off.
                passiveUpdates = Boolean.parseBoolean(value);
            }

            // reset hint fields
            shiftHints();

            // Both schedulers are started here and stopped in onPause.
            updateScheduler.start();
            timeoutScheduler.start();

            // request first update
            sendMessage(messageStart, null);
        }
    }


    /**
     * Significant motion ends the wait begun by updateTask, and the listeners are removed first.
     * Vehicle motion starts a request. Other motion rotates the hints, tells listeners the service
     * is inactive, and schedules the next cycle, which releases the wake lock.
     */
    @Override
    public final void onMotionDetected(final boolean isVehicle) {

        final SignificantMotionDataService motionDataService = this.motionDataService;

        if (motionDataService != null) {

            // disable motion listener and timeout listener
            motionDataService.removeMotionListener(this);
            motionDataService.removeTimeoutListener(this);

            if (isVehicle) {

                // notify state listeners
                notifyStateListeners(true);

                sendMessage(messageStart, null);   
            } else {

                // shift hints
                shiftHints();

                // notify state listeners
                notifyStateListeners(false);

                // schedule next update
                scheduleNextUpdate();
            }
        }
    }


    /**
     * Drops the references and shuts down both schedulers, so the null checks elsewhere turn later
     * calls into no-ops; the maps and queues are cleared before being dropped.
     */
    @Override
    protected final void release() {

        fallbackState = null;
        geofenceStore = null;
        gpsProvider = null;
        settings = null;

        if (egressCounts != null) {

            egressCounts.clear();
            egressCounts = null;
        }

        if (clusters != null) {

            if (clusters[0] != null) {

                clusters[0] = null;
            }

            if (clusters[1] != null) {

                clusters[1] = null;
            }

            clusters = null;            
        }

        if (recentClusters != null) {

            if (recentClusters[0] != null) {

                recentClusters[0] = null;
            }

            if (recentClusters[1] != null) {

                recentClusters[1] = null;
            }

            recentClusters = null;            
        }

        gpsFix = null;
        networkFix = null;
        bestFix = null;
        previousBestFix = null;

        networkProvider = null;
        passiveProvider = null;

        if (scannedAccessPoints != null) {

            scannedAccessPoints.clear();
            scannedAccessPoints = null;
        }

        if (egressListeners != null) {

            egressListeners.clear();
            egressListeners = null;
        }

        if (ingressListeners != null) {

            ingressListeners.clear();
            ingressListeners = null;
        }

        if (passiveListeners != null) {

            passiveListeners.clear();
            passiveListeners = null;
        }

        if (positionListeners != null) {

            positionListeners.clear();
            positionListeners = null;
        }

        if (stateListeners != null) {

            stateListeners.clear();
            stateListeners = null;
        }

        updateTask = null;
        timeoutTask = null;

        if (updateScheduler != null) {

            updateScheduler.shutdown();
            updateScheduler = null;
        }

        if (timeoutScheduler != null) {

            timeoutScheduler.shutdown();
            timeoutScheduler = null;
        }

        motionDataService = null;
        wakeLockManager = null;
        wifiScanner = null;
    }


    /**
     * Network counterpart of onLocation, with a 450 m accuracy limit and an age limit of 20000 ms,
     * or 5000 ms while a network or cluster hint is set. With such a hint, a stale or failing
     * location ends the request at once. A usable result resets consecutiveTimeouts; a failed one
     * goes to onNetworkTimeout, which may retry with gps.
     */
    @Override
    public final void onNetworkLocation(LocationFix fix) {

        new StringBuilder("onNetworkLocationData:").append(networkStatus);
        
        final LocationFix networkFix = this.networkFix;
        final TaskScheduler timeoutScheduler = this.timeoutScheduler;
        final Runnable timeoutTask = this.timeoutTask;

        // networkFix is null unless a network request was started, so callbacks arriving after a
        // switch to gps are ignored.
        if (networkFix != null && timeoutScheduler != null && timeoutTask != null) {

            if (fix != null) {

                final LocationFix bestFix = this.bestFix;
                final long elapsedTime = fix.time - ((bestFix != null) ? bestFix.time : 0L);

                if (elapsedTime > 0L) {

                    // tighten accuracy bounds if a hint is set
                    if (bestFix != null && (networkHint != 0 || clusterHint != 0) && !FixComparisons.isBetterUpdate(fix, bestFix)) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append("filtered outdated network location:").
                        append("networkHint=").append(networkHint).
                        append(",clusterHint=").append(clusterHint);

                        // evaluate immediately if a hint is set
                        if (networkHint == 1 || clusterHint == 1) {

                            networkStatus = 3;
                        } else {

                            // wait for next location
                            timeoutScheduler.schedule(timeoutTask);

                            ++networkStatus;
                        }
                    } else {

                        final double accuracy = fix.accuracy;
                        final long age = fix.age;
                        // Example: accuracy 300 m at age 8000 ms passes normally but fails while a
                        // hint is set, since 8000 exceeds 5000.
                        final long maxAge = networkHint == 1 || clusterHint == 1 ? fastInterval / 2 : 20000;

                        // minimum standards for network provider (within 450 meters)
                        if (!(accuracy <= 450.0 && age <= maxAge)) {

                            final StringBuilder sb = new StringBuilder();
                            sb.append("filtered network location:").
                            append("accuracy=").append(accuracy).append(",age=").
                            append(age);

                            if (accuracy <= networkFix.accuracy && age < networkFix.age) {

                                this.networkFix = fix;
                            }

                            // evaluate immediately if a hint is set
                            if (networkHint == 1 || clusterHint == 1) {

                                networkStatus = 3;
                            } else {

                                // wait for next location
                                timeoutScheduler.schedule(timeoutTask);

                                ++networkStatus;
                            }
                        } else {

                            this.networkFix = fix;
                            networkStatus = 3;
                        }                            
                    }
                } else {

                    // evaluate immediately if a hint is set
                    if (networkHint == 1 || clusterHint == 1) {

                        networkStatus = 3;
                    } else {

                        // wait for next location
                        timeoutScheduler.schedule(timeoutTask);

                        ++networkStatus;
                    }
                }
            }

            // got location or timed out
            if (networkStatus == 3) {

                // best location so far
                LocationFix currentPosition = this.networkFix;

                // stop receiving locations, stop timeout thread
                unregisterListeners();

                // test for valid location
                if (currentPosition.time > 0L) {

                    final double accuracy = currentPosition.accuracy;
                    final long age = currentPosition.age;
                    final long maxAge = networkHint == 1 || clusterHint == 1 ? fastInterval / 2 : 20000;

                    // minimum standards for network provider
                    if (!(accuracy <= 450.0 && age <= maxAge)) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append("filtered best network location:").
                        append("accuracy=").append(accuracy).append(",age=").
                        append(age);

                        // Treated like a provider timeout, so the retry policy there decides
                        // between gps and waiting.
                        this.onNetworkTimeout();
                    } else {

                        // reset consecutive network timeouts
                        consecutiveTimeouts = 0;

                        // store location
                        updateBestFix(currentPosition);                       

                        final StringBuilder sb = new StringBuilder();
                        sb.append("currentPosition=").append(currentPosition.time).append(", ").
                        append(currentPosition.getProvider()).append(", ").
                        append(currentPosition.latitude).append(", ").
                        append(currentPosition.longitude).append(", ").
                        append(currentPosition.altitude).append(", ").
                        append(currentPosition.bearing).append(", ").
                        append(currentPosition.speed).append(", ").
                        append(currentPosition.accuracy).append(", ").
                        append(currentPosition.age);

                        // process geofence updates
                        processGeofences();

                        return;
                    }
                } else {
                    
                    // try again
                    onNetworkTimeout();
                }
            }
        }
    }


    /**
     * Stops all activity: clears caches, pending egress counts and listener queues, removes sensor
     * and provider listeners, stops both schedulers and releases the wake lock. Pending egress
     * counts are dropped without notification. Nothing is done unless every snapshot is non-null,
     * so a pause after release is ignored.
     */
    @Override
    protected final void onPause(final Map extras) {

        final Queue<WifiScanResult> scannedAccessPoints = this.scannedAccessPoints;
        final Map<GeofenceKey, int[]> egressCounts = this.egressCounts;
        final Queue<EgressListener> egressListeners = this.egressListeners;
        final Queue<IngressListener> ingressListeners = this.ingressListeners;
        final Queue<PassiveListener> passiveListeners = this.passiveListeners;
        final Queue<PositionListener> positionListeners = this.positionListeners;

        final SignificantMotionDataService motionDataService = this.motionDataService;
        final PassiveLocationDataService passiveProvider = this.passiveProvider;
        final TaskScheduler updateScheduler = this.updateScheduler;
        final TaskScheduler timeoutScheduler = this.timeoutScheduler;
        final WakeLockDataService wakeLockManager = this.wakeLockManager;

        if (scannedAccessPoints != null && egressCounts != null &&
                egressListeners != null && ingressListeners != null && passiveListeners != null && 
                positionListeners != null && motionDataService != null && passiveProvider != null &&
                updateScheduler != null && timeoutScheduler != null && wakeLockManager != null) {

            // flush all cached data
            scannedAccessPoints.clear();

            egressCounts.clear();

            egressListeners.clear();
            ingressListeners.clear();
            passiveListeners.clear();
            positionListeners.clear();

            // turn off sensors
            motionDataService.removeMotionListener(this);
            motionDataService.removeTimeoutListener(this);

            if (passiveUpdates) {

                passiveProvider.removeListener(this);
            }

            unregisterWifiListener();

            // stop receiving locations, stop timeout thread
            unregisterListeners();

            updateScheduler.stop();
            timeoutScheduler.stop();

            wakeLockManager.releaseWakeLock(TAG);
        }       
    }


    /**
     * Receives passive-provider locations between cycles, while the listener added by
     * scheduleNextUpdate is registered. An accepted one completes the cycle early: the pending
     * update is cancelled and processGeofences runs.
     */
    @Override
    public final void onPassiveLocation(final LocationFix fix) {

        final PassiveLocationDataService passiveProvider = this.passiveProvider;
        final TaskScheduler updateScheduler = this.updateScheduler;

        if (passiveProvider != null && updateScheduler != null) {

            LocationFix currentPosition = fix;
            final LocationFix bestLocation = this.bestFix; 
            final long elapsedTime = currentPosition.time - 
                    ((bestLocation != null) ? bestLocation.time : 0L);

            // location fix is not outdated
            if (elapsedTime > 0L) {

                // tighten accuracy bounds if a hint is set
                if (bestLocation != null && (networkHint != 0 || clusterHint != 0 || !FixComparisons.isValidUpdate(currentPosition, bestLocation)) && (networkHint != 1 && clusterHint != 1 || !FixComparisons.isBetterUpdate(currentPosition, bestLocation))) {

                    // With no hint set, a location that FixComparisons.isValidUpdate refuses
                    // against bestFix is rejected. With a network or cluster hint of 1, one that
                    // isBetterUpdate refuses is rejected instead; both hints take only the values
                    // 0 and 1.
                    final StringBuilder sb = new StringBuilder();
                    sb.append("filtered outdated ").append(currentPosition.getProvider()).
                    append(" location:").append("networkHint=").append(networkHint).
                    append(",clusterHint").append(clusterHint);

                    return;
                }

                final double accuracy = currentPosition.accuracy;
                final long age = currentPosition.age;

                // gps: within 150 meters over 5 seconds, otherwise within 450 meters
                final boolean gps = currentPosition.isGps();
                final double maxAccuracy = gps ? 150.0 : 450.0;
                // Example: a network location aged 12000 ms passes with no hint but fails with
                // one, where the limit is 5000 ms; a gps location must be within 150 m and 5000 ms
                // either way.
                final long maxAge = gps ? 5000 : ((networkHint != 1 && clusterHint != 1) ? 20000 : fastInterval / 2);

                if (!(accuracy <= maxAccuracy && age <= maxAge)) {

                    final StringBuilder sb = new StringBuilder();
                    sb.append("filtered ").append(currentPosition.getProvider()).
                    append(" location:").append("accuracy=").append(accuracy).
                    append(",age=").append(age);

                    return;
                }

                // store location
                updateBestFix(currentPosition);        

                // stop passive updates and wifi scan updates
                passiveProvider.removeListener(this);
                this.unregisterWifiListener();                    

                // cancel pending update
                updateScheduler.cancel();

                final StringBuilder sb2 = new StringBuilder();
                sb2.append("currentPosition=").append(currentPosition.time).append(", ").
                append(currentPosition.getProvider()).append(", ").
                append(currentPosition.latitude).append(", ").
                append(currentPosition.longitude).append(", ").
                append(currentPosition.altitude).append(", ").
                append(currentPosition.bearing).append(", ").
                append(currentPosition.speed).append(", ").
                append(currentPosition.accuracy).append(", ").
                append(currentPosition.age);

                // process geofence updates
                processGeofences();
            } else {

                final StringBuilder sb = new StringBuilder();
                sb.append("filtered ").append(currentPosition.getProvider()).
                append(" location:").append("elapsedTime=").append(elapsedTime);
            }
        }
    }


    /**
     * Notify registered listeners of state change.
     *
     * @param isActive true for active
     */
    final void notifyStateListeners(final boolean isActive) {

        // Same snapshot, lock and logging pattern, for the state queue.
        final Queue<StateListener> stateListeners = this.stateListeners;

        if (stateListeners != null) {

            synchronized (stateListeners) {

                for (final StateListener listener : stateListeners) {
                    
                    try {
                        
                        listener.onStateChanged(isActive);
                    } catch (final Exception e) {
                        
                        e.printStackTrace();                                        

                        Logger.error(TAG, e);
                    }
                }
            }
        }
    }


    /**
     * Handles a failed network request, reported by the provider or by a rejected result. gps is
     * tried next only if it is available and either a hint is 1 or this is an odd-numbered
     * consecutive failure. With no hints, failure 1 retries on gps, failure 2 waits for the next
     * cycle, and failure 3 tries gps again.
     */
    @Override
    public final void onNetworkTimeout() {

        final LocationDataService gpsProvider = this.gpsProvider;

        if (gpsProvider != null) {

            // increment timeout counter
            ++numTimeouts;
            ++consecutiveTimeouts;

            // stop receiving locations
            unregisterListeners();                     

            // check for valid fallback
            if (!gpsProvider.isAvailable() || (networkHint != 1 && clusterHint != 1 && consecutiveTimeouts % 2 != 1)) {

                if (networkHint == 1) {

                    // clear deferred egress confirmation requests
                    flushEgress();
                }

                // keep thread active
                scheduleNextUpdate();

                return;
            }

            // network timeout
            networkTimeout = 1;

            // retry with gps
            startLocationUpdates();
        }
    }


    /**
     * Called after a failed gps attempt. Unlike onNetworkTimeout, it never retries with another provider
     * and leaves consecutiveTimeouts unchanged.
     */
    @Override
    public final void onLocationTimeout() {

        // increment timeout counter
        ++numTimeouts;

        // stop receiving locations
        unregisterListeners();

        // clear deferred egress confirmation requests
        if (networkHint == 1) {

            // Pending egress breaches are reported without their second confirmation, since this
            // request could not supply one.
            flushEgress();
        }

        // keep thread active
        scheduleNextUpdate();
    }


    /**
     * The significant-motion wait expired; this is treated as movement, so listeners hear active
     * and a request starts.
     */
    @Override
    public final void onTimeout() {

        final SignificantMotionDataService motionDataService = this.motionDataService;

        if (motionDataService != null) {

            // disable motion listener and timeout listener
            motionDataService.removeMotionListener(this);
            motionDataService.removeTimeoutListener(this);

            // notify state listeners
            notifyStateListeners(true);

            sendMessage(messageStart, null);              
        }            
    }


    /**
     * Removes only the listeners of the current locationSource and cancels the timeout scheduler;
     * called whenever a request ends or is abandoned.
     */
    final void unregisterListeners() {

        final NetworkLocationDataService networkProvider = this.networkProvider;
        final LocationDataService gpsProvider = this.gpsProvider;
        final TaskScheduler timeoutScheduler = this.timeoutScheduler;

        if (networkProvider != null && gpsProvider != null && timeoutScheduler != null) {

            if (locationSource == 0) {

                networkProvider.removeListener(this);
                networkProvider.removeTimeoutListener(this);
            } else if (locationSource == 1) {

                gpsProvider.removeListener(this);
                gpsProvider.removeTimeoutListener(this);
            }

            // stop timeout thread
            timeoutScheduler.cancel();
        }
    }


    /**
     * Stops wifi comparisons. It is called once movement is flagged, when updateTask proceeds
     * without a flag, on pause, and when a passive location is accepted.
     */
    final void unregisterWifiListener() {

        final WifiScanDataService wifiScanner = this.wifiScanner;

        // stop wifi scan updates
        if (wifiScanner != null) {

            wifiScanner.removeWifiListener(this);
        }
    }
}
