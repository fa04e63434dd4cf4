/*
 * Fans ErrorData out to registered ErrorListeners. The queue is public, so callers add and remove
 * listeners on it directly. onStart and onStop do nothing. release empties and nulls the queue,
 * after which dispatchError is a no-op.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.model.ErrorData;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ErrorDataService<T extends EngineContext>
        extends
        Task {

    public Queue<ErrorListener> listeners = new ConcurrentLinkedQueue<ErrorListener>();

    @Override
    protected final void onStart(Map<String, Object> params) {

    }

    public final void dispatchError(ErrorData errorData) {

        // Read once so a concurrent release that nulls the field cannot break the loop halfway. A
        // released service drops the error silently.
        Queue<ErrorListener> listeners = this.listeners;

        if (listeners == null) {

        }

        else {

            // Every listener gets the same ErrorData. One that throws is logged and the rest are
            // still called.
            synchronized (listeners) {

                Iterator<ErrorListener> iterator = listeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next().onError(errorData);
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("ErrorDataService", e);
                    }
                }
            }
        }
    }

    @Override
    protected final void release() {

        if (listeners == null) {

        }

        else {

            // Clearing before nulling also empties the queue for any caller still holding a
            // reference to it taken from the public field.
            listeners.clear();

            listeners = null;
        }
    }

    @Override
    protected final void onStop(Map<String, Object> params) {

    }

    public interface ErrorListener {

        void onError(ErrorData errorData);
    }
}
