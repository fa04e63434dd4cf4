package com.draradex.locationengine.lib.data;

import com.draradex.logging.Logger;

import java.util.Iterator;
import java.util.Queue;

/**
 * Motion timeout task: detaches the motion listeners from the data service and notifies the
 * timeout listeners.
 */
public final class SignificantMotionDispatchTask implements Runnable {

    /**
     * Reference to the data service.
     */
    final SignificantMotionDataService service;

    /**
     * Constructor.
     * @param service reference to the data service.
     */
    public SignificantMotionDispatchTask(SignificantMotionDataService service) {
        this.service = service;
    }

    /**
     * Passes each motion listener to removeMotionListener, then notifies each
     * timeout listener.
     */
    @Override
    public final void run() {

        SignificantMotionDataService service = this.service;
        Queue<SignificantMotionDataService.SignificantMotionListener> motionListeners = service.motionListeners;
        Queue<SignificantMotionDataService.TimeoutListener> timeoutListeners = service.timeoutListeners;
        if (motionListeners != null && timeoutListeners != null) {

            // removeMotionListener removes each listener it is given, so this loop empties the queue.
            // Removing the last one stops the significantMotion request. The lock is reentrant, so
            // the nested synchronized call does not block.
            synchronized (motionListeners) {
                Iterator<SignificantMotionDataService.SignificantMotionListener> iterator = motionListeners.iterator();
                while (iterator.hasNext()) {
                    SignificantMotionDataService.SignificantMotionListener listener = iterator.next();
                    service.removeMotionListener(listener);
                }
            }

            // Timeout listeners are notified only after the motion listeners are gone. A failing
            // listener is logged and does not stop the others.
            synchronized (timeoutListeners) {
                Iterator<SignificantMotionDataService.TimeoutListener> iterator = timeoutListeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        SignificantMotionDataService.TimeoutListener listener = iterator.next();

                        // debug
                        new StringBuilder("broadcasting significant motion timeout=").append(listener.getClass().getName());

                        listener.onTimeout();
                    } catch(Exception e) {
                        e.printStackTrace();
                        Logger.error("SignificantMotionDataService", e);
                    }
                }
            }
        }
    }
}
