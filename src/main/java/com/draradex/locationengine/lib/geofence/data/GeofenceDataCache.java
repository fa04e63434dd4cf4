/*
 * Keeps an in-memory spatial index of geofences and decides, on each location update, which
 * geofences are near the fix and which have been entered or left. Add, remove and update events
 * from the geofence manager arrive through GeofenceEventRelay, are posted to the service message
 * queue, and handleMessage applies them to quadkeyIndex, which files each geofence under the
 * single tile key chosen by quadkeyOf. updateLocation gathers the active geofences plus those
 * indexed around the fix, rebuilds breachQueue and moves geofences into or out of activeQueue;
 * findBreaches and triggerEgress read the same index, queues and thresholds. onStart does nothing
 * unless onInit has set source, and once onDestroy nulls the structures the public methods return
 * null or false, or do nothing.
 */
package com.draradex.locationengine.lib.geofence.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.MessageQueueService;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.GeofenceManager.GeofenceListener;
import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.GeofenceBreach;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.GeoMath;
import com.draradex.maputils.TileIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

// In-memory geofence index keyed by quadkey.
//
// Geofence add, remove and update events are relayed through the service message queue.
// Location updates refresh the active queue (geofences with an enabled ingress) and the breach
// queue (geofences near the current position), and return the breach queue. Both queues are
// synchronized so that clients on other threads see consistent results.
public final class GeofenceDataCache extends MessageQueueService implements GeofenceListener {

    // controls relay of change events to this cache from the central geofence manager
    /*package*/ static final class GeofenceEventRelay implements GeofenceListener {
        /**
         * Each callback only posts a message, so the index is changed on the service queue rather
         * than on the manager's calling thread; once onDestroy nulls cache, later events are
         * dropped.
         */
        GeofenceEventRelay(GeofenceDataCache cache) {
            this.cache = cache;
        }

        @Override
        public void onGeofenceAdded(Geofence g) {
            // Reading the field once into a local means a concurrent null write from onDestroy
            // cannot land between the null check and the sendMessage call.
            final GeofenceDataCache cache = this.cache;
            if (cache != null) {
                cache.sendMessage(GeofenceDataCache.M_GEOFENCE_ADD, g);
            }
        }

        @Override
        public void onGeofenceRemoved(Geofence g) {
            final GeofenceDataCache cache = this.cache;
            if (cache != null) {
                cache.sendMessage(GeofenceDataCache.M_GEOFENCE_REMOVE, g);
            }
        }

        @Override
        public void onGeofenceUpdated(Geofence g) {
            final GeofenceDataCache cache = this.cache;
            if (cache != null) {
                cache.sendMessage(GeofenceDataCache.M_GEOFENCE_UPDATE, g);
            }
        }

        /*package*/ GeofenceDataCache cache;
    }

    // ingress threshold passed to every geofence breach check
        private static final double INGRESS_THRESHOLD = 0.25;

	/**
	 * Egress threshold used by findBreaches and triggerEgress until the first updateLocation
	 * replaces it with its egressSigma argument.
	 */
	private static final double INITIAL_EGRESS_THRESHOLD = 2.32;
    
	/**
	 * Message codes posted by GeofenceEventRelay and dispatched in handleMessage; any other code
	 * is ignored there.
	 */
	private static final int M_GEOFENCE_ADD = 0;
	private static final int M_GEOFENCE_REMOVE = 1;
	private static final int M_GEOFENCE_UPDATE = 2;
	
	/**
	 * Each threshold is a double stored as its raw bits, because the JDK has no atomic double;
	 * readers convert back with Double.longBitsToDouble. updateLocation rewrites the ingress value
	 * with the same constant each time, so only the egress value changes.
	 */
	AtomicLong ingressThreshold = new AtomicLong(Double.doubleToLongBits(INGRESS_THRESHOLD));
        AtomicLong egressThreshold = new AtomicLong(Double.doubleToLongBits(INITIAL_EGRESS_THRESHOLD));
	
