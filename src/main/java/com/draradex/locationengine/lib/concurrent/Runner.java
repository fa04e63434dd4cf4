package com.draradex.locationengine.lib.concurrent;

/**
 * Runs tasks for the engine on a platform thread or timer.
 */
public interface Runner {

    /**
     * Queues the task to run soon. Returns the token cancel() takes, or null if nothing was
     * queued.
     */
    Object post(Runnable task);

    /**
     * Drops every pending task and frees the runner; it runs nothing afterwards.
     */
    void shutdown();

    void cancel(Object token);
}
