package com.draradex.locationengine.lib.concurrent;

/**
 * Holds the factory of one kind of runner; setFactory swaps it for runners made afterwards.
 */
public final class RunnerHolder {

    final RunnerService service;

    RunnerFactory factory;

    RunnerHolder(RunnerService service, RunnerFactory factory) {
        this.service = service;
        this.factory = factory;
    }

    public void setFactory(RunnerFactory factory) {
        this.factory = factory;
    }

    /**
     * A new runner for the id, made with the engine context of the runner service; null without
     * a factory.
     */
    final Runner createRunner(String id) {
        RunnerFactory factory = this.factory;
        return factory != null ? factory.createRunner(service.engineContext, id) : null;
    }
}
