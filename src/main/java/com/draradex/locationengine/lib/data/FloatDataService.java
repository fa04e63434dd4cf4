/*
 * Holds one nullable Float reading and notifies UpdateListeners whenever setValue stores one.
 * Listeners get no argument and read the public value field. A listener added to an empty queue
 * triggers start() and removing the last one triggers stop(), so the source runs only while
 * someone listens. release clears the value and listeners, after which setValue, addListener and
 * removeListener do nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class FloatDataService<T extends EngineContext>
        extends Task {

    Queue<UpdateListener> listeners = new ConcurrentLinkedQueue<UpdateListener>();

    public Float value;

    @Override
    public final void start() {

        // A start wipes the previous reading, so listeners never see a value left from an earlier
        // run; onStart gets null in place of a parameter map.
        value = null;

        onStart(null);
    }

    public void onReset() {

    }

    @Override
    protected final void release() {

        value = null;

        if (listeners == null) {

        }

        else {

            listeners.clear();

            listeners = null;
        }

        onReset();
    }

    /**
     * Stores a reading and tells every listener; one that throws is logged and the rest are still
     * called.
     */
    public final void setValue(Float value) {

        Queue<UpdateListener> listeners = this.listeners;

        if (listeners != null) {

            // Stored before listeners are called so each onUpdate reads the new value. After
            // release neither the store nor the calls happen.
            this.value = value;

            synchronized (listeners) {

                for (UpdateListener listener : listeners) {

                    try {

                        listener.onUpdate();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("FloatDataService", e);
                    }
                }
            }
        }
    }

    public final void removeListener(UpdateListener listener) {

        Queue<UpdateListener> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            synchronized (listeners) {

                boolean removed = CollectionUtils.removeByIdentity(listeners, listener);

                // stop is called only when this call removed something and left the queue empty;
                // removing an unknown listener never stops the service.
                if (removed && listeners.peek() == null) {

                    stop();
                }
            }
        }
    }

    public final void addListener(UpdateListener listener) {

        Queue<UpdateListener> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            synchronized (listeners) {

                boolean added = CollectionUtils.addIfAbsent(listeners, listener);

                // start runs only when the add succeeded and the new listener is now the head. For
                // a queue that appends at the tail, that means the queue was empty before.
                if (added && listeners.peek() == listener) {

                    start();
                }
            }
        }
    }

    public interface UpdateListener {

        void onUpdate();
    }
}
