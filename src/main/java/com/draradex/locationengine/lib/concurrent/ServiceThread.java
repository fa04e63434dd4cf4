/*
 * Runs a service's lifecycle calls, messages and tasks as Handler messages on one looper, so every
 * hook runs one at a time in send order. Each public call posts a message tagged with a kind
 * constant, ServiceHandler passes it to dispatch, and dispatch calls the matching protected hook
 * and tells listeners on start and pause. register is the exception: configure runs at once on the
 * caller's thread. dispose posts RELEASE, which clears the handler, so later posts fail and
 * messages still queued are dropped.
 */
package com.draradex.locationengine.lib.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.lib.Disposable;
import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs a service's requests, messages and tasks one at a time, in the order they were sent, on
 * one looper. ServiceThread(name) uses the looper of the constructing thread (the main looper if
 * that thread has none); ServiceThread(name, true) starts a HandlerThread of that name.
 */
public abstract class ServiceThread implements Disposable {

    /**
     * Told setRunning(true) after each start and setRunning(false) after each pause.
     */
    public interface Listener {

        void setRunning(boolean running);
    }

    /**
     * Listeners told by notifyListeners. Iteration and removal lock on the queue itself. The queue
     * is set to null on release.
     */
    public Queue<Listener> queue = new ConcurrentLinkedQueue<Listener>();

    /**
     * A kind goes into Message.what and the caller's own code into arg1, so the codes of
     * sendMessage and enqueueTask never clash with the kinds.
     */
    static final int MESSAGE = 0, TASK = 1, LOAD = 2, START_REQUEST = 3, STOP_REQUEST = 4, START = 5, PAUSE = 6,
            RELEASE = 7;

    final String name;

    /**
     * Null when an existing looper is borrowed. Only an owned thread is quit on release.
     */
    final HandlerThread thread;

    /**
     * Set to null on release, which makes post return false from then on.
     */
    ServiceHandler handler;

    public ServiceThread(String name) {
        this(name, false);
    }

    public ServiceThread(String name, boolean ownThread) {
        this.name = name;
        Looper looper;
        if (ownThread) {
            thread = new HandlerThread(name);
            // getLooper waits until the started thread has prepared its looper, so the handler can
            // be built on the next line.
            thread.start();
            looper = thread.getLooper();
        } else {
            thread = null;
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        handler = new ServiceHandler(this, looper);
    }

    /**
     * Hands the service its context at once, on the calling thread.
     */
    public final void register(EngineContext context) {
        configure(context);
    }

    public final void initialize(EngineContext context) {
        post(LOAD, 0, context);
    }

    public final void requestStart() {
        post(START_REQUEST, 0, null);
    }

    public final void requestStop(Map<String, Object> extras) {
        post(STOP_REQUEST, 0, extras);
    }

    public final void startUpdates() {
        post(START, 0, null);
    }

    /**
     * Pauses the updates; startUpdates() resumes them.
     */
    public final void stop(Map<String, Object> extras) {
        post(PAUSE, 0, extras);
    }

    public final void sendMessage(int what, Object data) {
        post(MESSAGE, what, data);
    }

    public final void enqueueTask(int what, Object data) {
        post(TASK, what, data);
    }

    public final void removeListener(Listener listener) {
        Queue<Listener> queue = this.queue;
        if (queue != null) {
            synchronized (queue) {
                CollectionUtils.removeByIdentity(queue, listener);
            }
        }
    }

    /**
     * Releases the service on its looper once the work sent before is done, then ends its thread.
     * Later calls are dropped.
     */
    @Override
    public final void dispose() {
        post(RELEASE, 0, null);
    }

    final boolean post(int kind, int what, Object data) {
        // The handler is read once into a local because release may null the field between the
        // check and the send. A send to a looper that has quit also returns false.
        ServiceHandler handler = this.handler;
        return handler != null && handler.sendMessage(handler.obtainMessage(kind, what, 0, data));
    }

    protected void configure(EngineContext context) {}

    protected void loadClients(EngineContext context) {}

    protected void onStartRequest(Map<String, Object> extras) {}

    protected void onStopRequest(Map<String, Object> extras) {}

    protected void onStart(Map<String, Object> extras) {}

    protected void onPause(Map<String, Object> extras) {}

    protected void handleMessage(int what, Object data) {}

    protected void handleTask(int what, Object data) {}

    protected void release() {}

    @SuppressWarnings("unchecked")
    final void dispatch(Message message) {
        // Any obj that is not a Map, including null, reaches the request, start and pause hooks as
        // null extras.
        Map<String, Object> extras = message.obj instanceof Map ? (Map<String, Object>) message.obj : null;
        switch (message.what) {
            case MESSAGE:
                // MESSAGE and TASK pass the raw obj, not extras.
                handleMessage(message.arg1, message.obj);
                break;
            case TASK:
                handleTask(message.arg1, message.obj);
                break;
            case LOAD:
                // initialize is the only sender of LOAD, and it always passes an EngineContext.
                loadClients((EngineContext) message.obj);
                break;
            case START_REQUEST:
                onStartRequest(extras);
                break;
            case STOP_REQUEST:
                onStopRequest(extras);
                break;
            case START:
                onStart(extras);
                notifyListeners(true);
                break;
            case PAUSE:
                onPause(extras);
                notifyListeners(false);
                break;
            case RELEASE:
                ServiceHandler handler = this.handler;
                // The handler is cleared first, so posts made from inside release() or afterwards
                // are refused. The queue is then emptied, and owner is cleared so that any message
                // still delivered does nothing.
                this.handler = null;
                handler.removeCallbacksAndMessages(null);
                handler.owner = null;
                release();
                if (queue != null) {
                    queue.clear();
                    queue = null;
                }
                if (thread != null) {
                    // quitSafely lets messages already due run, and those now find no owner.
                    thread.quitSafely();
                }
                break;
        }
    }

    final void notifyListeners(boolean running) {
        Queue<Listener> queue = this.queue;
        if (queue != null) {
            // Holding the queue's lock keeps removeListener from changing the queue mid-loop. A
            // failing listener is logged and the rest still run.
            synchronized (queue) {
                for (Listener listener : queue) {
                    try {
                        listener.setRunning(running);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(name, e);
                    }
                }
            }
        }
    }

    static final class ServiceHandler extends Handler {

        ServiceThread owner;

        ServiceHandler(ServiceThread owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public final void handleMessage(Message message) {
            ServiceThread owner = this.owner;
            // After release, messages still queued are dropped.
            if (owner != null) {
                try {
                    // A hook's exception is logged rather than thrown, so the looper keeps
                    // delivering later messages.
                    owner.dispatch(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(owner.name, e);
                }
            }
        }
    }
}
