/*
 * Routes events from the child state machines of the geofence service. It forwards the ingress and
 * egress breaches the client asked for, keeps a stored list of the keys of geofences currently
 * entered, and moves between the geofence, orbit and stationary states. Each start event is handed
 * to its termination child, and each end event causes a transitionTo and a send of the next
 * state's start event. Any exception thrown while handling an event restarts the geofence state,
 * and onDestroy destroys the children and drops the settings.
 */
package com.draradex.locationengine.lib.geofence.statemachine;

import com.draradex.locationengine.lib.PropertiesHolder;
import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.model.GeofenceBreach;
import com.draradex.android.sdk.location.DraradexGeofenceEventEnum;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;
import com.draradex.locationengine.lib.geofence.model.PositionWithBreaches;
import com.draradex.locationengine.lib.geofence.statemachine.termination.GeofenceTerminationState;
import com.draradex.locationengine.lib.geofence.statemachine.termination.OrbitTerminationState;
import com.draradex.locationengine.lib.geofence.util.GeofenceKeyParser;
import com.draradex.locationengine.lib.geofence.util.GeofenceKeySerializer;
import com.draradex.locationengine.lib.statemachine.RootStateMachine;
import com.draradex.locationengine.lib.statemachine.StateMachine;
import com.draradex.locationengine.lib.statemachine.termination.StationaryTermination;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Geofence state machine: forwards ingress/egress breaches, keeps the ingress
 * status of geofences and switches between geofence, orbit and stationary states.
 */
public final class GeofenceState extends RootStateMachine<GeofenceService> {

  /**
   * Settings store taken from the engine; its "ingressGeofenceKeys" property holds the serialized
   * keys of geofences that were entered and not yet left.
   */
  PropertiesHolder settings;

  GeofenceTerminationState geofenceTermination;

  OrbitTerminationState orbitTermination;

  StationaryTermination stationaryTermination;

  public GeofenceState(final GeofenceService geofenceService) {
    super(geofenceService, "GEOFENCE_STATE");

    this.settings = geofenceService.engine.locationEngineSimpleDataStore;

    // geofence state termination:
    this.geofenceTermination = new GeofenceTerminationState(geofenceService);

    // orbit state termination:
    this.orbitTermination = new OrbitTerminationState(geofenceService);

    // stationary termination:
    this.stationaryTermination = new StationaryTermination(geofenceService);
  }

