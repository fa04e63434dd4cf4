/*
 * Forwards passive location fixes from the engine's passive location data service to the state
 * machine while PASSIVE_LOCATION_DETECTION is enabled. A true flag sent while inactive registers
 * the listener and activates the feature, and a false flag sent while active unregisters and
 * deactivates it. onDestroy detaches for good.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.statemachine.StateMachine;

public final class PassiveLocationFeature extends StateMachine<EngineComponent> implements PassiveLocationDataService.PassiveListener {

   PassiveLocationDataService passiveProvider;

   public PassiveLocationFeature(EngineComponent component) {
      super(component);
      this.passiveProvider = component.engine.passiveLocationDataService;
   }

   @Override
   protected final void onDestroy() {
      // Once passiveProvider is cleared, both event handlers skip all work.
      PassiveLocationDataService provider = this.passiveProvider;
      if (provider != null) {
         provider.removeListener(this);
         this.passiveProvider = null;
      }

   }

   @Override
   protected final void onActiveEvent(StateMachine state, String event, Object data) {
      // data must be a non-null Boolean. A true flag does nothing here, because the feature is
      // already listening.
      if (event == "PASSIVE_LOCATION_DETECTION") {
         PassiveLocationDataService provider = this.passiveProvider;
         if (provider != null) {
            Boolean enabled = (Boolean)data;
            if (!enabled.booleanValue()) {
               provider.removeListener(this);
               this.setActive(null, null);
            }
         }
      }

   }

   @Override
   protected final void onInactiveEvent(StateMachine state, String event, Object data) {
      if (event == "PASSIVE_LOCATION_DETECTION") {
         PassiveLocationDataService provider = this.passiveProvider;
         if (provider != null) {
            // data must be a non-null Boolean. Only true activates this feature; false is ignored
            // here and handled in onActiveEvent.
            Boolean enabled = (Boolean)data;
            if (enabled.booleanValue()) {
               provider.addListener(this);
               this.setActive(state, event);
            }
         }
      }

   }

   @Override
   public final void onPassiveLocation(LocationFix location) {
      // Each fix is published as received, with no filtering by accuracy, age or time.
      this.publish(location);
   }
}
