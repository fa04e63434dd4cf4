/*
 * Forwards Wi-Fi scan results from the engine's Wi-Fi scan data service to the state machine while
 * WIFI_SCAN_WAKEUP is enabled. A true flag while inactive registers the listener and activates the
 * feature, and a false flag while active removes it and deactivates. onDestroy detaches and clears
 * the service reference, so later events are ignored.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.model.WifiScanResult;
import com.draradex.locationengine.lib.statemachine.StateMachine;

import java.util.List;

public final class WifiScanFeature extends StateMachine<EngineComponent> implements WifiScanDataService.WifiScanListener {

   WifiScanDataService wifiScanProvider;

   public WifiScanFeature(EngineComponent component) {
      super(component);
      this.wifiScanProvider = component.engine.wifiScanDataService;
   }

   @Override
   public final void onWifiScan(List<WifiScanResult> data) {
      // The scan list is published as delivered, without filtering or copying by this class.
      this.publish(data);
   }

   @Override
   protected final void onDestroy() {
      WifiScanDataService provider = this.wifiScanProvider;
      if (provider != null) {
         provider.removeWifiListener(this);
         this.wifiScanProvider = null;
      }

   }

   @Override
   protected final void onActiveEvent(StateMachine state, String event, Object data) {
      if (event == "WIFI_SCAN_WAKEUP") {
         WifiScanDataService provider = this.wifiScanProvider;
         if (provider != null) {
            // data must be a non-null Boolean. A true flag while already active does nothing.
            Boolean enabled = (Boolean)data;
            if (!enabled.booleanValue()) {
               provider.removeWifiListener(this);
               this.setActive(null, null);
            }
         }
      }

   }

   @Override
   protected final void onInactiveEvent(StateMachine state, String event, Object data) {
      if (event == "WIFI_SCAN_WAKEUP") {
         WifiScanDataService provider = this.wifiScanProvider;
         if (provider != null) {
            // A false flag while inactive leaves the feature inactive and unregistered.
            Boolean enabled = (Boolean)data;
            if (enabled.booleanValue()) {
               provider.addWifiListener(this);
               this.setActive(state, event);
            }
         }
      }

   }
}
