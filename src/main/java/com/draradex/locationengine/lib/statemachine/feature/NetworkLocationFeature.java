/*
 * Runs one network-based location detection at a time for a parent state machine, for
 * NETWORK_LOCATION_DETECTION or WIFI_LOCATION_DETECTION. onInactiveEvent resets the per-detection
 * fields, registers with the engine's network location data service and schedules a fallback task
 * on its own scheduler. Fixes reach onNetworkLocation, which keeps the best candidate and counts
 * attempts. At attempt 3 the candidate is delivered under the starting event if it meets the
 * limits; otherwise onNetworkTimeout reports NETWORK_LOCATION_DETECTION_TIMEOUT with null data.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.statemachine.StateMachine;

public final class NetworkLocationFeature extends StateMachine<EngineComponent> implements NetworkLocationDataService.NetworkListener, NetworkLocationDataService.NetworkTimeoutListener {

   NetworkLocationDataService locationProvider;
   TaskScheduler timeoutExecutor;
   /**
    * Counts the fixes seen in this detection. Reaching exactly 3 triggers evaluation, and an
    * acceptable fix or the fallback task sets it straight to 3.
    */
   int attemptCount;
   LocationFix bestLocation;
   /**
    * Candidates must have a later time than this fix. When it is null, the reference time is 0.
    */
   LocationFix referenceLocation;
   Runnable timeoutTask;

   public NetworkLocationFeature(final EngineComponent component) {
      super(component);

      this.timeoutExecutor = component.engine.runnerService.getThreadPool("networkLocationDetectTimeoutThreadPool");
      // Fallback run by the scheduler. With attemptCount forced to 3 and null data,
      // onNetworkLocation skips the per-fix checks and judges the current bestLocation.
      this.timeoutTask = new Runnable() {
         @Override
         public final void run() {
            NetworkLocationFeature.this.stopListening();
            NetworkLocationFeature.this.attemptCount = 3;
            NetworkLocationFeature.this.onNetworkLocation(null);
         }
      };
      this.locationProvider = component.engine.networkLocationDataService;
   }

   @Override
   protected final void onDestroy() {
      // Once bestLocation and timeoutExecutor are null, later onNetworkLocation and onInactiveEvent calls
      // do nothing.
      this.bestLocation = null;
      this.referenceLocation = null;
      NetworkLocationDataService provider = this.locationProvider;
      if (provider != null) {
         provider.removeListener(this);
         provider.removeTimeoutListener(this);
         this.locationProvider = null;
      }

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
      if (event == "NETWORK_LOCATION_DETECTION" || event == "WIFI_LOCATION_DETECTION") {
         TaskScheduler timer = this.timeoutExecutor;
         if (timer != null) {
            // data must be a LocationFix or null. The placeholder's maximal accuracy and age let
            // any newer fix with a smaller age replace it, and the placeholder itself can never
            // pass the limits.
            this.referenceLocation = (LocationFix)data;
            this.attemptCount = 0;
            this.bestLocation = new LocationFix();
            this.bestLocation.accuracy = Double.MAX_VALUE;
            this.bestLocation.age = Long.MAX_VALUE;
            this.setActive(state, event);
            // The scheduler is reset before the new task is scheduled. Listeners and the task are
            // added only while onDestroy has not cleared the provider, the scheduler or the task.
            timer.reset();
            NetworkLocationDataService provider = this.locationProvider;
            TaskScheduler scheduler = this.timeoutExecutor;
            Runnable task = this.timeoutTask;
            if (provider != null && scheduler != null && task != null) {
               provider.addListener(this);
               provider.addTimeoutListener(this);
               // after three minutes the best fix received so far is evaluated
               scheduler.schedule(task, 180000L);
            }
         }
      }

   }

   /**
    * Detaching and cancelling happen together, and only while both the provider and the scheduler
    * are present, so after onDestroy this does nothing.
    */
   final void stopListening() {
      NetworkLocationDataService provider = this.locationProvider;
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
   public final void onNetworkLocation(LocationFix data) {
      StringBuilder log = (new StringBuilder()).append("onNetworkLocationData:");
      int attempts = this.attemptCount;
      log.append(attempts);
      String event = this.activeEvent;
      LocationFix best = this.bestLocation;
      StateMachine state = this.parent;
      if (event != null && best != null) {
         if (state != null) {
            // WIFI mode allows accuracy up to 450 and network mode up to 1350; both require an age
            // up to 20000. A newer WIFI fix with accuracy 300 and age 8000 sets attempts to 3 and
            // is delivered, while one with accuracy 600 only counts as an attempt.
            boolean wifi = event == "WIFI_LOCATION_DETECTION";
            double maxAccuracy = wifi?450.0D:1350.0D;
            if (data != null) {
               long referenceTime = this.referenceLocation != null?this.referenceLocation.time:0L;
               if (data.time - referenceTime > 0L) {
                  if (data.accuracy <= maxAccuracy && data.age <= 20000) {
                     this.bestLocation = data;
                     attempts = 3;
                  } else {
                     log = (new StringBuilder()).append("filtered network location:accuracy=");
                     double accuracy = data.accuracy;
                     long age = data.age;
                     log.append(accuracy).append(",age=").append(age);
                     // A rejected fix is kept as the candidate only if it is no less accurate and
                     // strictly younger. After fixes of (600, 9000) and then (500, 7000), the
                     // candidate is the second, which in WIFI mode still fails the 450 limit at
                     // attempt 3.
                     if (data.accuracy <= best.accuracy && data.age < best.age) {
                        this.bestLocation = data;
                     }

                     ++attempts;
                  }
               } else {
                  // A fix no newer than the reference still uses up an attempt.
                  ++attempts;
               }

               this.attemptCount = attempts;
            }

            // the third attempt (or a good enough fix) ends the detection
            if (this.attemptCount == 3) {
               LocationFix currentLocationData = this.bestLocation;
               this.stopListening();
               // The untouched placeholder fails this check, so a detection without any newer fix
               // ends in a timeout.
               if (currentLocationData.time > 0L && currentLocationData.accuracy <= maxAccuracy && currentLocationData.age <= 20000) {
                  log = (new StringBuilder()).append("currentNetworkLocation=").append(currentLocationData.time);
                  log.append(", ").append(currentLocationData.getProvider()).append(", ").append(currentLocationData.latitude).append(", ").append(currentLocationData.longitude).append(", ").append(currentLocationData.altitude).append(", ").append(currentLocationData.verticalAccuracy).append(", ").append(currentLocationData.speed).append(", ").append(currentLocationData.accuracy).append(", ").append(currentLocationData.age);
                  this.setActive(null, null);
                  this.deliverResult(state, event, currentLocationData);
               } else {
                  log = (new StringBuilder()).append("filtered best network location:accuracy=");
                  double accuracy = currentLocationData.accuracy;
                  long age = currentLocationData.age;
                  log.append(accuracy).append(",age=").append(age);
                  this.onNetworkTimeout();
               }
            }

         }
      }
   }

   @Override
   public final void onNetworkTimeout() {
      StateMachine state = this.parent;
      if (state != null) {
         this.stopListening();
         this.setActive(null, null);
         this.deliverResult(state, "NETWORK_LOCATION_DETECTION_TIMEOUT", null);
      }
   }
}
