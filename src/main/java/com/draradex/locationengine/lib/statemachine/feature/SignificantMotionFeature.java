/*
 * Watches for significant motion through the engine's significant motion data service for a parent
 * state machine, handling three events. CHECK_SIGNIFICANT_MOTION registers motion and timeout
 * listeners and publishes each motion result as a Boolean. CHECK_SIGNIFICANT_MOTION_WAKEUP joins
 * the service's wake-up queue and turns wake-up motion into update notifications.
 * SIGNIFICANT_MOTION_TIMEOUT, sent by onTimeout, drops the motion and timeout listeners and
 * forwards the event to the state passed in, and onDestroy removes all three listeners.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.statemachine.StateMachine;
import com.draradex.locationengine.lib.util.CollectionUtils;

import java.util.HashMap;
import java.util.Queue;

public final class SignificantMotionFeature extends StateMachine<EngineComponent> implements SignificantMotionDataService.SignificantMotionListener, SignificantMotionDataService.TimeoutListener, SignificantMotionDataService.WakeUpListener {


   SignificantMotionDataService motionSensor;
   /**
    * Holds the latest motion result and is reset to false whenever a motion check starts.
    */
   boolean motionDetected;

   public SignificantMotionFeature(EngineComponent component) {
      super(component);
      this.motionSensor = component.engine.significantMotionDataService;
   }

   @Override
   public final void onMotionDetected(boolean value) {
      this.motionDetected = value;
      this.publish(Boolean.valueOf(this.motionDetected));
   }

   @Override
   protected final void onDestroy() {
      SignificantMotionDataService sensor = this.motionSensor;
      if (sensor != null) {
         sensor.removeMotionListener(this);
         sensor.removeWakeUpListener(this);
         sensor.removeTimeoutListener(this);
         this.motionSensor = null;
      }

   }

   @Override
   protected final void onActiveEvent(StateMachine state, String event, Object data) {
      // Each enable flag must be a non-null Boolean. A false flag undoes only the listeners that
      // its own event registered.
      if (event == "CHECK_SIGNIFICANT_MOTION") {
         SignificantMotionDataService sensor = this.motionSensor;
         if (sensor != null) {
            Boolean enabled = (Boolean)data;
            if (!enabled.booleanValue()) {
               sensor.removeMotionListener(this);
               sensor.removeTimeoutListener(this);
               this.setActive(null, null);
            }
         }
      } else if (event == "CHECK_SIGNIFICANT_MOTION_WAKEUP") {
         SignificantMotionDataService sensor = this.motionSensor;
         if (sensor != null) {
            Boolean enabled = (Boolean)data;
            if (!enabled.booleanValue()) {
               sensor.removeWakeUpListener(this);
               this.setActive(null, null);
            }
         }
      } else if (event == "SIGNIFICANT_MOTION_TIMEOUT") {
         // The timeout event carries no flag, so it is handled while active without a cast and
         // passed on to state with null data.
         SignificantMotionDataService sensor = this.motionSensor;
         if (sensor != null) {
            sensor.removeMotionListener(this);
            sensor.removeTimeoutListener(this);
            this.setActive(null, null);
            state.send(state, event, null);
         }
      }

   }

   @Override
   protected final void onInactiveEvent(StateMachine state, String event, Object data) {
      if (event == "CHECK_SIGNIFICANT_MOTION") {
         SignificantMotionDataService sensor = this.motionSensor;
         if (sensor != null) {
            Boolean enabled = (Boolean)data;
            if (enabled.booleanValue()) {
               this.motionDetected = false;
               sensor.addMotionListener(this);
               sensor.addTimeoutListener(this);
               this.setActive(state, event);
            }
         }
      } else if (event == "CHECK_SIGNIFICANT_MOTION_WAKEUP") {
         SignificantMotionDataService sensor = this.motionSensor;
         if (sensor != null) {
            Boolean enabled = (Boolean)data;
            if (enabled.booleanValue()) {
               // The queue is locked so that adding this feature and checking the head happen as
               // one step against concurrent changes to the same queue.
               Queue wakeUpListeners = sensor.wakeUpListeners;
               if (wakeUpListeners != null) {
                  synchronized (wakeUpListeners) {
                     // only the first registered listener triggers the wake-up request
                     if (CollectionUtils.addIfAbsent(wakeUpListeners, this) && wakeUpListeners.peek() == this) {
                        HashMap<String, Object> args = new HashMap<String, Object>(1);
                        args.put("type", "significantMotionWakeUp");
                        // The start request asks for the wake-up mode through a single-entry
                        // argument map.
                        sensor.start(args);
                     }
                  }
               }

               // The feature becomes active even when the queue is missing or the start request
               // was not sent.
               this.setActive(state, event);
            }
         }
      }

   }

   @Override
   public final void onTimeout() {
      // The timeout goes through the state machine, so onActiveEvent handles cleanup for
      // "SIGNIFICANT_MOTION_TIMEOUT".
      this.send(this, "SIGNIFICANT_MOTION_TIMEOUT", null);
   }

   @Override
   public final void onWakeUpMotion() {
      // Wake-up motion yields only an update notification, not a published value.
      this.notifyUpdate();
   }
}