	/**
	 * The name passed to the superclass labels this service's message queue.
	 */
	public GeofenceDataCache() {
            super("GeofenceDataService");
	}

	/**
	 * Maps a quadkey from quadkeyOf, at level 15 or coarser, to the geofences filed under it.
	 * Compound read-modify steps lock on the map itself, so a scan never sees a list being
	 * changed.
	 */
	Map<String, List<Geofence>> quadkeyIndex = new ConcurrentHashMap<String, List<Geofence>>();
	/**
	 * Geofences currently treated as entered; entries are unique by GeofenceKey as long as they
	 * are added through addActive or addIngress, and every traversal locks on the queue.
	 */
	Queue<Geofence> activeQueue = new ConcurrentLinkedQueue<Geofence>();
        /**
         * Rebuilt from scratch by each updateLocation; it holds every candidate geofence examined
         * for that fix, not only those that breach.
         */
        public Queue<Geofence> breachQueue = new ConcurrentLinkedQueue<Geofence>();
	/**
	 * Set in onInit; onStart loads geofences from it and registers the relay, and onStop
	 * unregisters the relay.
	 */
	GeofenceManager source;
	
	// last known location
        public LocationFix location;
	
	// reusable output for GeoMath.tileIndex
	TileIndex tileResult;
	
	/**
	 * Registered with source in onStart and detached in onDestroy by nulling its cache field.
	 */
	GeofenceEventRelay relay = new GeofenceEventRelay(this);
	/**
	 * Orders breaches by increasing distance; Double.compare places NaN distances last.
	 */
	Comparator<GeofenceBreach> breachOrder = new Comparator<GeofenceBreach> () {
		@Override
		public int compare(GeofenceBreach b1, GeofenceBreach b2) {
			return Double.compare(b1.distance, b2.distance);  // sort in increasing distance order
		}		
	};
	
	/**
	 * Appends g under the queue lock unless a geofence with the same key is already present. It
	 * returns true only when it added g, and updateLocation uses that to decide whether to set
	 * ingressEnabled.
	 */
	private boolean addActive(Geofence g) {

            Queue<Geofence> queue = this.activeQueue;
            if (null != queue) {
                GeofenceKey key = g.getKey();
                synchronized (queue) {
                    for (Geofence r : queue) {
                        if (key.equals(r.getKey())) {
                            return false;
                        }
                    }
                    queue.add(g);
                    return true;
                }
            }
            return false;
        }
		
	/**
	 * Picks the finest tile, from level 15 down to level 1, that alone covers the geofence's
	 * bounding box. The geofence can then be found from any fix whose nearby tiles lie inside that
	 * tile or are the tile itself.
	 */
	private static String quadkeyOf(Geofence g) {
		final double lat = g.latitude;
		final double lng = g.longitude;
		final double radius = g.radius;
		final BoundingBox bb = GeoMath.boundingBox(lat, lng, radius);

		// Example: if the box spans tiles x=100..101 at level 15, two keys are found; at level 14
		// both map to x=50, one key is found and that 14-digit key is returned.
		for (int level = 15; level > 0; --level) {
                    final int numTiles = (int)Math.pow(2, level);
                    final TileIndex indexLowerLeft = GeoMath.tileIndex(bb.lat1.doubleValue(), bb.lng1.doubleValue(), level, null);
                    final TileIndex indexUpperRight = GeoMath.tileIndex(bb.lat2.doubleValue(), bb.lng2.doubleValue(), level, null);
                    final int xmin = indexLowerLeft.x;
                    final int xmax = indexUpperRight.x;
                    final int ymin = indexLowerLeft.y;
                    final int ymax = indexUpperRight.y;
                    // Clamping to 0..2^level-1 keeps boxes that cross the map edge from producing
                    // tile indices outside the grid.
                    final int x1clamped = Math.max(xmin, 0);
                    final int x2clamped = Math.min(xmax, numTiles - 1);
                    final int y1clamped = Math.max(ymin, 0);
                    final int y2clamped = Math.min(ymax, numTiles - 1);

                    Set<String> quadkeys = new HashSet<String>();
                    int numQuadkeys = 0;

                    // count the distinct quadkeys covering the bounding box, stopping at two
                    loopi:
                    for (int x = x1clamped; x <= x2clamped; ++x) {
                        for (int y = y1clamped; y <= y2clamped; ++y) {
                            // Two distinct keys already rule this level out, so the scan stops
                            // early instead of visiting every tile of a large box.
                            if (numQuadkeys >= 2) {
                                break loopi;
                            }
                            final String quadkey = GeoMath.quadkey(x, y, level);
                            if (quadkeys.add(quadkey)) {
                                ++numQuadkeys;
                            }
                        }
                    }
                    // found a single quadkey in the bounding box
                    if (numQuadkeys == 1) {
                        return quadkeys.iterator().next();
                    }
                }
		{
                    // Reached only when no level from 15 to 1 gave exactly one key; the geofence
                    // is then filed under the level-15 tile of its centre.
                    final TileIndex index = GeoMath.tileIndex(lat, lng, 15, null);
                    return GeoMath.quadkey(index.x, index.y, 15);
		}
	}

