package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.model.LocationFix;

/**
 * Scheduler of the orbit end checks. It runs on a network location runner and hands an
 * OrbitCheckCallback over as one, so the runner can start the check from its latest fix.
 */
public final class OrbitEndScheduler extends TaskScheduler {

    OrbitEndScheduler(RunnerHolder holder, String name) {
        super(holder, name);
    }

    @Override
    Runnable wrap(final Pending p) {
        if (!(p.task instanceof OrbitCheckCallback)) {
            return super.wrap(p);
        }
        final OrbitCheckCallback callback = (OrbitCheckCallback) p.task;
        return new OrbitCheckCallback() {
            @Override
            public final void run() {
                if (take(p)) {
                    callback.run();
                }
            }

            @Override
            public final void onLocation(LocationFix startLocation) {
                if (take(p)) {
                    callback.onLocation(startLocation);
                }
            }
        };
    }
}
