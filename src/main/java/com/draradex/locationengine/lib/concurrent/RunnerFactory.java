package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.EngineContext;

/**
 * Makes the runner behind one named scheduler.
 */
public interface RunnerFactory<T extends Runner> {

    T createRunner(EngineContext client, String id);
}
