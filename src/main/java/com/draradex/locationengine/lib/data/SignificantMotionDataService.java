package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.concurrent.TaskScheduler;
import com.draradex.locationengine.lib.model.AccelerationBuffer;
import com.draradex.locationengine.lib.model.AccelerationSample;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Motion detection service. Buffers averaged acceleration samples and reports to listeners
 * whether the acceleration range indicates motion. Subclasses implement the hardware
 * interactions.
 */
public abstract class SignificantMotionDataService<T extends EngineContext> extends Task {

    /**
     * Reference to the wake lock monitor.
     */
    public WakeLockDataService wakeLockService;

    /**
     * Reference to the scheduler.
     */
    public TaskScheduler scheduler;

    /**
     * Reference to the motion timeout notifier.
     */
    public Runnable timeoutTask;

    /**
     * Cached result of hasSignificantMotionSensor: -1 unknown, 1 supported, 0 not supported.
     */
    int motionSupported = -1;

    /**
     * Cached result of hasWakeUpSensor: -1 unknown, 1 supported, 0 not supported.
     */
    int wakeUpSupported = -1;

    /**
     * Reference to the acceleration monitor.
     */
    AccelerationMonitor accelMonitor;

    /**
     * Accumulated acceleration sample buffer.
     */
    AccelerationBuffer buffer;

    /**
     * Queue of listeners listening for motion.
     */
    Queue<SignificantMotionListener> motionListeners;

    /**
     * Listeners notified of motion timeouts.
     */
    Queue<TimeoutListener> timeoutListeners;

    /**
     * Queue of listeners listening for wakeup motion.
     */
    public Queue<WakeUpListener> wakeUpListeners;

    /**
     * Default constructor. Instantiates queue of motion detection listeners.
     */
    public SignificantMotionDataService() {
        // The monitor holds a back reference to this service. release() clears that reference.
        this.accelMonitor = new AccelerationMonitor(this);
        this.motionListeners = new ConcurrentLinkedQueue<SignificantMotionListener>();
        this.timeoutListeners = new ConcurrentLinkedQueue<TimeoutListener>();
        this.wakeUpListeners = new ConcurrentLinkedQueue<WakeUpListener>();
    }

    /**
     * Removes the supplied motion listener. Once no listener is left, the motion subscription is
     * stopped.
     * @param listener listener instance
     */
    public final void removeMotionListener(SignificantMotionListener listener) {

        Queue<SignificantMotionListener> motionListeners = this.motionListeners;
        if (motionListeners != null) {
            synchronized (motionListeners) {
                // Stops only when this call removed the listener and the queue is now empty.
                // Removing an absent listener never stops the subscription.
                if (CollectionUtils.removeByIdentity(motionListeners, listener) && motionListeners.peek() == null) {
                    Map<String, Object> state = new HashMap<String, Object>(1);
                    state.put("type", "significantMotion");
                    stop(state);
                }
            }
        }
    }

