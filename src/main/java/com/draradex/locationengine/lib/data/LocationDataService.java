/*
 * Runs a location source as a Task and fans each LocationFix out to listeners. It uses a wake
 * lock, a scheduler and a timeout task that the caller must put in the public fields before start.
 * A listener added to an empty queue triggers start() and removing the last one triggers stop().
 * start takes the wake lock, calls onStart, resets the time-to-first-location and schedules the
 * timeout. stop calls onStop, stops the scheduler, drops the location listeners, tells lifecycle
 * listeners and releases the wake lock last. Each location resets the scheduler, goes to every
 * location listener and then to every stop listener.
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

public abstract class LocationDataService<T extends EngineContext>
        extends Task {

    /**
     * Needed by both start and stop; the wake lock is acquired and released under the tag
     * LocationDataService.
     */
    public WakeLockDataService locker;

    public TaskScheduler scheduler;

    /**
     * Scheduled on each start. release nulls it, so start does nothing until it is set again.
     */
    public Runnable timeoutTask;

    Queue<LocationListener> locationListeners = new ConcurrentLinkedQueue<LocationListener>();
    Queue<LifecycleListener> lifecycleListeners = new ConcurrentLinkedQueue<LifecycleListener>();
    /**
     * Managed apart from location listeners: adding or removing one never starts or stops the
     * service, and stop leaves them registered.
     */
    Queue<TimeoutListener> timeoutListeners = new ConcurrentLinkedQueue<TimeoutListener>();
    /**
     * Told onStopLocation, with no argument, after each delivered location has reached every
     * location listener.
     */
    Queue<StopListener> stopListeners = new ConcurrentLinkedQueue<StopListener>();

    /**
     * Wall-clock milliseconds taken in start just after onStart returns; used only to compute
     * ttff.
     */
    long startTime;

    // time from start to the first location, -1 until one arrives
    long ttff;

    public abstract boolean isAvailable();

    public void onData(T ctx) {

    }

    @Override
    public final void start(final Map<String, Object> params) {

        WakeLockDataService locker = this.locker;
        TaskScheduler scheduler = this.scheduler;
        Runnable timeoutTask = this.timeoutTask;
        Queue<LifecycleListener> lifecycleListeners = this.lifecycleListeners;

        // All four are needed. If any is missing, start returns before taking the wake lock or
        // calling onStart.
        if (locker == null || scheduler == null || timeoutTask == null || lifecycleListeners == null) {

        }

        else {

            // Taken before onStart and released at the very end of stop, so it spans the whole
            // request.
            locker.acquireWakeLock("LocationDataService");

            onStart(params);

            // Timing begins after onStart returns, so ttff excludes the subclass's own start-up
            // work. Setting ttff to -1 lets the first location of this run record it.
            startTime = System.currentTimeMillis();

            ttff = -1;

            scheduler.start();
            // The scheduler gets the timeout task with a delay of 60000; every dispatched location
            // resets the scheduler.
            scheduler.schedule(timeoutTask, 60000L);

            // Lifecycle listeners get the same onLocationLifecycle call on start and stop, with nothing
            // telling which.
            synchronized (lifecycleListeners) {

                Iterator<LifecycleListener> iterator = lifecycleListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next().onLocationLifecycle();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("LocationDataService", e);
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
        Queue<LocationListener> locationListeners = this.locationListeners;
        Queue<LifecycleListener> lifecycleListeners = this.lifecycleListeners;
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
            // Every location listener must register again after a stop.
            locationListeners.clear();

            synchronized (lifecycleListeners) {

                Iterator<LifecycleListener> iterator = lifecycleListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        iterator.next().onLocationLifecycle();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("LocationDataService", e);
                    }
                }

            }

            // Released last, under the same tag used in start.
            locker.releaseWakeLock("LocationDataService");

        }
    }

    public final void removeListener(LocationListener locationListener) {

        Queue<LocationListener> locationListeners = this.locationListeners;

        if (locationListeners == null) {

        }

        else {

            synchronized (locationListeners) {

                boolean removed = CollectionUtils.removeByIdentity(locationListeners,
                    locationListener);

                // stop runs only when this call removed a listener and the queue is now empty, so
                // the last listener leaving ends the request; an unknown listener changes nothing.
                if (removed && locationListeners.peek() == null) {

                    stop();
                }
            }
        }
    }

    public final void addListener(LocationListener locationListener) {

        Queue<LocationListener> locationListeners = this.locationListeners;

        if (locationListeners == null) {

        }

        else {

            synchronized (locationListeners) {

                boolean added = CollectionUtils.addIfAbsent(locationListeners, locationListener);

                // start runs only when the add succeeded and the new listener heads the queue. For
                // a queue that appends at the tail, that means it was empty before.
                if (added && locationListeners.peek() == locationListener) {

                    start();
                }
            }
        }
    }

    public final void addTimeoutListener(TimeoutListener timeoutListener) {

        Queue<TimeoutListener> timeoutListeners = this.timeoutListeners;

        if (timeoutListeners == null) {

        }

        else {

            synchronized (timeoutListeners) {

                // No start or stop here; timeout listeners hear onLocationTimeout from
                // LocationTimeoutRunnable.
                CollectionUtils.addIfAbsent(timeoutListeners, timeoutListener);
            }
        }
    }

    public final void removeTimeoutListener(TimeoutListener timeoutListener) {

        Queue<TimeoutListener> timeoutListeners = this.timeoutListeners;

        if (timeoutListeners == null) {

        }

        else {

            synchronized (timeoutListeners) {

                CollectionUtils.removeByIdentity(timeoutListeners, timeoutListener);
            }
        }
    }

    public final void dispatchLocation(LocationFix locationData) {

        TaskScheduler scheduler = this.scheduler;
        Queue<LocationListener> locationListeners = this.locationListeners;
        Queue<StopListener> stopListeners = this.stopListeners;

        if (scheduler == null || locationListeners == null || stopListeners == null) {

        }

        else {

            // Only the first location after a start sets ttff. Example: start at 1000 and first
            // location at 4500 gives ttff 3500; later locations leave it at 3500 until the next
            // start.
            if (ttff == -1) {

                ttff = System.currentTimeMillis() - startTime;
            }

            // Reset on every location before delivery, even when the queue turns out to be empty
            // below.
            scheduler.reset();

            synchronized (locationListeners) {

                // A location that arrives with nobody listening stops the service and returns, so
                // stop listeners are not told about it.
                if (locationListeners.peek() == null) {

                    stop();

                    return;
                }

                else {

                    Iterator<LocationListener> iterator = locationListeners.iterator();

                    while (iterator.hasNext()) {

                        try {

                            LocationListener locationListener = iterator
                                .next();

                            new StringBuilder("broadcasting to ").append(locationListener.getClass()
                                .getName());

                            // Each listener gets the same LocationFix. One that throws is printed
                            // and logged, and the rest are still called.
                            locationListener.onLocation(locationData);
                        }

                        catch (Exception e) {

                            e.printStackTrace();

                            Logger.logException("LocationDataService", e);
                        }
                    }
                }
            }

            synchronized (stopListeners) {

                Iterator<StopListener> iterator = stopListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        // Stop listeners hear about every delivered location, after all location
                        // listeners have had it.
                        iterator.next().onStopLocation();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("LocationDataService", e);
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

        if (stopListeners == null) {

        }

        else {

            stopListeners.clear();

            stopListeners = null;
        }

        // After this and the scheduler shutdown below, start and stop do nothing until new
        // collaborators are put in the public fields.
        timeoutTask = null;

        if (scheduler == null) {

        }

        else {

            // Shut down, not just stopped, and then nulled.
            scheduler.shutdown();

            scheduler = null;
        }

        locker = null;

        // The subclass hook runs last, after every queue and collaborator is gone.
        onReset();
    }

    public interface LocationListener {

        void onLocation(LocationFix locationData);
    }

    public interface LifecycleListener {

        void onLocationLifecycle();
    }

    public interface TimeoutListener {

        void onLocationTimeout();
    }

    public interface StopListener {

        void onStopLocation();
    }
}
