package com.draradex.locationengine.lib.concurrent;

/**
 * A scheduled runner that comes with a network location source. When a task it runs is an
 * OrbitCheckCallback, it passes the latest network fix to onLocation (null if there is none)
 * instead of calling run().
 */
public interface NetworkLocationRunner extends ScheduledRunner {
}
