/*
 * Fans passively received locations out to PassiveListeners as a Task, with no wake lock,
 * scheduler or timeout. A listener added to an empty queue triggers start() and removing the last
 * one triggers stop(). A location that arrives with no listeners also calls stop(). release
 * empties and nulls the queue, after which add, remove and dispatch do nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PassiveLocationDataService<T extends EngineContext>
        extends Task {

    Queue<PassiveListener> listeners = new ConcurrentLinkedQueue<PassiveListener>();

    public void onData(T ctx) {

    }

    public void onReset() {

    }

    @Override
    protected final void release() {

        if (listeners == null) {

        }

        else {

            listeners.clear();

            listeners = null;
        }

        onReset();
    }

    /**
     * Removal is by identity under the queue's monitor, so a listener equal to but not the same
     * object as a registered one stays put.
     */
    public final void removeListener(PassiveListener passiveListener) {

        Queue<PassiveListener> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            synchronized (listeners) {

                boolean removed = CollectionUtils.removeByIdentity(listeners, passiveListener);

                // stop is called only when this call removed something and left the queue empty;
                // removing an unknown listener never stops the service.
                if (removed && listeners.peek() == null) {

                    stop();
                }
            }
        }
    }

    public final void addListener(PassiveListener passiveListener) {

        Queue<PassiveListener> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            synchronized (listeners) {

                boolean added = CollectionUtils.addIfAbsent(listeners, passiveListener);

                // start runs only when the add succeeded and the new listener heads the queue. For
                // a queue that appends at the tail, that means the queue was empty before.
                if (added && listeners.peek() == passiveListener) {

                    start();
                }
            }
        }
    }

    public final void dispatchLocation(LocationFix passiveLocation) {

        new StringBuilder("broadcasting passive location data=").append(passiveLocation.latitude)
            .append(",")
            .append(passiveLocation.longitude);

        // Read once so a concurrent release cannot null the queue between the check and the loop.
        Queue<PassiveListener> locationListeners = listeners;

        if (locationListeners == null) {

        }

        else {

            synchronized (locationListeners) {

                // With no listeners the location is dropped and stop() is called; nothing is
                // delivered.
                if (locationListeners.peek() == null) {

                    stop();
                }

                else {

                    Iterator<PassiveListener> iterator = locationListeners.iterator();

                    while (iterator.hasNext()) {

                        // Each listener gets the same LocationFix. One that throws is logged and the
                        // rest are still called.
                        try {

                            PassiveListener passiveListener = iterator.next();

                            new StringBuilder("broadcasting to ").append(passiveListener.getClass()
                                .getName());

                            passiveListener.onPassiveLocation(passiveLocation);
                        }

                        catch (Exception e) {

                            e.printStackTrace();

                            Logger.logException("PassiveLocationDataService", e);
                        }
                    }
                }
            }
        }
    }

    public interface PassiveListener {

        void onPassiveLocation(LocationFix locationData);
    }
}