        // if the last known location reports an egress from the active geofence with the given key,
        // removes that geofence from the active queue, enables its egress and returns the breach
        public GeofenceBreach triggerEgress(GeofenceKey key) {
            // Copied into locals so a concurrent onDestroy cannot null a field between the null
            // check and its use.
            final Queue<Geofence> activeQueue = this.activeQueue;
            final LocationFix location = this.location;
            final AtomicLong ingressThreshold = this.ingressThreshold;
            final AtomicLong egressThreshold = this.egressThreshold;

            if (null != activeQueue && null != ingressThreshold && null != egressThreshold) {
                synchronized (activeQueue) {
                    for (Iterator<Geofence> iterator = activeQueue.iterator(); iterator.hasNext();) {
                        final Geofence g = iterator.next();
                        if (key.equals(g.getKey())) {
                            // The breach is measured against the last fix stored by
                            // updateLocation, not a new one, using the current thresholds.
                            final GeofenceBreach geofenceBreach = new GeofenceBreach(g, location,
                                Double.longBitsToDouble(ingressThreshold.get()), Double.longBitsToDouble(egressThreshold.get()));
                            // Only a real egress removes the geofence, through the iterator while
                            // the lock is held. Otherwise the loop continues and the method ends
                            // with null, as it also does for a key that is not active.
                            if (geofenceBreach.egress) {
                                iterator.remove();
                                g.ingressEnabled = false;
                                g.egressEnabled = true;
                                return geofenceBreach;
                            }
                            new StringBuilder().append("trigger false egress cancelled:").append(key);
                        }
                    }
                }
            }
            return null;
        }

        // returns a sorted list of geofence breaches (via breachOrder), where each geofence breach reports the distance from
        // the corresponding geofence to the input location

