package com.draradex.locationengine.lib.concurrent;

/**
 * A runner that can run a task after a delay, even while the device sleeps.
 */
public interface ScheduledRunner extends Runner {

    /**
     * Runs the task delay milliseconds from now. Returns the token cancel() takes.
     */
    Object schedule(Runnable task, long delay);
}
