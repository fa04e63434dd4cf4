/*
 * Runs a network location source as a Task and fans each LocationFix out first to NetworkListeners
 * and then to NetworkFixListeners. It uses a wake lock, a scheduler and a timeout task that must
 * be put in the public fields before start. A listener added to an empty queue triggers start()
 * and removing the last one triggers stop(). start takes the wake lock, calls onStart, starts the
 * scheduler, schedules the timeout and tells lifecycle listeners. stop calls onStop, stops the
 * scheduler, drops all network listeners, tells lifecycle listeners and releases the wake lock
 * last.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class NetworkLocationDataService<T extends EngineContext>
        extends Task {

    /**
     * Needed by both start and stop; the wake lock is acquired and released under the tag
     * NetworkLocationDataService.
     */
    public WakeLockDataService locker;

    public TaskScheduler scheduler;

    /**
     * Scheduled with a delay of 60000 on each start. release nulls it, so start does nothing until
     * it is set again.
     */
    public Runnable timeoutTask;

    Queue<NetworkListener> locationListeners = new ConcurrentLinkedQueue<NetworkListener>();
    Queue<NetworkLifecycleListener> lifecycleListeners = new ConcurrentLinkedQueue<NetworkLifecycleListener>();
    /**
     * Managed apart from network listeners: adding or removing one never starts or stops the
     * service, and stop leaves them registered.
     */
    Queue<NetworkTimeoutListener> timeoutListeners = new ConcurrentLinkedQueue<NetworkTimeoutListener>();
    /**
     * Told onLocation with the same LocationFix after every network listener has had it.
     */
    Queue<NetworkFixListener> fixListeners = new ConcurrentLinkedQueue<NetworkFixListener>();

    public abstract boolean isAvailable();

    public void onData(T ctx) {

    }

    @Override
    public final void start(final Map<String, Object> params) {

        WakeLockDataService locker = this.locker;
        TaskScheduler scheduler = this.scheduler;
        Runnable timeoutTask = this.timeoutTask;
        Queue<NetworkLifecycleListener> lifecycleListeners = this.lifecycleListeners;

        // If any of the four is missing, start returns before taking the wake lock or calling
        // onStart.
        if (locker == null || scheduler == null || timeoutTask == null || lifecycleListeners == null) {

        }

        else {

            // Taken before onStart and released at the very end of stop, so it spans the whole
            // request.
            locker.acquireWakeLock("NetworkLocationDataService");

            onStart(params);

            scheduler.start();
            // Every dispatched location resets this scheduler.
            scheduler.schedule(timeoutTask, 60000L);

            synchronized (lifecycleListeners) {

                Iterator<NetworkLifecycleListener> iterator = lifecycleListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        // A lifecycle listener that throws is printed and logged, and the rest are
                        // still called. stop makes the same onLifecycle call, with nothing telling
                        // the two apart.
                        iterator.next().onLifecycle();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("NetworkLocationDataService", e);
                    }
                }
            }
        }
    }

    public void onReset() {

    }

    @Override
    public final void stop(final Map<String, Object> params) {

        TaskScheduler scheduler = this.scheduler;
        Queue<NetworkListener> locationListeners = this.locationListeners;
        Queue<NetworkLifecycleListener> lifecycleListeners = this.lifecycleListeners;
        WakeLockDataService locker = this.locker;

        if (scheduler == null || locationListeners == null || lifecycleListeners == null
            || locker == null) {

        }

        else {

            // onStop runs first, so the subclass ends its source before the scheduler stops and
            // the listeners go.
            onStop(params);

            scheduler.stop();

            // Cleared directly rather than through removeListener, so this cannot call stop again.
            // Every network listener must register again after a stop.
            locationListeners.clear();

            synchronized (lifecycleListeners) {

                Iterator<NetworkLifecycleListener> iterator = lifecycleListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next().onLifecycle();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("NetworkLocationDataService", e);
                    }
                }
            }

            // Released last, under the same tag used in start.
            locker.releaseWakeLock("NetworkLocationDataService");
        }
    }

    public final void removeListener(NetworkListener networkListener) {

        Queue<NetworkListener> locationListeners = this.locationListeners;

        if (locationListeners == null) {

        }

        else {

            synchronized (locationListeners) {

                boolean removed = CollectionUtils.removeByIdentity(locationListeners,
                    networkListener);

                // stop runs only when this call removed a listener and the queue is now empty;
                // removing an unknown listener changes nothing.
                if (removed && locationListeners.peek() == null) {

                    stop();
                }
            }
        }
    }

    public final void addListener(NetworkListener networkListener) {

        Queue<NetworkListener> locationListeners = this.locationListeners;

        if (locationListeners == null) {

        }

        else {

            synchronized (locationListeners) {

                boolean added = CollectionUtils.addIfAbsent(locationListeners, networkListener);

                // start runs only when the add succeeded and the new listener heads the queue. For
                // a queue that appends at the tail, that means it was empty before.
                if (added && locationListeners.peek() == networkListener) {

                    start();
                }
            }
        }
    }

    public final void addTimeoutListener(NetworkTimeoutListener networkTimeoutListener) {

        Queue<NetworkTimeoutListener> timeoutListeners = this.timeoutListeners;

        if (timeoutListeners == null) {

        }

        else {

            synchronized (timeoutListeners) {

                // No start or stop here; timeout listeners hear onNetworkTimeout from
                // NetworkTimeoutRunnable.
                CollectionUtils.addIfAbsent(timeoutListeners, networkTimeoutListener);
            }
        }
    }

    public final void removeTimeoutListener(NetworkTimeoutListener networkTimeoutListener) {

        Queue<NetworkTimeoutListener> timeoutListeners = this.timeoutListeners;

        if (timeoutListeners == null) {

        }

        else {

            synchronized (timeoutListeners) {

                CollectionUtils.removeByIdentity(timeoutListeners, networkTimeoutListener);
            }
        }
    }

    public final void dispatchLocation(LocationFix networkLocation) {

        new StringBuilder("broadcasting network location data=").append(networkLocation.latitude)
            .append(",")
            .append(networkLocation.longitude);

        TaskScheduler scheduler = this.scheduler;
        Queue<NetworkListener> locationListeners = this.locationListeners;
        Queue<NetworkFixListener> fixListeners = this.fixListeners;

        if (scheduler == null || locationListeners == null || fixListeners == null) {

        }

        else {

            // Reset on every location before delivery, even when nobody turns out to be listening.
            scheduler.reset();

            synchronized (locationListeners) {

                // With nobody listening, the location stops the service and the method returns, so
                // fix listeners are not told about it.
                if (locationListeners.peek() == null) {

                    stop();

                    return;
                }

                else {

                    Iterator<NetworkListener> iterator = locationListeners.iterator();

                    while (iterator.hasNext()) {

                        try {

                            NetworkListener networkListener = iterator.next();

                            new StringBuilder("broadcasting to ").append(networkListener.getClass()
                                .getName());

                            // Each listener gets the same LocationFix. One that throws is printed
                            // and logged, and the rest are still called.
                            networkListener.onNetworkLocation(networkLocation);
                        }

                        catch (Exception e) {

                            e.printStackTrace();

                            Logger.logException("NetworkLocationDataService", e);
                        }
                    }
                }
            }

            synchronized (fixListeners) {

                Iterator<NetworkFixListener> iterator = fixListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        // One fix listener throwing is logged and does not keep the others from
                        // being called.
                        iterator.next().onLocation(networkLocation);
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("NetworkLocationDataService", e);
                    }
                }
            }
        }
    }

    @Override
    protected final void release() {

        if (locationListeners == null) {

        }

        else {

            locationListeners.clear();

            locationListeners = null;
        }

        if (lifecycleListeners == null) {

        }

        else {

            lifecycleListeners.clear();

            lifecycleListeners = null;
        }

        if (timeoutListeners == null) {

        }

        else {

            timeoutListeners.clear();

            timeoutListeners = null;
        }

        if (fixListeners == null) {

        }

        else {

            fixListeners.clear();

            fixListeners = null;
        }

        timeoutTask = null;

        if (scheduler == null) {

        }

        else {

            // Shut down and nulled, so start and stop do nothing until a new scheduler is set.
            scheduler.shutdown();

            scheduler = null;
        }

        locker = null;

        // The subclass hook runs last, after every queue and collaborator is gone.
        onReset();
    }

    public interface NetworkListener {

        void onNetworkLocation(LocationFix locationData);
    }

    public interface NetworkLifecycleListener {

        void onLifecycle();
    }

    public interface NetworkTimeoutListener {

        void onNetworkTimeout();
    }

    public interface NetworkFixListener {

        void onLocation(LocationFix locationData);
    }
}
