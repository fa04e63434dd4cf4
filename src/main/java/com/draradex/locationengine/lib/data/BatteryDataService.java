/*
 * Tracks whether a battery source is charging, as a Task whose subclass reports through isCharging
 * and setCharging. start records the current state before the subclass onStart runs. setCharging
 * acts only when the state is first learned or actually flips. release nulls the listener queue,
 * after which setCharging changes nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BatteryDataService<T extends EngineContext>
        extends Task {

    ServiceRef listener = new ServiceRef(this);

    int lastLevel = -1;

    // -1 until known, then 1 if charging, 0 if not
    int charging = -1;

    Queue<Object> listeners = new ConcurrentLinkedQueue<Object>();

    public abstract boolean isCharging();

    @Override
    public final void start(Map<String, Object> params) {

        // Seeding the state first means onStart runs with charging already at 1 or 0, unless the
        // service was released.
        setCharging(isCharging());

        onStart(params);
    }

    public final void setCharging(boolean value) {

        Queue<Object> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            // A stored -1 always counts as a change. Example: charging 0 and value true gives
            // false != true, so the state becomes 1. Charging 0 and value false gives false !=
            // false, so nothing happens.
            if (charging == -1 || ((charging == 1) != value)) {

                charging = value ? 1 : 0;

                synchronized (listeners) {

                    Iterator iterator = listeners.iterator();

                    while (iterator.hasNext()) {

                        try {

                            iterator.next();
                        }

                        catch (Exception e) {

                            e.printStackTrace();

                            Logger.logException("BatteryDataService", e);
                        }
                    }
                }

            }
        }
    }

    public void onReset() {

    }

    @Override
    protected final void release() {

        listener = null;

        if (listeners == null) {

        }

        else {

            listeners.clear();

            listeners = null;
        }

        onReset();
    }

    static final class ServiceRef {

        BatteryDataService owner;

        ServiceRef(BatteryDataService owner) {

            super();

            this.owner = owner;
        }
    }
}
