/*
 * Watches, after a STATIONARY_START event, for signs that a device believed stationary has begun
 * to move, and ends that state when it judges so. startDetection arms a significant-motion wakeup
 * (or, without hardware wake-up, a check scheduled on the thread pool), proximity changes, passive
 * location fixes and Wi-Fi scans. A trigger disarms them all through stopDetection and asks
 * significantMotionFeature for a motion check. A false answer re-arms detection, while a true
 * answer, a motion timeout or passive fixes that disagree beyond their accuracy send
 * STATIONARY_END, which disarms everything, deactivates and passes the event on. Event names are
 * matched with ==, which holds for string literals because Java interns them.
 */
package com.draradex.locationengine.lib.statemachine.termination;

import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.model.WifiScanResult;
import com.draradex.locationengine.lib.statemachine.StateMachine;
import com.draradex.locationengine.lib.statemachine.feature.PassiveLocationFeature;
import com.draradex.locationengine.lib.statemachine.feature.ProximityChangeFeature;
import com.draradex.locationengine.lib.statemachine.feature.SignificantMotionFeature;
import com.draradex.locationengine.lib.statemachine.feature.WifiScanFeature;
import com.draradex.locationengine.lib.util.FixComparisons;
import com.draradex.maputils.GeoMath;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class StationaryTermination extends StateMachine<EngineComponent> {
	
	private PassiveLocationFeature passiveLocationFeature;
	
	private ProximityChangeFeature proximityFeature;
	
	private SignificantMotionFeature significantMotionFeature;
	
	/**
	 * Arms and disarms the hardware significant-motion wakeup, while the separate
	 * significantMotionFeature runs the motion check itself, so the two are switched on and off
	 * independently.
	 */
	private SignificantMotionFeature significantMotionWakeupFeature;

	private WifiScanFeature wifiScanFeature;
	
	private SignificantMotionDataService motionSensor;
	
	private WakeLockDataService wakeLockManager;
	
	private TaskScheduler threadPool;
	
	/**
	 * Running fused estimate of the stationary position: the first accepted passive fix object
	 * itself, then overwritten in place as later fixes are fused into it; cleared at
	 * STATIONARY_START.
	 */
	private LocationFix fusedPosition;
	
	/**
	 * Last accepted passive fix, raw rather than fused; the next fix is tested for movement
	 * against it.
	 */
	private LocationFix lastPassiveFix;
	
	/**
	 * Access points from the previous accepted Wi-Fi scan, the baseline the next scan is matched
	 * against.
	 */
	private Queue<WifiScanResult> wifiScanResults = new ConcurrentLinkedQueue<WifiScanResult>();
	
	/**
	 * Time of the last accepted throttled event, shared by the motion wakeup, proximity, passive
	 * location and Wi-Fi branches, so one accepted event within 32 s holds off the others. Reset
	 * to 0 at STATIONARY_START so the first event always passes.
	 */
	private long lastThrottleTime;
	
	private WifiScanDataService wifiScanner;
	
	/**
	 * Does nothing once onDestroy has cleared wakeLockManager.
	 */
	private Runnable stationaryEndCheck = new Runnable() {
		
		@Override
		public final void run() {
			
			// Read into a local once so the null check and the calls below see the same reference
			// even if onDestroy clears the field meanwhile.
			final WakeLockDataService wakeLockManager = StationaryTermination.this.wakeLockManager;
			
			if (wakeLockManager != null) {
				
				// The wake lock taken here is released when the motion check answers false or on
				// STATIONARY_END.
				wakeLockManager.acquireWakeLock("DetectTerminationStationary");
				
				StationaryTermination.this.send(StationaryTermination.this, "CHECK_STATIONARY_END", null);
			}
		}
	};
	
	public StationaryTermination(final EngineComponent engineComponent) {
		
		super(engineComponent);	 
		
		threadPool = engineComponent.engine.runnerService.getThreadPool("stationaryEndDetectThreadPool");
		
		passiveLocationFeature = new PassiveLocationFeature(engineComponent);
		
		proximityFeature = new ProximityChangeFeature(engineComponent);
		
		significantMotionFeature = new SignificantMotionFeature(engineComponent);
		
		significantMotionWakeupFeature = new SignificantMotionFeature(engineComponent);
		
		wifiScanFeature = new WifiScanFeature(engineComponent);
		
		motionSensor = engineComponent.engine.significantMotionDataService;
		
		wakeLockManager = engineComponent.engine.wakeLockDataService;
		
		wifiScanner = engineComponent.engine.wifiScanDataService;
	}
	
	/**
	 * Arms every wakeup source; the sources then report back through onActiveEvent.
	 */
	private final void startDetection() {
			
		// Fields are snapshotted because onDestroy nulls them; if any one is gone, nothing is
		// armed.
		final SignificantMotionDataService motionSensor = this.motionSensor;
		final SignificantMotionFeature significantMotionWakeupFeature = this.significantMotionWakeupFeature;
		final TaskScheduler threadPool = this.threadPool;
		final Runnable stationaryEndCheck = this.stationaryEndCheck;
		final ProximityChangeFeature proximityFeature = this.proximityFeature;
		final PassiveLocationFeature passiveLocationFeature = this.passiveLocationFeature;
		final WifiScanFeature wifiScanFeature = this.wifiScanFeature;
		
		if (motionSensor != null &&	
		    significantMotionWakeupFeature != null &&
		    threadPool != null &&
		    stationaryEndCheck != null &&
		    proximityFeature != null &&
		    passiveLocationFeature != null &&
		    wifiScanFeature != null) {
			
			// With hardware wake-up, arm the wakeup feature; otherwise fall back to scheduling
			// stationaryEndCheck, which sends CHECK_STATIONARY_END when it runs.
			if (motionSensor.isWakeUpSupported()) {
				
				significantMotionWakeupFeature.send(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", true);
			}
			else {
				
				threadPool.schedule(stationaryEndCheck);
			}
			
			proximityFeature.send(this, "CHECK_PROXIMITY_CHANGE", true);
			
			passiveLocationFeature.send(this, "PASSIVE_LOCATION_DETECTION", true);
			
			wifiScanFeature.send(this, "WIFI_SCAN_WAKEUP", true);
		}
	}
	
	private final void stopDetection() {
		
		// Mirror of startDetection with false; it takes the same isWakeUpSupported branch so that
		// what was armed is what gets disarmed.
		final SignificantMotionDataService motionSensor = this.motionSensor;
		final SignificantMotionFeature significantMotionWakeupFeature = this.significantMotionWakeupFeature;
		final TaskScheduler threadPool = this.threadPool;
		final ProximityChangeFeature proximityFeature = this.proximityFeature;
		final PassiveLocationFeature passiveLocationFeature = this.passiveLocationFeature;
		final WifiScanFeature wifiScanFeature = this.wifiScanFeature;
		
		if (motionSensor != null &&
		    significantMotionWakeupFeature != null &&
		    threadPool != null &&
		    proximityFeature != null &&
		    passiveLocationFeature != null &&
		    wifiScanFeature != null) {
			
			if (motionSensor.isWakeUpSupported()) {
				
				significantMotionWakeupFeature.send(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", false);
			}
			else {
				
				// Takes the place of disarming the wakeup feature when the check was scheduled on
				// the pool instead.
				threadPool.cancel();
			}
			
			proximityFeature.send(this, "CHECK_PROXIMITY_CHANGE", false);
			
			passiveLocationFeature.send(this, "PASSIVE_LOCATION_DETECTION", false);
			
			wifiScanFeature.send(this, "WIFI_SCAN_WAKEUP", false);
		}
	}

	@Override
	protected final void onInactiveEvent(final StateMachine sender, final String event, final Object data) {
	
		// Only STATIONARY_START is handled while inactive; any other event is dropped here.
		if (event == "STATIONARY_START") {
			
			final Queue<WifiScanResult> wifiScanResults = this.wifiScanResults;
			final TaskScheduler threadPool = this.threadPool;
			
			if (wifiScanResults != null && threadPool != null) {
			 
				// Clears what a previous stationary period left: a zero throttle time lets the
				// first trigger through, and an empty Wi-Fi baseline makes the first scan start a
				// motion check.
				lastThrottleTime = 0;
				
				wifiScanResults.clear();
				
				lastPassiveFix = null;
				
				fusedPosition = null;
				
				// Activation comes before arming, since the armed sources report back as active
				// events.
				setActive(sender, event);
				
				// The pool is started before startDetection may schedule stationaryEndCheck on it.
				threadPool.start();
				
				startDetection();
			}
		}
	}

	/**
	 * Releases each feature and nulls the fields; startDetection, stopDetection and most handlers
	 * null-check their snapshots, so a late event after destroy skips its work.
	 */
	@Override
	protected final void onDestroy() {
		
		lastPassiveFix = null;
		
		fusedPosition = null;
		
		if (passiveLocationFeature != null) {
			
			passiveLocationFeature.destroy();
			
			passiveLocationFeature = null;
		}
		
		if (proximityFeature != null) {
			
			proximityFeature.destroy();
			
			proximityFeature = null;
		}
		
		if (wifiScanResults != null) {
			
			wifiScanResults.clear();
			
			wifiScanResults = null;
		}
		
		// With stationaryEndCheck null, the guard in startDetection fails, so nothing can be
		// re-armed after destroy.
		stationaryEndCheck = null;
		
		if (threadPool != null) {
			
			threadPool.shutdown();
			
			threadPool = null;
		}
		
		if (significantMotionFeature != null) {
			
			significantMotionFeature.destroy();
			
			significantMotionFeature = null;
		}
		
		if (significantMotionWakeupFeature != null) {
			
			significantMotionWakeupFeature.destroy();
			
			significantMotionWakeupFeature = null;
		}
		
		motionSensor = null;
		
		wakeLockManager = null;
		
		wifiScanner = null;
		
		if (wifiScanFeature != null) { 
			
			wifiScanFeature.destroy();
			
			wifiScanFeature = null;
		}
	}

	@Override
	protected final void onActiveEvent(final StateMachine sender, final String event, final Object data) {
		
		// A motion wakeup or proximity change starts a motion check, at most once per 32 s window.
		if (event == "CHECK_SIGNIFICANT_MOTION_WAKEUP" || event == "CHECK_PROXIMITY_CHANGE") {
			
			final SignificantMotionFeature significantMotionFeature = this.significantMotionFeature;
			
			if (significantMotionFeature != null) {
				
				final long tick = System.currentTimeMillis();
				
				// Example: accepted at 100000 ms, a repeat at 120000 ms differs by 20000, not over
				// 32000, so it is ignored; one at 140000 ms passes.
				if (tick - lastThrottleTime > 32L * 1000L) {
					
					lastThrottleTime = tick;
					
					// Sources are disarmed first so no other trigger fires while the check runs;
					// its answer re-arms them or ends the state.
					stopDetection();
					
					significantMotionFeature.send(this, "CHECK_SIGNIFICANT_MOTION", true);
				}
				else {
					
					new StringBuilder()
					.append(event)
					.append(" throttled");
				}
			}
		}
		else if (event == "CHECK_STATIONARY_END") {
			
			// The scheduled check is not throttled.
			final SignificantMotionFeature significantMotionFeature = this.significantMotionFeature;
			
			if (significantMotionFeature != null) {
				
				stopDetection();
				
				significantMotionFeature.send(this, "CHECK_SIGNIFICANT_MOTION", true);
			}
		}
		else if (event == "CHECK_SIGNIFICANT_MOTION") {
			
			final SignificantMotionFeature significantMotionFeature = this.significantMotionFeature;
			final WakeLockDataService wakeLockManager = this.wakeLockManager;
			
			if (significantMotionFeature != null && wakeLockManager != null) {
				
				// The check feature is switched off before acting on its result.
				significantMotionFeature.send(this, "CHECK_SIGNIFICANT_MOTION", false);
				
				// data must be a non-null Boolean; true ends the stationary state, false re-arms
				// detection and lets the wake lock go.
				if (((Boolean)data).booleanValue()) {
			
					send(this, "STATIONARY_END", null);
				}
				else {
					
					startDetection();
					
					wakeLockManager.releaseWakeLock("DetectTerminationStationary");
				}				
			}
		}
		else if (event == "SIGNIFICANT_MOTION_TIMEOUT") {
			
			// This event ends the stationary state without running a check.
			send(this, "STATIONARY_END", null);
		}
		else if (event == "PASSIVE_LOCATION_DETECTION") {
			
			final long tick = System.currentTimeMillis();
			
			// The throttle time is taken even when the fix is then filtered out, which also holds
			// off the other throttled sources.
			if (tick - lastThrottleTime > 32L * 1000L) {
				
				lastThrottleTime = tick;
				
				final LocationFix fix = (LocationFix)data;
				
				final LocationFix lastPassiveFix = this.lastPassiveFix;
				
				// The first fix always proceeds; later ones only if FixComparisons counts them as
				// moved: identical or non-later fixes never do, one 32 s or more after the last
				// does if it differs at all, and a sooner one only if its distance reaches the
				// combined accuracy.
				if (lastPassiveFix == null || FixComparisons.hasSignificantlyMovedSince(lastPassiveFix, fix, 32 * 1000L)) {
					
					// With no earlier fix the elapsed time is fix.time itself, positive for any
					// positive timestamp.
					final long elapsedTime = fix.time - (lastPassiveFix != null ? lastPassiveFix.time : 0);
					
					final double horizontalAccuracy = fix.accuracy;
					
					final long age = fix.age;
					
					// Keeps only fixes with accuracy within 450 m that are at most 20 s old.
					if (elapsedTime > 0 && horizontalAccuracy <= 450.0 && age <= 20 * 1000L) {
						
						// Detection is paused while fusing and re-armed afterwards, unless the
						// fixes disagree and the state ends.
						stopDetection();
						
						final LocationFix fusedPosition = this.fusedPosition;
						
						if (fusedPosition == null) {
						
							this.fusedPosition = fix;
						}
						else { // fuse
							
							final double lat1 = fusedPosition.latitude;
							final double lng1 = fusedPosition.longitude;
							final double accuracy1 = fusedPosition.accuracy;
							
							final double lat2 = fix.latitude;
							final double lng2 = fix.longitude;
							final double accuracy2 = fix.accuracy;
							
							final double distance = GeoMath.distance(lat1, lng1, lat2, lng2);
							
							final double accuracy1Sq = accuracy1 * accuracy1;
							
							final double accuracy2Sq = accuracy2 * accuracy2;
							
							// Example: accuracies 30 and 40 give sqrt(900 + 1600) = 50, so fixes
							// 60 m apart end the state and fixes 40 m apart are fused.
							final double accuraciesSqSum = accuracy1Sq + accuracy2Sq;
							
							// the fixes disagree by more than their combined accuracy
							if (distance / Math.sqrt(accuraciesSqSum) >= 1.0) {
								
								send(this, "STATIONARY_END", null);
								// Returns before storing the fix or re-arming, leaving teardown to
								// STATIONARY_END.
								return;
							}
		
							// Combined accuracy a1·a2/sqrt(a1² + a2²), smaller than either input:
							// 30 and 40 give sqrt(900·1600/2500) = 24.
							final double accuracy = Math.sqrt((accuracy1Sq * accuracy2 * accuracy2) / accuraciesSqSum);
							
							final double accuracySq = accuracy * accuracy;
							
							// inverse-variance weights
							final double t1 = accuracySq / accuracy1Sq;
							
							final double t2 = accuracySq / accuracy2Sq;
							
							// t1 + t2 = 1, so this is a weighted mean leaning to the more accurate
							// fix: with 24² = 576, t1 = 576/900 = 0.64 and t2 = 576/1600 = 0.36.
							final double lat = lat1 * t1 + lat2 * t2;
							
							final double lng = lng1 * t1 + lng2 * t2;
							
							// The fused values are written into the stored fix object in place.
							fusedPosition.latitude = lat;
							
							fusedPosition.longitude = lng;
							
							fusedPosition.accuracy = accuracy;
							
							new StringBuilder()
							.append("fusedPosition=")
							.append(fusedPosition);
						}
						
						// The raw fix, not the fused estimate, becomes the reference for the next
						// movement test.
						this.lastPassiveFix = fix;
						
						startDetection();
					}
					else {
						
						new StringBuilder()
						.append("filtered passive location:elapsedTime=")
						.append(elapsedTime)
						.append(",accuracy=")
						.append(horizontalAccuracy)
						.append(",age=")
						.append(age);
					}
				}
			}
			else {
				
				new StringBuilder()
				.append(event)
				.append(" throttled");
			}
		}
		else if (event == "WIFI_SCAN_WAKEUP") {
			
			final Queue<WifiScanResult> wifiScanResults = this.wifiScanResults;
			final SignificantMotionFeature significantMotionFeature = this.significantMotionFeature;
			
			if (wifiScanResults != null && significantMotionFeature != null) {
				
				final long tick = System.currentTimeMillis();
				
				if (tick - lastThrottleTime > 32L * 1000L) {
					
					lastThrottleTime = tick;
					
					// data must be a List of WifiScanResult; an empty list gives k = 0, so no
					// entry can hit.
					final List<WifiScanResult> scanResults = (List<WifiScanResult>)data;
					
					final int k = scanResults.size();
					
					int n = 0;
					
					int hits = 0;
					
					// count previous scan entries seen again, then replace them with the new scan
					synchronized (wifiScanResults) {
						
						// Each stored entry is removed and counted in n; it is a hit when its
						// BSSID, or its SSID if the BSSID is blank, equals the same key of some
						// new entry. Entries with neither key count toward n but never hit.
						for (final Iterator<WifiScanResult> iterator = wifiScanResults.iterator(); iterator.hasNext(); ) {
							
							final WifiScanResult wifiScanResult1 = iterator.next();
							
							if (k > 0) {
								
								String key = wifiScanResult1.bssid;
								
								if (key == null || key.trim().length() == 0) {
									
									key = wifiScanResult1.ssid;
								}
								
								if (key != null && key.trim().length() > 0) {
									
									for (int i = 0; i < k; i++) {
										
										final WifiScanResult wifiScanResult2 = scanResults.get(i);
										
										String key2 = wifiScanResult2.bssid;
										
										if (key2 == null || key2.trim().length() == 0) {
											
											key2 = wifiScanResult2.ssid;
										}
										
										if (key.equals(key2)) {
											
											hits++;
											break;
										}
									}
								}
							}
							
							iterator.remove();
							
							n++;
						}
						
						// The new scan becomes the baseline for the next one.
						for (int i = 0; i < k; i++) {
							
							wifiScanResults.add(scanResults.get(i));
						}
					}
					
					new StringBuilder()
					.append("hits=")
					.append(hits)
					.append(",n=")
					.append(n)
					.append(",%=")
					.append(n > 0 ? hits * 1.0 / n : 0.0);
					
					// An empty baseline or a match rate of half or less starts a motion check: of
					// 4 earlier access points, 2 seen again gives 0.5 and checks, while 3 gives
					// 0.75 and leaves detection armed.
					if (n == 0 || hits * 1.0 / n <= 0.5) {
					
						stopDetection();
						
						significantMotionFeature.send(this, "CHECK_SIGNIFICANT_MOTION", true);
					}
				}
				else {
					
					new StringBuilder()
					.append(event)
					.append(" throttled");
				}
			}
		}
		else if (event == "STATIONARY_END") {
			
			final TaskScheduler threadPool = this.threadPool;
			final WakeLockDataService wakeLockManager = this.wakeLockManager;
			
			if (threadPool != null && wakeLockManager != null) {
				
				// Disarms every source and stops the pool before deactivating.
				stopDetection();
				
				threadPool.stop();
				
				// Clears the activation made at STATIONARY_START.
				setActive(null, null);
				
				// Passes STATIONARY_END on through the sender it arrived with.
				sender.send(sender, event, data);
				
				// Lets go of the wake lock under the same tag stationaryEndCheck acquires.
				wakeLockManager.releaseWakeLock("DetectTerminationStationary");
			}
		}
	}
}
