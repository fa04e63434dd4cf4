/*
 * Holds a listener queue for ground-truth location data as a Task. dispatch walks the queue under
 * its monitor, logging and skipping any entry that throws. onData and onReset are empty hooks for
 * subclasses. release empties and nulls the queue, after which dispatch does nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LocationGroundTruthDataService<T extends EngineContext>
        extends Task {

    Queue<Object> listeners = new ConcurrentLinkedQueue<Object>();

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

    public final void dispatch() {

        // Read once so a concurrent release cannot null the queue in the middle of the loop.
        Queue<Object> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            synchronized (listeners) {

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("LocationGroundTruthDataService", e);
                    }
                }
            }
        }
    }
}
