package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.model.AccelerationSample;

import java.util.concurrent.TimeUnit;

/**
 * Averages raw acceleration samples over fixed intervals of UPDATE_INTERVAL milliseconds and
 * passes each average to a listener.
 */
public final class AccelerationAverager {

    /**
     * Interval between averaged samples.
     */
    static final long UPDATE_INTERVAL = 66;

    /**
     * Time of next sample.
     */
    long nextSampleTime;

    /**
     * Accumulated sample, reinitialized after exporting a sample.
     */
    double[] sums;

    /**
     * Accumulated sample count.
     */
    int count;

    /**
     * Sample average listener.
     */
    final AverageListener listener;

    /**
     * Constructor.
     * @param listener sample average listener
     */
    public AccelerationAverager(AverageListener listener) {
        this.listener = listener;
        // The first interval ends one UPDATE_INTERVAL after construction, so samples from the
        // first 66 ms are averaged together.
        this.nextSampleTime = System.currentTimeMillis() + UPDATE_INTERVAL;
        this.sums = new double[3];
        this.count = 0;
    }

    /**
     * Accumulate the supplied hardware acceleration sample. The event time is mapped to wall clock
     * time; if that mapping is implausible, the current time is used instead.
     * @param time event time in ns
     * @param values acceleration values per axis
     */
    public final void accumulate(long time, float[] values) {

        AverageListener listener = this.listener;
        double[] sums = this.sums;
        if (listener != null && sums != null) {
            // Maps the event time, taken as being on the System.nanoTime() base, to wall clock
            // time. For example, an event 5,000,000 ns older than nanoTime() maps to
            // currentTimeMillis() - 5.
            long sampleTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(time - System.nanoTime(), TimeUnit.NANOSECONDS);

            // fall back to reading the event time as an absolute timestamp
            if (Math.abs(System.currentTimeMillis() - sampleTime) > TimeUnit.MILLISECONDS.convert(365, TimeUnit.DAYS)) {
                sampleTime = TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS);
            }

            // Whatever mapping was used, a time more than 20 seconds from now is replaced by the
            // current time.
            if (Math.abs(System.currentTimeMillis() - sampleTime) > 20000) {
                sampleTime = System.currentTimeMillis();
            }

            long nextSampleTime = this.nextSampleTime;
            int count = this.count;
            // A sample equal to nextSampleTime still belongs to the current interval.
            if (sampleTime > nextSampleTime) {

                // end of the interval the accumulated samples came from
                long intervalEnd = nextSampleTime;

                // advance the sample interval
                while (nextSampleTime < sampleTime) {
                    // Steps in whole intervals until nextSampleTime >= sampleTime. For example,
                    // 1000 with a sample at 1140 gives 1066, 1132, 1198.
                    nextSampleTime += UPDATE_INTERVAL;
                }
                this.nextSampleTime = nextSampleTime;

                // An interval with no samples exports nothing but still advances. The average is
                // stamped at the middle of its own interval, 1000 - 33 = 967 in the example above.
                if (count > 0) {

                    // create and export the sample
                    AccelerationSample sample = new AccelerationSample(intervalEnd - (UPDATE_INTERVAL >> 1), sums[0]/count, sums[1]/count, sums[2]/count);
                    listener.onAverage(sample);

                    // reset the accumulators
                    this.sums = sums = new double[3];
                    this.count = count = 0;
                }
            }

            // add the supplied sample
            sums[0] += values[0];
            sums[1] += values[1];
            sums[2] += values[2];
            // This runs after any reset, so the triggering sample is the first of the new
            // interval. It needs values.length >= 3.
            this.count = count + 1;
        }
    }

    /**
     * Listener interface for averaged samples.
     */
    public interface AverageListener {

        /**
         * Called when an averaged sample is available.
         * @param sample reference to a sample instance
         */
        void onAverage(AccelerationSample sample);
    }
}
