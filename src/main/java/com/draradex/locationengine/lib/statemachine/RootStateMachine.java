package com.draradex.locationengine.lib.statemachine;

import com.draradex.locationengine.lib.DataDispatcher;
import com.draradex.locationengine.lib.EngineComponent;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.geofence.model.PositionWithBreaches;
import com.draradex.logging.Logger;

import java.util.Queue;

/**
 * A root state machine. It is always active, its active event being the current state, so
 * onActiveEvent receives every event; it publishes positions to the engine's location callbacks.
 */
public abstract class RootStateMachine<T extends EngineComponent> extends StateMachine<T> {

    protected T service;

    public RootStateMachine(T service, String initialState) {
        super(service);
        this.service = service;
        setActive(null, initialState);
    }

    public abstract void startDetection();

    /**
     * Destroys the machine; later events find no service and are dropped.
     */
    public final void dispose() {
        destroy();
        service = null;
    }

    protected final void transitionTo(String state) {
        setActive(null, state);
    }

    /**
     * Hands the position to every location callback of the engine's dispatcher, each as its own
     * sender.
     */
    protected final void publishPosition(PositionWithBreaches position) {
        T service = this.service;
        LocationEngine engine = service != null ? service.engine : null;
        DataDispatcher dispatcher = engine != null ? engine.dataListener : null;
        Queue<DataDispatcher.LocationCallback> callbacks = dispatcher != null ? dispatcher.callbacks : null;
        if (callbacks != null) {
            synchronized (callbacks) {
                for (DataDispatcher.LocationCallback callback : callbacks) {
                    try {
                        callback.onLocation(callback, position);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("StateMachine", e);
                    }
                }
            }
        }
    }
}
