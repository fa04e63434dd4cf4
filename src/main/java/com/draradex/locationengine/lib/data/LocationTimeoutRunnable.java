/*
 * Ends a timed-out request for one LocationDataService. It first drops every location listener
 * through the owner's removeListener, which stops the owner when the last one leaves. Only then
 * does it tell every timeout listener. It reads the owner's package-private queues directly, so it
 * does nothing once the owner has been released.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Queue;

public final class LocationTimeoutRunnable
        implements
            Runnable {

    final LocationDataService owner;

    public LocationTimeoutRunnable(LocationDataService owner) {

        super();

        this.owner = owner;
    }

    @Override
    public final void run() {

        Queue<LocationDataService.LocationListener> locationListeners = owner.locationListeners;
        Queue<LocationDataService.TimeoutListener> timeoutListeners = owner.timeoutListeners;

        if (locationListeners == null || timeoutListeners == null) {

        }

        else {

            // drop every location listener once the update has timed out
            synchronized (locationListeners) {

                Iterator<LocationDataService.LocationListener> iterator = locationListeners.iterator();

                while (iterator.hasNext()) {

                    // removeListener locks this same queue again, which Java's reentrant monitors
                    // allow. ConcurrentLinkedQueue's iterator tolerates removal during the walk.
                    // Removing the last listener calls the owner's stop.
                    owner.removeListener(iterator.next());
                }
            }

            synchronized (timeoutListeners) {

                Iterator<LocationDataService.TimeoutListener> iterator = timeoutListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        LocationDataService.TimeoutListener timeoutListener = iterator
                            .next();

                        new StringBuilder("broadcasting location update timeout=").append(timeoutListener.getClass()
                            .getName());

                        // A timeout listener that throws is printed and logged, and the rest are
                        // still called.
                        timeoutListener.onLocationTimeout();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("LocationDataService", e);
                    }
                }
            }
        }
    }
}
