/*
 * Relays proximity updates from the engine's proximity data service as update notifications while
 * CHECK_PROXIMITY_CHANGE is enabled. A true flag while inactive registers the listener and
 * activates the feature, and a false flag while active removes it and deactivates.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.locationengine.lib.statemachine.StateMachine;

public final class ProximityChangeFeature extends StateMachine<EngineComponent> implements FloatDataService.UpdateListener {

   FloatDataService proximityProvider;

   public ProximityChangeFeature(EngineComponent component) {
      super(component);
      this.proximityProvider = component.engine.proximityDataService;
   }

   @Override
   protected final void onDestroy() {
      FloatDataService provider = this.proximityProvider;
      // Clearing proximityProvider makes later events do nothing.
      if (provider != null) {
         provider.removeListener(this);
         this.proximityProvider = null;
      }

   }

   @Override
   protected final void onInactiveEvent(StateMachine state, String event, Object data) {
      if (event == "CHECK_PROXIMITY_CHANGE") {
         FloatDataService provider = this.proximityProvider;
         if (provider != null) {
            // data must be a non-null Boolean. A false flag while inactive is ignored.
            Boolean enabled = (Boolean)data;
            if (enabled.booleanValue()) {
               provider.addListener(this);
               this.setActive(state, event);
            }
         }
      }

   }

   @Override
   public final void onUpdate() {
      // Only a notification is sent; no proximity value is passed on.
      this.notifyUpdate();
   }

   @Override
   protected final void onActiveEvent(StateMachine state, String event, Object data) {
      if (event == "CHECK_PROXIMITY_CHANGE") {
         FloatDataService provider = this.proximityProvider;
         if (provider != null) {
            // Only a false flag acts here, and the listener is removed before deactivation.
            Boolean enabled = (Boolean)data;
            if (!enabled.booleanValue()) {
               provider.removeListener(this);
               this.setActive(null, null);
            }
         }
      }

   }
}
