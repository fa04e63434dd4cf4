/*
 * Turns the LocationEngineGeofenceService listener callbacks into state-machine events for the
 * length of one geofence session. "GEOFENCE_START" registers this object in the monitor's listener
 * queues and starts updates. "GEOFENCE_END" or "GEOFENCE_END_ORBIT" removes it, stops the monitor
 * and passes the event back to the caller. In between, ingress, egress and passive updates are
 * forwarded to the parent. Position and state callbacks decide when the session ends and send the
 * end event to this machine itself. The passive queue is only touched when the detection queue is
 * enabled.
 */
package com.draradex.locationengine.lib.geofence.statemachine.termination;

import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceService;
import com.draradex.locationengine.lib.geofence.model.GeofenceBreach;
import com.draradex.locationengine.lib.geofence.model.PositionWithBreaches;
import com.draradex.locationengine.lib.statemachine.StateMachine;
import com.draradex.locationengine.lib.util.CollectionUtils;

import java.util.Queue;

public final class GeofenceTerminationState extends StateMachine<GeofenceService> implements LocationEngineGeofenceService.EgressListener, LocationEngineGeofenceService.IngressListener, LocationEngineGeofenceService.PassiveListener, LocationEngineGeofenceService.PositionListener, LocationEngineGeofenceService.StateListener {
    LocationEngineGeofenceService monitor;
    /**
     * Time in ms of the first inactive report in the current unbroken run, or 0 when no run is
     * being timed.
     */
    long stationarySince;
    /**
     * Read once at construction and used on both start and end, so the passive queue is registered
     * and removed under the same condition.
     */
    boolean useDetectionQueue;

    public GeofenceTerminationState(GeofenceService geofenceService) {
        super(geofenceService);
        this.useDetectionQueue = geofenceService.engine.detectionQueueEnabled;
        this.monitor = geofenceService.locationEngineService;
    }

    @Override
    public final void onPositionChanged(GeofenceBreach closestEgressBreach, GeofenceBreach closestBreach) {
        // No breach at all ends the orbit. With only an egress breach, the orbit ends when it lies
        // beyond a mile: 2000 m ends it, 1000 m keeps it running. A non-null closestBreach never
        // ends it here.
        if (closestEgressBreach == null && closestBreach == null) {
            send(this, "GEOFENCE_END_ORBIT", null);
        } else if (closestBreach == null && closestEgressBreach != null) {
            // 1609.34 m is one mile
            if (closestEgressBreach.distance > 1609.34d) {
                send(this, "GEOFENCE_END_ORBIT", null);
            }
        }
    }

    @Override
    public final void onEgressUpdate(PositionWithBreaches updateWithBreaches) {
        // Updates are forwarded only while a parent is set; without one they are dropped.
        StateMachine parent = this.parent;
        if (parent != null) {
            parent.send(this, "GEOFENCE_EGRESS_LOCATION", updateWithBreaches);
        }
    }