    /**
     * Adds a timeout listener.
     * @param listener listener of motion timeouts
     */
    public final void addTimeoutListener(TimeoutListener listener) {

        Queue<TimeoutListener> timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null) {
            synchronized (timeoutListeners) {
                CollectionUtils.addIfAbsent(timeoutListeners, listener);
            }
        }
    }

    /**
     * Removes the supplied wake up listener. Once no listener is left, the wake up subscription is
     * stopped.
     * @param listener wake up listener
     */
    public final void removeWakeUpListener(WakeUpListener listener) {

        Queue<WakeUpListener> wakeUpListeners = this.wakeUpListeners;
        if (wakeUpListeners != null) {
            synchronized (wakeUpListeners) {
                // Stops the wake up subscription only when this call emptied the queue.
                if (CollectionUtils.removeByIdentity(wakeUpListeners, listener) && wakeUpListeners.peek() == null) {
                    Map<String, Object> state = new HashMap<String, Object>(1);
                    state.put("type", "significantMotionWakeUp");
                    stop(state);
                }
            }
        }
    }

    /**
     * Registers the supplied averager, if a subclass supports it.
     * @param averager acceleration averager
     * @return true if supported, otherwise false
     */
    public abstract boolean registerAverager(AccelerationAverager averager);

    /**
     * Nulls references to shared members and delegates to the subclass.
     */
    @Override
    protected final void release() {

        // With owner nulled, averages still delivered by a registered averager are dropped in
        // onAverage.
        AccelerationMonitor accelMonitor = this.accelMonitor;
        if (accelMonitor != null) {
            accelMonitor.owner = null;
            this.accelMonitor = null;
        }
        this.buffer = null;

        // Nulling the queues turns later add, remove and notify calls into no-ops through their
        // null checks.
        Queue<SignificantMotionListener> motionListeners = this.motionListeners;
        if (motionListeners != null) {
            motionListeners.clear();
            this.motionListeners = null;
        }

        Queue<TimeoutListener> timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null) {
            timeoutListeners.clear();
            this.timeoutListeners = null;
        }

        Queue<WakeUpListener> wakeUpListeners = this.wakeUpListeners;
        if (wakeUpListeners != null) {
            wakeUpListeners.clear();
            this.wakeUpListeners = null;
        }

        this.timeoutTask = null;

        TaskScheduler scheduler = this.scheduler;
        if (scheduler != null) {
            scheduler.shutdown();
            this.scheduler = null;
        }

        this.wakeLockService = null;

        // Called last, after every shared reference here is cleared.
        onCleanup();
    }

    /**
     * Adds the supplied motion listener. If it is the first listener, the motion subscription is
     * started.
     * @param listener listener instance
     */
    public final void addMotionListener(SignificantMotionListener listener) {

        Queue motionListeners = this.motionListeners;
        if (motionListeners != null) {
            synchronized (motionListeners) {
                // Starts only when the add succeeded and the new listener is at the head. A
                // duplicate add never starts the subscription again.
                if (CollectionUtils.addIfAbsent(motionListeners, listener) && motionListeners.peek() == listener) {
                    Map<String, Object> state = new HashMap<String, Object>(1);
                    state.put("type", "significantMotion");
                    start(state);
                }
            }
        }
    }

    /**
     * Removes a timeout listener.
     * @param listener listener of motion timeouts
     */
    public final void removeTimeoutListener(TimeoutListener listener) {

        Queue<TimeoutListener> timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null) {
            synchronized (timeoutListeners) {
                CollectionUtils.removeByIdentity(timeoutListeners, listener);
            }
        }
    }

    /**
     * Broadcasts the motion detection event.
     * @param detected true if motion was detected
     */
    public final void notifyMotion(boolean detected) {

        TaskScheduler scheduler = this.scheduler;
        Queue<SignificantMotionListener> motionListeners = this.motionListeners;
        if (scheduler != null && motionListeners != null) {
            // The scheduler is reset on every result, whether or not motion was detected.
            scheduler.reset();

            // Holding the queue lock makes listener add and remove calls wait until the broadcast
            // ends. An exception from one listener is logged, and the remaining listeners are
            // still notified.
            synchronized (motionListeners) {
                Iterator<SignificantMotionListener> iterator = motionListeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        iterator.next().onMotionDetected(detected);

                    } catch(Exception e) {
                        e.printStackTrace();
                        Logger.error("SignificantMotionDataService", e);
                    }
                }
            }
        }
    }

    /**
     * For "significantMotion", acquires a wake lock, registers an averager if the significant
     * motion sensor is present and schedules the timeout task. For "significantMotionWakeUp",
     * starts detection if the wake up sensor is present.
     * @param state task state map
     */
    @Override
    protected final void onStart(Map<String, Object> state) {

        WakeLockDataService wakeLockService = this.wakeLockService;
        AccelerationMonitor callback = this.accelMonitor;
        TaskScheduler scheduler = this.scheduler;
        Runnable timeoutTask = this.timeoutTask;

        // If any of these four is missing, neither request type does anything, including the wake
        // up request.
        if (wakeLockService != null && callback != null && scheduler != null && timeoutTask != null) {
            String type = (String) state.get("type");

            if ("significantMotion".equals(type)) {

                wakeLockService.acquireWakeLock("SignificantMotionDataService");

                // The sensor check runs at most once. Its result is cached for later starts.
                if (this.motionSupported == -1) {
                    this.motionSupported = hasSignificantMotionSensor() ? 1 : 0;
                }

                boolean motionSupported = this.motionSupported == 1;
                if (motionSupported) {
                    // A successful registration drops any partly filled buffer, so the first
                    // window holds only new samples. Without the sensor no averager is registered,
                    // but the timeout is still scheduled.
                    if (registerAverager(new AccelerationAverager(callback))) {
                        this.buffer = null;
                    }
                }

                // start watching for a motion timeout
                scheduler.start();
                // The timeout task runs 20 seconds after start.
                scheduler.schedule(timeoutTask, 20000L);

            } else if ("significantMotionWakeUp".equals(type) && isWakeUpSupported()) {
                startWakeUpDetection();
            }
        }
    }

    /**
     * For "significantMotion", stops detection and the scheduler, clears the motion listeners and
     * releases the wake lock. For "significantMotionWakeUp", delegates to the subclass.
     * @param state task state map
     */
    @Override
    protected final void onStop(Map<String, Object> state) {

        TaskScheduler scheduler = this.scheduler;
        Queue<SignificantMotionListener> motionListeners = this.motionListeners;
        WakeLockDataService wakeLockService = this.wakeLockService;

        if (scheduler != null && motionListeners != null && wakeLockService != null) {
            String type = state != null ? (String) state.get("type") : null;

            if ("significantMotion".equals(type)) {

                stopMotionDetection();
                scheduler.stop();
                // Clearing the listeners means a later first add starts the subscription again.
                motionListeners.clear();

                wakeLockService.releaseWakeLock("SignificantMotionDataService");

            } else if ("significantMotionWakeUp".equals(type)) {
                stopWakeUpDetection();
            }
        }
    }

    /**
     * Checks if the host device supports the significant motion sensor.
     * @return true if the device supports the significant motion sensor
     */
    public abstract boolean hasSignificantMotionSensor();

    /**
     * Checks if the host device supports the "wake up" significant motion sensor.
     * @return true if the device supports the "wake up" significant motion sensor
     */
    public abstract boolean hasWakeUpSensor();

    /**
     * Called when a "significantMotionWakeUp" request starts and the wake up sensor is supported.
     */
    public abstract void startWakeUpDetection();

    /**
     * Called when a "significantMotionWakeUp" request stops.
     */
    public abstract void stopWakeUpDetection();

    /**
     * Stops the motion detection sensor.
     */
    public abstract void stopMotionDetection();

    /**
     * Frees references to shared state.
     */
    public void onCleanup() {}

    /**
     * Simple interface to listen for motion detection.
     */
    public interface SignificantMotionListener {
        void onMotionDetected(boolean detected);
    }

    /**
     * Interface for motion timeout.
     */
    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * Interface for "wake up" motion detection.
     */
    public interface WakeUpListener {
        void onWakeUpMotion();
    }

    /**
     * Checks, and caches, whether the host device supports the "wake up" sensor.
     * @return true if the "wake up" sensor is supported
     */
    public final boolean isWakeUpSupported() {
        // The wake up sensor is checked at most once, and its result is cached.
        if (this.wakeUpSupported == -1) {
            this.wakeUpSupported = hasWakeUpSensor() ? 1 : 0;
        }
        return this.wakeUpSupported == 1;
    }

    /**
     * Reads averaged acceleration samples into the buffer until the buffer is full, then reports
     * whether the acceleration range indicates motion and flushes the buffer.
     */
    static final class AccelerationMonitor implements AccelerationAverager.AverageListener {

        /**
         * Owning service, nulled on release.
         */
        SignificantMotionDataService owner;

        /**
         * Constructor.
         * @param owner a reference to the owner task
         */
        AccelerationMonitor(SignificantMotionDataService owner) {
            this.owner = owner;
        }

        /**
         * Adds the sample to the buffer, and when full of samples, tests for movement. The owning
         * task's motion listeners are notified of the result.
         * @param sample an averaged acceleration sample
         */
        @Override
        public final void onAverage(AccelerationSample sample) {

            SignificantMotionDataService owner = this.owner;
            if (owner == null) {
                return;
            }

            AccelerationBuffer buffer = owner.buffer;
            if (buffer == null) {
                buffer = owner.buffer = new AccelerationBuffer();
            }

            // Samples beyond the array capacity are dropped. The evaluation below runs only when
            // size reaches exactly 15, which covers about 15 × 66 = 990 ms.
            if (buffer.size < buffer.samples.length) {
                buffer.samples[buffer.size++] = sample;
            }

            if (buffer.size == 15) {

                // range (max - min) per axis
                double[] range = new double[3];
                int size = buffer != null ? buffer.size : 0;
                if (size > 1) {
                    double[] max = new double[3];
                    double[] min = new double[3];
                    AccelerationSample first = buffer.get(0);
                    max[0] = min[0] = first.x;
                    max[1] = min[1] = first.y;
                    max[2] = min[2] = first.z;
                    for (int index = 1; index < size; index++) {
                        AccelerationSample current = buffer.get(index);
                        double x = current.x;
                        double y = current.y;
                        double z = current.z;
                        max[0] = Math.max(max[0], x);
                        min[0] = Math.min(min[0], x);
                        max[1] = Math.max(max[1], y);
                        min[1] = Math.min(min[1], y);
                        max[2] = Math.max(max[2], z);
                        min[2] = Math.min(min[2], z);
                    }
                    range[0] = max[0] - min[0];
                    range[1] = max[1] - min[1];
                    range[2] = max[2] - min[2];
                }

                // debug
                new StringBuilder("acceleration range is (").append(range[0]).append(", ").append(range[1]).append(", ").append(range[2]).append(") m/s^2");

                // Motion means a range above 0.7 on any single axis. For example, x values between
                // 9.5 and 10.3 give a range of 0.8, which counts as motion.
                boolean motion = false;
                if (range[0] > 0.7) motion = true;
                else if (range[1] > 0.7) motion = true;
                else if (range[2] > 0.7) motion = true;

                // Nulling the buffer after notifying makes the windows consecutive, with no
                // overlap.
                owner.notifyMotion(motion);

                // flush the buffer
                owner.buffer = null;
            }
        }
    }
}
