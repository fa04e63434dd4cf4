package com.draradex.locationengine.lib.model;

/**
 * Fixed window of averaged acceleration samples, filled from index 0.
 */
public final class AccelerationBuffer {

    /**
     * One motion check window: 15 samples of 66 ms, about one second.
     */
    public final AccelerationSample[] samples = new AccelerationSample[15];

    public int size;

    public AccelerationSample get(final int index) {
        return samples[index];
    }
}
