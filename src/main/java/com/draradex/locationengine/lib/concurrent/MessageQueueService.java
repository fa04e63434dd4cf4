package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.EngineContext;

import java.util.Map;

/**
 * A service thread driven through start, stop and posted messages. Listeners in queue hear
 * setRunning(true) once onStart has run.
 */
public abstract class MessageQueueService extends ServiceThread {

    public MessageQueueService(String name) {
        super(name);
    }

    public final void start(Map<String, Object> params) {
        post(START, 0, params);
    }

    @Override
    protected final void configure(EngineContext engine) {
        onInit(engine);
    }

    @Override
    protected final void onPause(Map<String, Object> params) {
        onStop(params);
    }

    @Override
    protected final void release() {
        onDestroy();
    }

    protected void onInit(EngineContext engine) {}

    protected void onStop(Map<String, Object> params) {}

    protected void onDestroy() {}
}
