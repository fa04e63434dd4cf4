/*
 * Runs one location detection at a time for a parent state machine, in a fine mode
 * (LOCATION_DETECTION) or a coarse mode (COARSE_LOCATION_DETECTION). onInactiveEvent resets the
 * per-detection fields, registers with the engine's location data service and schedules a fallback
 * task. Each fix reaches onLocation, which keeps the best candidate and counts attempts. At
 * attempt 3 the candidate is either delivered under the starting event or replaced by a
 * LOCATION_DETECTION_TIMEOUT result with null data.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.statemachine.StateMachine;

public final class GpsLocationFeature extends StateMachine<EngineComponent> implements LocationDataService.LocationListener, LocationDataService.TimeoutListener {

   LocationDataService locationProvider;
   TaskScheduler timeoutExecutor;
   /**
    * Counts the fixes seen in the current detection. Reaching exactly 3 triggers evaluation, and
    * an acceptable fix or the fallback task sets it straight to 3.
    */
   int attemptCount;
   LocationFix bestLocation;
   /**
    * Only fixes with a later time than this one are candidates. When it is null, the reference
    * time is 0.
    */
   LocationFix referenceLocation;
   Runnable timeoutTask;

   public GpsLocationFeature(final EngineComponent component) {
      super(component);

      this.timeoutExecutor = component.engine.runnerService.getThreadPool("locationDetectTimeoutThreadPool");
      // Fallback run by the scheduler. Forcing attemptCount to 3 and passing null makes onLocation
      // skip the per-fix checks and judge whatever bestLocation holds.
      this.timeoutTask = new Runnable() {
         @Override
         public final void run() {
            GpsLocationFeature.this.stopListening();
            GpsLocationFeature.this.attemptCount = 3;
            GpsLocationFeature.this.onLocation(null);
         }
      };
      this.locationProvider = component.engine.locationDataService;
   }

   @Override
   protected final void onDestroy() {
      LocationDataService provider = this.locationProvider;
      if (provider != null) {
         provider.removeListener(this);
         provider.removeTimeoutListener(this);
         this.locationProvider = null;
      }

      // Once bestLocation and timeoutExecutor are null, later onLocation and onInactiveEvent calls do
      // nothing.
      this.bestLocation = null;
      this.referenceLocation = null;
      this.timeoutTask = null;
      if (this.timeoutExecutor != null) {
         this.timeoutExecutor.shutdown();
         this.timeoutExecutor = null;
      }

   }

   @Override
   protected final void onActiveEvent(StateMachine state, String event, Object data) {}

   @Override
   protected final void onInactiveEvent(StateMachine state, String event, Object data) {
      if (event == "LOCATION_DETECTION" || event == "COARSE_LOCATION_DETECTION") {
         TaskScheduler timer = this.timeoutExecutor;
         if (timer != null) {
            // data must be a LocationFix or null. The placeholder holds the largest accuracy and
            // age, so any newer fix with a smaller age can replace it, while the placeholder
            // itself never passes the limits in onLocation.
            this.referenceLocation = (LocationFix)data;
            this.attemptCount = 0;
            this.bestLocation = new LocationFix();
            this.bestLocation.accuracy = Double.MAX_VALUE;
            this.bestLocation.age = Long.MAX_VALUE;
            this.setActive(state, event);
            timer.reset();
            LocationDataService provider = this.locationProvider;
            TaskScheduler scheduler = this.timeoutExecutor;
            Runnable task = this.timeoutTask;
            // Listeners are registered and the task scheduled only while onDestroy has not cleared
            // the provider, the scheduler or the task.
            if (provider != null && scheduler != null && task != null) {
               provider.addListener(this);
               provider.addTimeoutListener(this);
               // after three minutes the best fix received so far is evaluated
               scheduler.schedule(task, 180000L);
            }
         }
      }

   }

   final void stopListening() {
      LocationDataService provider = this.locationProvider;
      TaskScheduler timer = this.timeoutExecutor;
      if (provider != null) {
         if (timer != null) {
            provider.removeListener(this);
            provider.removeTimeoutListener(this);
            timer.cancel();
         }
      }

   }

   @Override
   public final void onLocation(LocationFix data) {
      StringBuilder log = (new StringBuilder()).append("onLocationData:");
      int attempts = this.attemptCount;
      log.append(attempts);
      String event = this.activeEvent;
      LocationFix best = this.bestLocation;
      StateMachine state = this.parent;
      if (event != null && best != null) {
         if (state != null) {
            // Fine mode allows accuracy up to 150 and age up to 5000; coarse mode allows 1350 and
            // 20000. In fine mode, a newer fix with accuracy 120 and age 3000 sets attempts to 3
            // and is delivered at once, while one with accuracy 400 only counts as an attempt.
            boolean fine = event == "LOCATION_DETECTION";
            double maxAccuracy = fine?150.0D:1350.0D;
            long maxAge = fine?5000L:20000L;
            if (data != null) {
               long referenceTime = this.referenceLocation != null?this.referenceLocation.time:0L;
               if (data.time - referenceTime > 0L) {
                  if (data.accuracy <= maxAccuracy && data.age <= maxAge) {
                     this.bestLocation = data;
                     attempts = 3;
                  } else {
                     log = (new StringBuilder()).append("filtered gps location:accuracy=");
                     double accuracy = data.accuracy;
                     long age = data.age;
                     log.append(accuracy).append(",age=").append(age);
                     // A rejected fix becomes the candidate only if it is no less accurate and
                     // strictly younger. After three fixes of accuracy 400, the candidate still
                     // fails the 150 limit, giving a timeout.
                     if (data.accuracy <= best.accuracy && data.age < best.age) {
                        this.bestLocation = data;
                     }

                     ++attempts;
                  }
               } else {
                  ++attempts;
               }

               this.attemptCount = attempts;
            }

            // the third attempt (or a good enough fix) ends the detection
            if (this.attemptCount == 3) {
               LocationFix currentLocationData = this.bestLocation;
               this.stopListening();
               // This check also rejects the untouched placeholder, so a detection that saw no
               // newer fix ends in a timeout.
               if (currentLocationData.time > 0L && currentLocationData.accuracy <= maxAccuracy && currentLocationData.age <= maxAge) {
                  log = (new StringBuilder()).append("currentGpsLocation=").append(currentLocationData.time);
                  log.append(", ").append(currentLocationData.getProvider()).append(", ").append(currentLocationData.latitude).append(", ").append(currentLocationData.longitude).append(", ").append(currentLocationData.altitude).append(", ").append(currentLocationData.verticalAccuracy).append(", ").append(currentLocationData.speed).append(", ").append(currentLocationData.accuracy).append(", ").append(currentLocationData.age);
                  this.setActive(null, null);
                  this.deliverResult(state, event, currentLocationData);
               } else {
                  log = (new StringBuilder()).append("filtered best gps location:accuracy=");
                  double accuracy = currentLocationData.accuracy;
                  long age = currentLocationData.age;
                  log.append(accuracy).append(",age=").append(age);
                  this.onLocationTimeout();
               }
            }

         }
      }
   }

   @Override
   public final void onLocationTimeout() {
      StateMachine state = this.parent;
      if (state != null) {
         this.stopListening();
         this.setActive(null, null);
         this.deliverResult(state, "LOCATION_DETECTION_TIMEOUT", null);
      }
   }
}