        public List<GeofenceBreach> findBreaches(LocationFix location) {
            // Unlike updateLocation, this method changes no state and reports every nearby
            // geofence, breached or not, with its distance from the given fix.
            final AtomicLong ingressThreshold = this.ingressThreshold;
            final AtomicLong egressThreshold = this.egressThreshold;
            final Map<String, List<Geofence>> index = this.quadkeyIndex;
            final Comparator<GeofenceBreach> breachOrder = this.breachOrder;

            if (null != ingressThreshold && null != egressThreshold && null != index && null != breachOrder) {
                final List<GeofenceBreach> result = new ArrayList<GeofenceBreach>();
                final double ingressSigma = Double.longBitsToDouble(ingressThreshold.get());
                final double egressSigma = Double.longBitsToDouble(egressThreshold.get());
                final Set<String> scanned = new HashSet<String>();                

                // A local TileIndex keeps this unsynchronized method from sharing the tileResult
                // field that updateLocation fills.
                final TileIndex tileResult = new TileIndex();

                // widen the search two quadkey levels at a time until some breach is found
                int keyLength = 15;
                // The key length steps 15, 13, 11 … 1 and stops at the first level that yields any
                // geofence. Each step of 2 makes a tile 4 times wider, so the 3x3 window at level
                // 13 covers 12x12 level-15 tiles.
                for (; result.isEmpty() && keyLength > 0; keyLength -= 2) {

                    // Clearing lets a quadkey already seen at the previous level be matched again
                    // at the wider one; the set is empty anyway on the first pass.
                    if (keyLength < 15) {
                        scanned.clear();
                    }
                    // find the tile containing this location at the current keylength and scan the 9 adjacent tiles
                    GeoMath.tileIndex(location.latitude, location.longitude, keyLength, tileResult);
                    final int centerX = tileResult.x;
                    final int centerY = tileResult.y;

                    // The 3x3 block of tiles around the fix catches geofences filed under a
                    // neighbouring tile when the fix lies near a tile edge.
                    for (int x = centerX - 1; x <= centerX + 1; ++x) {
                        for (int y = centerY - 1; y <= centerY + 1; ++y) {

                            final String quadkey = GeoMath.quadkey(x, y, keyLength);

                            synchronized (index) {
                                final Set<String> indexedQuadkeys = index.keySet();
                                for (String indexedQuadkey : indexedQuadkeys) {
                                    final int indexedQuadkeyLength = indexedQuadkey.length();
                                    List<Geofence> indexedGeofences = null;
                                    // An indexed key matches when it is a shorter prefix of the
                                    // neighbour key (a coarser tile containing it) or starts with
                                    // the neighbour key (the same or a finer tile inside it).
                                    if (indexedQuadkeyLength < keyLength && quadkey.startsWith(indexedQuadkey) 
                                        || indexedQuadkeyLength >= keyLength && indexedQuadkey.startsWith(quadkey)) {
                                        // The scanned set stops one indexed key, which can match
                                        // several of the 9 neighbours, from adding its geofences
                                        // more than once per level.
                                        if (scanned.add(indexedQuadkey)) {
                                            indexedGeofences = index.get(indexedQuadkey);
                                        }
                                    }
                                    final int n = null != indexedGeofences ? indexedGeofences.size() : 0;
                                    if (n > 0) {
                                        new StringBuilder().append("quadkey=").append(indexedQuadkey).append(",numGeofenceList=").append(n);
                                        for (int i = 0; i < n; ++i) {
                                            final Geofence g = indexedGeofences.get(i);
                                            // Every geofence found gets a breach record whatever
                                            // its ingress or egress result, so callers can rank
                                            // all nearby geofences by distance.
                                            final GeofenceBreach gf = new GeofenceBreach(g, location, ingressSigma, egressSigma);
                                            result.add(gf);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The sort is stable, so breaches with equal distance keep their scan order.
                Collections.sort(result, breachOrder);
                return result;
            }
            // Only reached after onDestroy has nulled the thresholds, index or comparator.
            return null;
        }

	/**
	 * Synchronized so that only one location update at a time writes location, the thresholds and
	 * the shared tileResult. The returned queue is the live breachQueue, and the method returns
	 * null once onDestroy has run.
	 */
	public synchronized Queue<Geofence> updateLocation(LocationFix location, double egressSigma) {

            // the following references must be non-null to obtain a result
            
            final AtomicLong ingressThreshold = this.ingressThreshold;
            final AtomicLong egressThreshold = this.egressThreshold;
            final TileIndex tileResult = this.tileResult;
            final Queue<Geofence> breachQueue = this.breachQueue;
            final Map<String, List<Geofence>> index = this.quadkeyIndex;
            final Queue<Geofence> activeQueue = this.activeQueue;
            
            if (null != ingressThreshold && null != egressThreshold 
                && null != tileResult && null != breachQueue 
                && null != index && null != activeQueue) {

                // Updating the stored thresholds lets later triggerEgress and findBreaches calls
                // measure breaches the same way this update did.
                this.ingressThreshold.set(Double.doubleToLongBits(INGRESS_THRESHOLD));
                this.egressThreshold.set(Double.doubleToLongBits(egressSigma));
                this.location = location;

                // build a list of all the geofences to check locations against
                final List<Geofence> geofenceList = new ArrayList<Geofence>();

                // Active geofences are always re-checked, even when the fix has moved far from
                // their tiles, so that an egress from them can still be detected.
                synchronized (activeQueue) {
                    for (Geofence g : activeQueue) {
                        geofenceList.add(g);
                    }
                }                    

                // find the tile containing this location at key length 15 and scan the 9 adjacent tiles
                GeoMath.tileIndex(location.latitude, location.longitude, 15, tileResult);
                final int centerX = tileResult.x;
                final int centerY = tileResult.y;
                // The level is read back from tileResult, the 15 that was just requested.
                final int keyLength = tileResult.level;

                final Set<String> scanned = new HashSet<String>();
                for (int x = centerX - 1; x <= centerX + 1; ++x) {
                    for (int y = centerY - 1; y <= centerY + 1; ++y) {

                        final String quadkey = GeoMath.quadkey(x, y, keyLength);
                        List<Geofence> indexedGeofences;

                        synchronized (index) {
                            final Set<String> indexedQuadkeys = index.keySet();
                            for (String indexedQuadkey : indexedQuadkeys) {
                                // Only the prefix test is needed here, because quadkeyOf never
                                // files a geofence finer than level 15, so any matching key is the
                                // neighbour tile itself or a coarser tile containing it.
                                if (quadkey.startsWith(indexedQuadkey) && scanned.add(indexedQuadkey)) {
                                    indexedGeofences = index.get(indexedQuadkey);
                                } else {
                                    indexedGeofences = null;
                                }
                                final int n = null != indexedGeofences ? indexedGeofences.size() : 0;
                                if (n > 0) {
                                    new StringBuilder().append("quadkey=").append(indexedQuadkey).append(",numGeofenceList=").append(n);
                                    geofenceList.addAll(indexedGeofences);
                                }
                            }
                        }
                    }
                }

                // we must perform the following updates together so other threads will always obtain consistent results
                
                final Set<GeofenceKey> alreadyProcessed = new HashSet<GeofenceKey>();
                final Set<GeofenceKey> centerCrossings = new HashSet<GeofenceKey>();
                
                // Clearing and refilling happen under one lock so readers see either the old set
                // or the complete new one. addActive takes the activeQueue lock inside this one,
                // so the nesting order is breachQueue and then activeQueue.
                synchronized (breachQueue) {

                    breachQueue.clear();

                    // now consider each geofence in the combined list
                    
                    for (int i = 0, n = geofenceList.size(); i < n; ++i) {
                        final Geofence g = geofenceList.get(i);
                        final GeofenceKey key = g.getKey();
                        
                        // A geofence can appear both in activeQueue and in the index, so only the
                        // first copy of each key is evaluated.
                        if (!alreadyProcessed.add(key)) {
                            continue;
                        }

                        final GeofenceBreach geofenceBreach = new GeofenceBreach(g, location, INGRESS_THRESHOLD, egressSigma);

                        new StringBuilder().append("geofenceBreach=").append(geofenceBreach);
                        // Both flags are reset below; ingressEnabled is set again only when
                        // addActive newly adds the geofence in this call.
                        g.lastBreach = geofenceBreach;

                        // disable ingress and egress triggers, will enable as necessary later
                        
                        g.ingressEnabled = g.egressEnabled = false;

                        // consider the location's position relative to this geofence
                        if (geofenceBreach.ingress) {
                            // enable this geofence ingress granule as trigger for the current location
                            if (addActive(g)) {
                                // If the geofence was already active, addActive returns false and
                                // ingressEnabled stays false after the reset above.
                                g.ingressEnabled = true;
                            }
                        } else if (geofenceBreach.egress) {
                            // mark this geofence for removal from the active queue with its egress enabled
                            centerCrossings.add(key);
                        } else {
                            // a zero center distance with equal sigmas is also treated as an ingress
                            if (0d == geofenceBreach.distanceCenter && geofenceBreach.sigma0 == geofenceBreach.sigma1) {
                                // A fix exactly at the centre, with equal sigma0 and sigma1, is
                                // handled like an ingress even though the breach reports neither
                                // ingress nor egress.
                                if (addActive(g)) {
                                    g.ingressEnabled = true;
                                }
                            }
                        }
                        // Every evaluated candidate goes into the queue, whatever its breach
                        // state.
                        breachQueue.add(g);
                    }
                }
                
                // Egress removals are done after the breachQueue lock is released, in a separate
                // pass that also sets egressEnabled on each removed geofence.
                synchronized (activeQueue) {
                    for (Iterator<Geofence> iterator = activeQueue.iterator(); iterator.hasNext();) {
                        final Geofence g = iterator.next();
                        final GeofenceKey key = g.getKey();                
                        if (centerCrossings.contains(key)) {
                            g.egressEnabled = true;
                            iterator.remove();
                        }
                    }
                }
            }
            return breachQueue;
	}
	/**
	 * Runs the three listener methods on the service queue for events posted by the relay; the
	 * data object is cast to Geofence without a check.
	 */
	@Override
	protected void handleMessage(int msg, Object data) {
            switch (msg) {
            case M_GEOFENCE_ADD:
                onGeofenceAdded((Geofence)data);
                break;
                
            case M_GEOFENCE_REMOVE:
                onGeofenceRemoved((Geofence)data);
                break;
                
            case M_GEOFENCE_UPDATE:
                onGeofenceUpdated((Geofence)data);
                break;
            }
	}

	@Override
	protected void onInit(EngineContext engine) {
            // The engine context must be a GeofenceService, otherwise the cast throws
            // ClassCastException.
            this.source = ((GeofenceService)engine).geofenceManager;
	}

	@Override
        public void onGeofenceAdded(Geofence g) {
            // Adds g under its quadkey unless a geofence with the same key is already filed under
            // that key; a copy under a different quadkey is not detected.
            Map<String, List<Geofence>> index = this.quadkeyIndex;
            if (null != index) {
                final GeofenceKey key = g.getKey();
                final String quadkey = quadkeyOf(g);

                synchronized (index) {
                    final Set<String> indexedQuadkeys = index.keySet();                    
                    for (String indexedQuadkey : indexedQuadkeys) {
                        // Matching walks the key set under the lock rather than calling get, so
                        // the lookup and the append happen as one step.
                        if (quadkey.equals(indexedQuadkey)) {                            
                            final List<Geofence> geofenceList = index.get(indexedQuadkey);
                            for (int i = 0, n = geofenceList.size(); i < n; ++i) {
                                Geofence r = geofenceList.get(i);
                                if (key.equals(r.getKey())) {
                                    return;
                                }
                            }
                            geofenceList.add(g);
                            return;
                        }
                    }
                    // No existing key matched, so a new single-entry list is created for this
                    // quadkey.
                    List<Geofence> geofenceList = new ArrayList<Geofence>();
                    geofenceList.add(g);
                    index.put(quadkey, geofenceList);
                }
            }
        }

	/**
	 * Loads every geofence from the manager into the index, restores saved active state and only
	 * then registers the relay. Events that arrive after that point are queued as messages instead
	 * of racing the initial load.
	 */
	@Override
	protected void onStart(Map params) {
		final GeofenceManager source = this.source;
		final Map<String, List<Geofence>> index = this.quadkeyIndex;
		final Queue<Geofence> activeQueue = this.activeQueue;
		final GeofenceEventRelay listener = this.relay;

		if (null != source && null != index && null != activeQueue && null != listener) {

                    // updateLocation checks that tileResult is not null, so location updates
                    // before onStart, or after onStop, return breachQueue unchanged.
                    this.tileResult = new TileIndex();
                    final Queue<Geofence> geofenceQueue = source.getGeofences();
                    if (null != geofenceQueue) {
                        // The optional ingressGeofenceKeys entry lists keys of geofences that were
                        // active before; with null params nothing is restored.
                        final List<GeofenceKey> ingressGeofenceKeys = null != params ? (List<GeofenceKey>)params.get("ingressGeofenceKeys") : null;                    
                        for (Geofence g : geofenceQueue) {
                            final GeofenceKey key = g.getKey();
                            
                            final String quadkey = quadkeyOf(g);
                            
                            List<Geofence> quadkeyIndexList = index.get(quadkey);
                            if (null == quadkeyIndexList) {
                                quadkeyIndexList = new ArrayList<Geofence>();
                                index.put(quadkey, quadkeyIndexList);
                            }
                            // No duplicate check is made here, so a manager queue holding the same
                            // key twice files it twice.
                            quadkeyIndexList.add(g);
                            
                            new StringBuilder().append(quadkey).append("->").append(g);
                            
                            if (null != ingressGeofenceKeys) {
                                for (GeofenceKey candidate : ingressGeofenceKeys) {
                                    // restore the saved ingress state of this geofence
                                    if (key.equals(candidate)) {
                                        g.ingressEnabled = true;
                                        // Restored geofences are added directly, without the key
                                        // check that addActive performs.
                                        activeQueue.add(g);
                                        new StringBuilder().append("adding saved ingress:").append(candidate);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Registration comes last; onStop removes this same listener.
                    source.addListener(listener);
		}	
	}

	/**
	 * Nulls every field the public methods check, so later calls return null or false, or do
	 * nothing, instead of using cleared state.
	 */
	@Override
	protected void onDestroy() {
            this.egressThreshold = null;
            this.ingressThreshold = null;
            this.breachOrder = null;
            this.source = null;
            
            final GeofenceEventRelay listener = this.relay;
            if (null != listener) {
                // Nulling the relay's cache makes it drop events from a manager that still holds
                // it, since onDestroy itself does not call removeListener.
                listener.cache = null;                
                this.relay = null;
            }

            final Map<String, List<Geofence>> index = this.quadkeyIndex;
            if (null != index) {
                index.clear();            
                this.quadkeyIndex = null;
            }
            this.location = null;
            
            final Queue<Geofence> activeQueue = this.activeQueue;
            if (null != activeQueue) {
                activeQueue.clear();
                this.activeQueue = null;
            }
            
            final Queue<Geofence> breachQueue = this.breachQueue;
            if (null != breachQueue) {
                breachQueue.clear();
                this.breachQueue = null;
            }
            this.tileResult = null;
	}

	/**
	 * Removes the geofence with g's key from the index and, only if one was found, from
	 * breachQueue and activeQueue too.
	 */
	@Override
        public void onGeofenceRemoved(Geofence g) {
            Map<String, List<Geofence>> index = this.quadkeyIndex;
            Queue<Geofence> breachQueue = this.breachQueue;
            Queue<Geofence> activeQueue = this.activeQueue;
            
            if (null != index && null != breachQueue && null != activeQueue) {

                final GeofenceKey key = g.getKey();
                // The quadkey is computed from g's current centre and radius, so only the list for
                // that tile is searched.
                final String quadkey = quadkeyOf(g);
                
                synchronized (index) {
                    int erased = 0;                
                    // The loop stops after the iteration that erases an entry, because at most one
                    // entry per key is removed.
                    for (final Iterator<String> iterator = index.keySet().iterator(); iterator.hasNext() && 0 == erased;) {
                        final String indexedQuadkey = iterator.next();                        
                        if (quadkey.equals(indexedQuadkey)) {                        
                            final List<Geofence> geofenceList = index.get(indexedQuadkey);
                            for (int i = 0, n = geofenceList.size(); i < n; ++i) {
                                final Geofence candidate = geofenceList.get(i);                        
                                if (key.equals(candidate.getKey())) {
                                    geofenceList.remove(i);
                                    ++erased;
                                    break;
                                }
                            }
                        } 
                        // An emptied list is dropped from the index so the scans in findBreaches
                        // and updateLocation skip its key.
                        if (erased > 0 && index.get(indexedQuadkey).size() == 0) {
                            iterator.remove();
                        }                    
                    }
                    // When no indexed entry was removed, the queues are left untouched.
                    if (0 == erased) {
                        return;
                    }
                }

                // The three locks are taken one after another and never nested, so removal cannot
                // wait on the breachQueue-then-activeQueue nesting used by updateLocation.
                synchronized (breachQueue) {
                    for (Iterator<Geofence> iterator = breachQueue.iterator(); iterator.hasNext();) {
                        final Geofence candidate = iterator.next();
                        if (key.equals(candidate.getKey())) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                synchronized (activeQueue) {
                    for (Iterator<Geofence> iterator = activeQueue.iterator(); iterator.hasNext();) {
                        final Geofence candidate = iterator.next();
                        if (key.equals(candidate.getKey())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
	}
	/**
	 * Clears the index and queues and stops relaying events, but keeps the structures; onStart can
	 * refill them from the manager.
	 */
	@Override
	protected void onStop(Map params) {
		final Map<String, List<Geofence>> index = this.quadkeyIndex;
		final Queue<Geofence> breachQueue = this.breachQueue;
		final Queue<Geofence> activeQueue = this.activeQueue;
		final GeofenceManager source = this.source;
		final GeofenceEventRelay listener = this.relay;

		if (null != index && null != breachQueue && null != activeQueue && null != source && null != listener) {
			index.clear();
			breachQueue.clear();
			activeQueue.clear();
			this.location = null;
			this.tileResult = null;
			
			// Done last, after the data is cleared; onDestroy also detaches the relay.
			source.removeListener(listener);
		}
	}

	/**
	 * Looks for the indexed geofence with g's key in every list, since its tile may have changed
	 * with its geometry.
	 */
	@Override
        public void onGeofenceUpdated(Geofence g) {
            Map<String, List<Geofence>> index = this.quadkeyIndex;
            
            if (null != index) {
                final GeofenceKey key = g.getKey();
                final String quadkey = quadkeyOf(g);
                synchronized (index) {
                    for (final String indexedQuadkey : index.keySet()) {
                        final List<Geofence> geofenceList = index.get(indexedQuadkey);
                        for (int i = 0, n = geofenceList.size(); i < n; ++i) {
                            final Geofence candidate = geofenceList.get(i);
                            if (key.equals(candidate.getKey())) {
                                // When the new geometry still maps to the same tile, the indexed
                                // entry stays where it is and only updateFrom is called.
                                if (quadkey.equals(indexedQuadkey)) {
                                    g.updateFrom(candidate);
                                } else {
                                    // When the tile changed, the entry is removed and g is
                                    // re-added under its new key. The lock on index is reentrant,
                                    // so both calls can take it again. The removal also drops the
                                    // geofence from activeQueue and breachQueue.
                                    onGeofenceRemoved(candidate);
                                    onGeofenceAdded(g);
                                }
                                // Returning straight after the change means the key-set iteration
                                // is not continued over a modified map.
                                return;
                            }
                        }
                    }
                }
            }
	}


        // returns true if the geofence is in the active queue
        
	public boolean isActive(Geofence g) {
            
            // Scans under the queue lock, matching by key rather than by object identity.
            Queue<Geofence> queue = this.activeQueue;
            if (null != queue) {
                GeofenceKey key = g.getKey();
                synchronized (queue) {
                    for (Geofence r : queue) {
                        if (key.equals(r.getKey())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

	// adds the geofence to the active queue unless already present, disabling its egress
	public void addIngress(Geofence g) {
            // Same key check as addActive, but it also disables egress on a newly added geofence
            // and does not set ingressEnabled.
            Queue<Geofence> queue = this.activeQueue;
            if (null != queue) {
                GeofenceKey key = g.getKey();
                synchronized (queue) {
                    for (Geofence r : queue) {
                        if (key.equals(r.getKey())) {
                            return;
                        }
                    }
                    queue.add(g);
                    g.egressEnabled = false;
                }
            }
	}
}
