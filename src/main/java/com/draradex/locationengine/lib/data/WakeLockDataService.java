package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class to control/monitor clients holding wake locks.
 */
public abstract class WakeLockDataService <T extends EngineContext> extends Task {

    /**
     * Map of wake locks with occurrence counters, since more than one task could acquire the same
     * lock, and releases only apply when count == 0.
     */
    Map<String, int[]> counts;

    /**
     * Queue of listeners walked on start and stop events.
     */
    Queue<Object> listeners;

    /**
     * Default constructor.
     */
    public WakeLockDataService() {
        // Each value is a one-element array, so a count can be changed in place without a second
        // put.
        this.counts = new ConcurrentHashMap<String, int[]>();
        this.listeners = new ConcurrentLinkedQueue<Object>();
    }

    /**
     * Delegates the start event, then walks the listener queue.
     *
     * @param state map of state information
     */
    @Override
    public final void start(Map<String, Object> state) {

        Queue<Object> listeners = this.listeners;
        if (listeners != null) {
            // onStart runs only before release(), while the listener queue still exists.
            onStart(state);

            synchronized (listeners) {
                Iterator<Object> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        iterator.next();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("WakeLockDataService", e);
                    }
                }
            }
        }
    }

    /**
     * Increments the counter of the supplied wake lock, and starts the service if required.
     *
     * @param name name of the wake lock
     */
    public final void acquireWakeLock(String name) {

        Map<String, int[]> counts = this.counts;
        if (counts != null) {
            Set<String> keys = counts.keySet();

            // Acquire and release are serialized on the map.
            synchronized (counts) {
                for (String key : keys) {
                    if (key.equals(name)) {
                        counts.get(key)[0] ++;
                        return;
                    }
                }

                counts.put(name, new int[] { 1 });
                // Only the first distinct lock name starts the service. Acquiring "A" twice gives
                // {A:[2]} with a single start.
                if (counts.size() == 1) {
                    start();
                }
            }
        }
    }

    @Override
    protected final void release() {

        if (this.counts != null) {
            this.counts.clear();
            this.counts = null;
        }

        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }

        onCleanup();
    }

    /**
     * Decrements the counter of the supplied wake lock, and stops the service once no wake lock
     * is held.
     *
     * @param name name of the wake lock
     */
    public final void releaseWakeLock(String name) {

        Map<String, int[]> counts = this.counts;
        if (counts != null) {
            Set<String> keys = counts.keySet();

            synchronized (counts) {
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals(name)) {
                        int[] count = counts.get(key);
                        // The count never drops below 0. The entry is removed when it reaches 0,
                        // so with {A:[2]} two releases are needed.
                        count[0] = Math.max(count[0] - 1, 0);
                        if (count[0] == 0) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                // This also stops when the named lock was never held but the map is already empty.
                if (counts.size() == 0) {
                    stop();
                }
            }
        }
    }

    /**
     * Clears all wake lock counters, delegates the stop event, then walks the listener queue.
     *
     * @param state event state map
     */
    @Override
    public final void stop(Map<String, Object> state) {

        Map<String, int[]> counts = this.counts;
        Queue<Object> listeners = this.listeners;

        if (counts != null && listeners != null) {
            // Every lock count is discarded, whoever holds it.
            counts.clear();

            onStop(state);

            synchronized (listeners) {
                Iterator<Object> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        iterator.next();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("WakeLockDataService", e);
                    }
                }
            }
        }
    }

    /**
     * Optional cleanup code. Override this method to free references to other tasks/channels.
     */
    public void onCleanup() {}
}
