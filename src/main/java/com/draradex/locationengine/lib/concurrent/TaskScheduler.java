package com.draradex.locationengine.lib.concurrent;

/**
 * A named timer with its own runner and at most one pending task: each schedule replaces the
 * pending one. A new scheduler takes tasks at once; stop() cancels and refuses them until start().
 */
public class TaskScheduler {

    /**
     * Delay of schedule(Runnable) in milliseconds: long enough for a provider to deliver its next
     * fix before the task gives up waiting.
     */
    public static final long DEFAULT_DELAY = 30000L;

    final String name;

    ScheduledRunner runner;

    boolean running = true;

    Pending pending;

    TaskScheduler(RunnerHolder holder, String name) {
        this.name = name;
        this.runner = (ScheduledRunner) holder.createRunner(name);
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        cancel();
        running = false;
    }

    public void schedule(Runnable task) {
        schedule(task, DEFAULT_DELAY);
    }

    public synchronized void schedule(Runnable task, long delay) {
        cancel();
        ScheduledRunner runner = this.runner;
        if (running && runner != null) {
            Pending p = new Pending(task, delay);
            pending = p;
            p.token = runner.schedule(wrap(p), delay);
        }
    }

    /**
     * Moves the pending task to its full delay from now, e.g. a timeout that another fix has put
     * off. Does nothing when no task is pending.
     */
    public synchronized void reset() {
        Pending p = pending;
        if (p != null) {
            schedule(p.task, p.delay);
        }
    }

    public synchronized void cancel() {
        Pending p = pending;
        pending = null;
        ScheduledRunner runner = this.runner;
        if (p != null && p.token != null && runner != null) {
            runner.cancel(p.token);
        }
    }

    /**
     * Cancels and frees the runner; the scheduler runs nothing afterwards.
     */
    public synchronized void shutdown() {
        stop();
        if (runner != null) {
            runner.shutdown();
            runner = null;
        }
    }

    /**
     * What the runner gets: it runs the task only if it is still the pending one, so a task
     * cancelled or replaced meanwhile never runs. The task runs outside this scheduler's lock.
     */
    Runnable wrap(final Pending p) {
        return new Runnable() {
            @Override
            public final void run() {
                if (take(p)) {
                    p.task.run();
                }
            }
        };
    }

    final synchronized boolean take(Pending p) {
        if (pending != p) {
            return false;
        }
        pending = null;
        return true;
    }

    static final class Pending {

        final Runnable task;

        final long delay;

        Object token;

        Pending(Runnable task, long delay) {
            this.task = task;
            this.delay = delay;
        }
    }
}
