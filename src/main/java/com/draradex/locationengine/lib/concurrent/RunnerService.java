package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.EngineContext;

/**
 * The engine's three runner kinds: plain runners, scheduled (wake-up) runners and network
 * location runners. Every scheduler ("thread pool") handed out gets its own runner.
 */
public final class RunnerService {

    public RunnerHolder runnerHolder;

    public RunnerHolder scheduledRunnerHolder;

    public RunnerHolder networkRunnerHolder;

    /**
     * Passed to the factories; it must be set before the first scheduler is asked for.
     */
    public EngineContext engineContext;

    public RunnerService(RunnerFactory runnerFactory, RunnerFactory scheduledRunnerFactory,
            RunnerFactory networkRunnerFactory) {
        this.runnerHolder = new RunnerHolder(this, runnerFactory);
        this.scheduledRunnerHolder = new RunnerHolder(this, scheduledRunnerFactory);
        this.networkRunnerHolder = new RunnerHolder(this, networkRunnerFactory);
    }

    /**
     * A new scheduler named after its pool. The orbit end pool runs on a network location runner
     * and is an OrbitEndScheduler; every other pool runs on a scheduled runner. The caller owns
     * the scheduler and shuts it down.
     */
    @SuppressWarnings("unchecked")
    public <S extends TaskScheduler> S getThreadPool(String name) {
        if ("geofenceOrbitEndDetectThreadPool".equals(name)) {
            return (S) new OrbitEndScheduler(networkRunnerHolder, name);
        }
        return (S) new TaskScheduler(scheduledRunnerHolder, name);
    }
}
