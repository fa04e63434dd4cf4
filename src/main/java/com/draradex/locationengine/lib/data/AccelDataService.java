/*
 * Runs an acceleration source as a Task. On start it checks availability once, hands the subclass
 * an AccelerationAverager wired to an inner listener, and then calls onUpdate on every registered
 * DataListener. Stop shuts the subclass down, empties the data queue and tells the callbacks
 * again. The inner AccelListener keeps a back reference to the service and reads the service's
 * queues when an average arrives. release breaks that reference and nulls all three queues, after
 * which start, stop and onAverage do nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.model.AccelerationSample;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Subclasses supply isAvailable, onAccelData and shutdown; the lifecycle methods are final here.
 */
public abstract class AccelDataService<T extends EngineContext>
        extends Task {

    // -1 until availability is checked, then 1 if available, 0 if not
    int status = -1;

    /**
     * Created eagerly with this service as owner. Every averager built in onStart reports back
     * through this one listener until release nulls it.
     */
    AccelListener listener = new AccelListener(this);

    Queue<Object> dataQueue = new ConcurrentLinkedQueue<Object>();
    Queue<DataListener> callbacks = new ConcurrentLinkedQueue<DataListener>();
    Queue<Object> eventQueue = new ConcurrentLinkedQueue<Object>();

    /**
     * Gets a new averager on each start that finds the source available; onStart ignores the
     * boolean result.
     */
    public abstract boolean onAccelData(AccelerationAverager accelerationAverager);

    @Override
    protected final void onStart(final Map<String, Object> params) {

        // Read once into a local so a release on another thread cannot null the field between the
        // check and the use. Null here means the service was released.
        AccelListener accelListener = listener;

        if (accelListener == null) {
            return;
        }

        // Availability is asked only on the first start and then cached. Once status is 0, every
        // later start returns below without calling onAccelData, even if isAvailable would now say
        // true.
        if (status == -1) {
            status = (isAvailable()) ? 1 : 0;
        }

        if (!(status == 1)) {
            return;
        }

        onAccelData(new AccelerationAverager(accelListener));
    }

    public abstract boolean isAvailable();

    static final class AccelListener
            implements
            AccelerationAverager.AverageListener {

        /**
         * Set to null by release; onAverage treats a null owner as a released service and touches
         * no queue.
         */
        AccelDataService owner;

        AccelListener(AccelDataService owner) {

            super();

            this.owner = owner;
        }

        @Override
        public final void onAverage(AccelerationSample averageAccelerationSample) {

            // Both reads go through the null check so a released owner yields nulls instead of an
            // exception.
            Queue<Object> dataQueue = owner != null ? owner.dataQueue : null;
            Queue<Object> eventQueue = owner != null ? owner.eventQueue : null;

            if (owner == null) {

            }

            else if (dataQueue == null || eventQueue == null) {

            }

            else {

                synchronized (dataQueue) {

                    Iterator iterator = dataQueue.iterator();

                    while (iterator.hasNext()) {

                        try {

                            iterator.next();
                        }

                        catch (Exception e) {

                            e.printStackTrace();

                            Logger.logException("AccelDataService", e);
                        }
                    }
                }

                synchronized (eventQueue) {

                    Iterator iterator = eventQueue.iterator();

                    while (iterator.hasNext()) {

                        try {

                            iterator.next();
                        }

                        catch (Exception e) {

                            e.printStackTrace();

                            Logger.logException("AccelDataService", e);
                        }
                    }
                }

            }
        }
    }

    @Override
    public final void start(Map<String, Object> params) {

        // Same single read as in onStart. After release callbacks is null, and start skips both
        // onStart and the notifications.
        Queue<DataListener> callbacks = this.callbacks;

        if (callbacks == null) {

        }

        else {

            // Callbacks are told only after onStart returns, whether or not the source turned out
            // to be available.
            onStart(params);

            synchronized (callbacks) {

                Iterator<DataListener> iterator = callbacks.iterator();

                while (iterator.hasNext()) {

                    try {

                        // A callback that throws is printed and logged, and the loop goes on with
                        // the next one.
                        iterator.next().onUpdate();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("AccelDataService", e);
                    }
                }
            }
        }
    }

    public void onReset() {

    }

    @Override
    protected final void release() {

        if (listener == null) {

        }

        else {

            // Cutting the back reference first means an average arriving later finds owner null
            // and leaves alone the queues cleared below.
            listener.owner = null;

            listener = null;
        }

        if (dataQueue == null) {

        }

        else {

            dataQueue.clear();

            dataQueue = null;
        }

        if (callbacks == null) {

        }

        else {

            callbacks.clear();

            callbacks = null;
        }

        if (eventQueue == null) {

        }

        else {

            eventQueue.clear();

            eventQueue = null;
        }

        // The subclass hook runs last, after every queue is gone.
        onReset();
    }

    @Override
    protected final void onStop(final Map<String, Object> params) {

        shutdown();
    }

    @Override
    public final void stop(Map<String, Object> params) {

        Queue<Object> dataQueue = this.dataQueue;
        Queue<DataListener> callbacks = this.callbacks;

        // Both queues are needed; after release stop does nothing, not even shutdown.
        if (dataQueue == null || callbacks == null) {

        }

        else {

            // The subclass is shut down before the data queue is emptied and before callbacks hear
            // onUpdate, so callbacks are told after the source is down.
            shutdown();

            dataQueue.clear();

            synchronized (callbacks) {

                Iterator<DataListener> iterator = callbacks.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next().onUpdate();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("AccelDataService", e);
                    }
                }
            }

        }
    }

    public abstract void shutdown();

    public interface DataListener {

        void onUpdate();
    }
}