    @Override
    public final void onStateChanged(boolean isActive) {
        // An active report resets the timer, so only an unbroken run of inactive reports
        // counts.
        if (isActive) {
            this.stationarySince = 0;
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The first inactive report starts the timer, and 0 means "not started". The end
        // fires on the first report at or after 180000 ms (3 minutes), not by a timer of its own.
        if (this.stationarySince == 0) {
            this.stationarySince = currentTimeMillis;
        } else if (currentTimeMillis - this.stationarySince >= 180000) {
            send(this, "GEOFENCE_END", null);
        }
    }

    @Override
    protected final void onDestroy() {
        // The monitor is stopped once, and nulling it turns later start and end events into
        // no-ops.
        if (this.monitor != null) {
            this.monitor.stop(null);
            this.monitor = null;
        }
    }

    @Override
    public final void onIngressUpdate(PositionWithBreaches updateWithBreaches) {
        // Ingress updates go to the parent under their own event name, so the parent can tell them
        // from egress and passive updates.
        StateMachine parent = this.parent;
        if (parent != null) {
            parent.send(this, "GEOFENCE_INGRESS_LOCATION", updateWithBreaches);
        }
    }

    @Override
    protected final void onInactiveEvent(StateMachine caller, String event, Object eventContext) {
        if ("GEOFENCE_START" == event) {
            LocationEngineGeofenceService monitor = this.monitor;
            if (monitor != null) {
                // Clearing the timer keeps an inactive report from an earlier session from
                // shortening the three-minute wait.
                this.stationarySince = 0;
                Queue egressListeners = monitor.egressListeners;
                if (egressListeners != null) {
                    // Each queue is changed while synchronized on the queue object itself, so
                    // other code that locks the same queue is kept out during the change.
                    synchronized (egressListeners) {
                        CollectionUtils.addIfAbsent(egressListeners, this);
                    }
                }
                Queue ingressListeners = monitor.ingressListeners;
                if (ingressListeners != null) {
                    synchronized (ingressListeners) {
                        CollectionUtils.addIfAbsent(ingressListeners, this);
                    }
                }
                // The passive queue is joined only when the detection queue is enabled, and
                // onActiveEvent checks the same flag before removing.
                if (this.useDetectionQueue) {
                    Queue passiveListeners = monitor.passiveListeners;
                    if (passiveListeners != null) {
                        synchronized (passiveListeners) {
                            CollectionUtils.addIfAbsent(passiveListeners, this);
                        }
                    }
                }
                Queue positionListeners = monitor.positionListeners;
                if (positionListeners != null) {
                    synchronized (positionListeners) {
                        CollectionUtils.addIfAbsent(positionListeners, this);
                    }
                }
                Queue stateListeners = monitor.stateListeners;
                if (stateListeners != null) {
                    synchronized (stateListeners) {
                        CollectionUtils.addIfAbsent(stateListeners, this);
                    }
                }
                // Listeners are registered before updates start, so the first updates already
                // reach this object.
                monitor.startUpdates();
                setActive(caller, event);
            }
        }
    }

    @Override
    public final void onPassiveUpdate(PositionWithBreaches updateWithBreaches) {
        // Passive updates reach the parent only through this path, and this object is only
        // registered for them when useDetectionQueue is set.
        StateMachine parent = this.parent;
        if (parent != null) {
            parent.send(this, "GEOFENCE_PASSIVE_LOCATION", updateWithBreaches);
        }
    }

    @Override
    protected final void onActiveEvent(StateMachine caller, String event, Object eventContext) {
        // Both end events take the same teardown; removal mirrors the registration done on
        // "GEOFENCE_START".
        if (event == "GEOFENCE_END" || event == "GEOFENCE_END_ORBIT") {
            LocationEngineGeofenceService monitor = this.monitor;
            if (monitor != null) {
                Queue egressListeners = monitor.egressListeners;
                if (egressListeners != null) {
                    synchronized (egressListeners) {
                        CollectionUtils.removeByIdentity(egressListeners, this);
                    }
                }
                Queue ingressListeners = monitor.ingressListeners;
                if (ingressListeners != null) {
                    synchronized (ingressListeners) {
                        CollectionUtils.removeByIdentity(ingressListeners, this);
                    }
                }
                if (this.useDetectionQueue) {
                    Queue passiveListeners = monitor.passiveListeners;
                    if (passiveListeners != null) {
                        synchronized (passiveListeners) {
                            CollectionUtils.removeByIdentity(passiveListeners, this);
                        }
                    }
                }
                Queue positionListeners = monitor.positionListeners;
                if (positionListeners != null) {
                    synchronized (positionListeners) {
                        CollectionUtils.removeByIdentity(positionListeners, this);
                    }
                }
                Queue stateListeners = monitor.stateListeners;
                if (stateListeners != null) {
                    synchronized (stateListeners) {
                        CollectionUtils.removeByIdentity(stateListeners, this);
                    }
                }
                // The monitor is stopped only after every listener is removed, then the machine
                // leaves its active state and passes the end event on to the caller.
                monitor.stop(null);
                setActive(null, null);
                caller.send(caller, event, null);
            }
        }
    }
}
