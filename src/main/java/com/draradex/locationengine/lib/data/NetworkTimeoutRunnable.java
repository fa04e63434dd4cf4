/*
 * Ends a timed-out request for one NetworkLocationDataService. It first drops every network
 * listener through the owner's removeListener, which stops the owner when the last one leaves.
 * Only then does it tell every NetworkTimeoutListener. It reads the owner's package-private queues
 * directly and does nothing once either has been nulled by release.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Queue;

public final class NetworkTimeoutRunnable
        implements
            Runnable {

    final NetworkLocationDataService owner;

    public NetworkTimeoutRunnable(NetworkLocationDataService owner) {

        super();

        this.owner = owner;
    }

    @Override
    public final void run() {

        Queue<NetworkLocationDataService.NetworkListener> locationListeners = owner.locationListeners;
        Queue<NetworkLocationDataService.NetworkTimeoutListener> timeoutListeners = owner.timeoutListeners;

        if (locationListeners == null || timeoutListeners == null) {

        }

        else {

            // drop every network listener once the update has timed out
            synchronized (locationListeners) {

                Iterator<NetworkLocationDataService.NetworkListener> iterator = locationListeners.iterator();

                while (iterator.hasNext()) {

                    // removeListener locks this same queue again, which Java's reentrant monitors
                    // allow. ConcurrentLinkedQueue's iterator tolerates removal during the walk.
                    // Removing the last listener calls the owner's stop before any timeout
                    // listener is told.
                    owner.removeListener(iterator.next());
                }
            }

            synchronized (timeoutListeners) {

                Iterator<NetworkLocationDataService.NetworkTimeoutListener> iterator = timeoutListeners.iterator();

                while (iterator.hasNext()) {

                    try {

                        NetworkLocationDataService.NetworkTimeoutListener networkTimeoutListener = iterator
                            .next();

                        new StringBuilder(
                            "broadcasting network location update timeout=").append(networkTimeoutListener.getClass()
                            .getName());

                        // A timeout listener that throws is printed and logged, and the rest are
                        // still called.
                        networkTimeoutListener.onNetworkTimeout();
                    }

                    catch (Exception e) {

                        e.printStackTrace();

                        Logger.logException("NetworkLocationDataService", e);
                    }
                }
            }
        }
    }
}