  /*
   callback from child state machine:
  */
  @Override
  protected final void onActiveEvent(final StateMachine child, final String event, final Object data) {
    final GeofenceService service = this.service;

    // With no service there is nothing to report to, so the event is dropped.
    if (service == null) {
      return;
    }

    try {
      // Event names are compared with ==, by reference, so senders must pass the same string
      // constants used in these branches.
      if (event == "GEOFENCE_START") {
        if (this.geofenceTermination != null) {
          this.geofenceTermination.send(this, "GEOFENCE_START", null);
        }
      } else if (event == "GEOFENCE_EGRESS_LOCATION") {
        // forward egress event to client if available:
        PositionWithBreaches egressPosition = (PositionWithBreaches) data;
        // Forwarding happens before the stored keys are updated, so the client learns of the
        // egress even if the key update later throws.
        forwardBreaches(egressPosition, true);

        // remove ingress flagged geofence from ingress-status should it be flagged:
        final PropertiesHolder properties = this.settings;

        if (properties != null) {
          Queue<GeofenceBreach> breaches = egressPosition.breaches;

          if ((breaches != null) && (breaches.peek() != null)) {
            int removed = 0;

            String kvp = properties.getProperty("ingressGeofenceKeys");

            final List<GeofenceKey> list = (kvp != null ? GeofenceKeyParser.parse(kvp) : null);
            int listSize = (list != null ? list.size() : 0);

            // An absent or empty stored list has nothing to remove, so the breaches are not
            // examined.
            if (listSize > 0) {
              for (GeofenceBreach breachData : breaches) {
                GeofenceKey current = breachData.geofence.getKey();

                // Each breach removes at most the first matching stored key and then moves on to
                // the next breach. getKey throws NullPointerException for a geofence without an id
                // or owner, and the catch below turns that into a restart.
                for (Iterator<GeofenceKey> iterator = list.iterator(); iterator.hasNext();) {
                  GeofenceKey k = iterator.next();

                  if (current.equals(k)) {
                    iterator.remove();
                    ++removed;
                    break;
                  }
                }
              }

              // The property is rewritten only when something was removed; for example, stored
              // keys A and B with an egress from B leave just A.
              if (removed > 0) {
                // update KVP:
                properties.setProperty("ingressGeofenceKeys", GeofenceKeySerializer.serialize(list));
              }
            }
          }
        }
      } else if (event == "GEOFENCE_INGRESS_LOCATION") {
        // forward ingress event to client if available:
        PositionWithBreaches ingressPosition = (PositionWithBreaches) data;
        forwardBreaches(ingressPosition, false);

        // add ingress flagged geofences to ingress-status:
        final PropertiesHolder properties = this.settings;

        if (properties != null) {
          Queue<GeofenceBreach> breaches = ingressPosition.breaches;

          if ((breaches != null) && (breaches.peek() != null)) {
            int added = 0;

            String kvp = properties.getProperty("ingressGeofenceKeys");

            // A missing property starts an empty list, so the first ingress creates the property.
            List<GeofenceKey> list = (kvp != null ? GeofenceKeyParser.parse(kvp) : null);
            if (list == null) {
              list = new ArrayList<>();
            }

            for (GeofenceBreach breachData : breaches) {
              final GeofenceKey current = breachData.geofence.getKey();

              // check if existing in key list:
              boolean found = false;

              // A linear search keeps the list free of duplicates; a key added for an earlier
              // breach in the same queue is found again for a later one.
              for (GeofenceKey k : list) {
                if (current.equals(k)) {
                  found = true;
                  break;
                }
              }

              if (!found) {
                ++added;
                list.add(current);
              }
            }

            if (added > 0) {
              // update KVP:
              properties.setProperty("ingressGeofenceKeys", GeofenceKeySerializer.serialize(list));
            }
          }
        }
      } else if (event == "GEOFENCE_PASSIVE_LOCATION") {
        // forward passive position to client:
        publishPosition((PositionWithBreaches) data);
      } else if (event == "GEOFENCE_END") {
        // GEOFENCE_END moves to the stationary state and GEOFENCE_END_ORBIT moves to orbit. Each
        // transition is followed by the start event that the START branches hand to the matching
        // termination child.
        transitionTo("STATIONARY_STATE");
        send(this, "STATIONARY_START", null);
      } else if (event == "GEOFENCE_END_ORBIT") {
        transitionTo("GEOFENCE_ORBIT_STATE");
        send(this, "GEOFENCE_ORBIT_START", null);
      } else if (event == "STATIONARY_START") {
        if (this.stationaryTermination != null) {
          this.stationaryTermination.send(this, "STATIONARY_START", null);
        }
      } else if (event == "STATIONARY_END") {
        // Ending the stationary state and ending orbit both return to the geofence state and
        // restart its termination child.
        transitionTo("GEOFENCE_STATE");
        send(this, "GEOFENCE_START", null);
      } else if (event == "GEOFENCE_ORBIT_START") {
        if (this.orbitTermination != null) {
          this.orbitTermination.send(this, "GEOFENCE_ORBIT_START", null);
        }
      } else if (event == "GEOFENCE_ORBIT_END") {
        transitionTo("GEOFENCE_STATE");
        send(this, "GEOFENCE_START", null);
      } else if (event == "GEOFENCE_ORBIT_END_STATIONARY") {
        transitionTo("STATIONARY_STATE");
        send(this, "STATIONARY_START", null);
      }
    } catch (Exception e) {
      // Failures reach this point, such as an event value that fromValue rejects or a geofence key
      // without an id. The machine then falls back to geofence detection instead of passing the
      // exception on.
      e.printStackTrace();

      StringBuilder sb = new StringBuilder();

      sb.append("ERROR");
      sb.append("[");
      sb.append(e.getMessage());
      sb.append("]");

      // recover by re-starting geofence state:
      transitionTo("GEOFENCE_STATE");
      send(this, "GEOFENCE_START", null);
    }
  }

  /**
   * Filters breaches by each geofence's event setting and publishes the ones that pass as a copy
   * of the position. For an egress that breaches geofences set to 0, 1 and 2, those set to 0 and 2
   * are forwarded and the ingress-only one is dropped; nothing is published when no breach passes.
   */
  private void forwardBreaches(final PositionWithBreaches data, final boolean egress) {
    Queue<GeofenceBreach> breaches = data.breaches;

    if ((breaches != null) && (breaches.peek() != null)) {
      LinkedList<GeofenceBreach> forwarded = new LinkedList<>();

      for (GeofenceBreach breach : breaches) {
        // fromValue throws IllegalArgumentException for any value other than 0, 1 or 2.
        DraradexGeofenceEventEnum event = DraradexGeofenceEventEnum.fromValue(breach.geofence.event);

        // a) client wants both events OR b) the event matches the kind the client listens for:
        if ((event == DraradexGeofenceEventEnum.INGRESS_EGRESS)
            || (egress && (event == DraradexGeofenceEventEnum.EGRESS))
            || (!egress && (event == DraradexGeofenceEventEnum.INGRESS))
        ) {
          forwarded.add(breach);
        }
      }

      if (forwarded.size() > 0) {
        // A fresh packet carries the filtered list, so the breaches queue of the incoming position
        // is left as it was.
        PositionWithBreaches packet = new PositionWithBreaches(data);
        packet.geofenceId = data.geofenceId;
        packet.breaches = forwarded;

        publishPosition(packet);
      }
    }
  }

  @Override
  public final void startDetection() {
    // Detection begins by sending GEOFENCE_START to this machine, which is the same event sent
    // after the stationary or orbit state ends.
    send(this, "GEOFENCE_START", null);
  }

  @Override
  protected final void onDestroy() {
    // Each child is nulled after destroy so that the null checks in onActiveEvent skip it.
    if (this.geofenceTermination != null) {
      this.geofenceTermination.destroy();
      this.geofenceTermination = null;
    }

    if (this.orbitTermination != null) {
      this.orbitTermination.destroy();
      this.orbitTermination = null;
    }

    if (this.stationaryTermination != null) {
      this.stationaryTermination.destroy();
      this.stationaryTermination = null;
    }

    // With settings set to null, the ingress and egress branches skip updating the stored keys.
    this.settings = null;
  }
}
