package com.draradex.locationengine.lib.statemachine;

/**
 * A state machine that another machine (its parent) activates with an event. While inactive,
 * every event goes to the inactive handler with its sender as caller; while active, to the active
 * handler with the parent as caller, so results and end events are sent on to the machine that
 * started this one. Events are compared by reference, so senders pass the string literals.
 */
public abstract class StateMachine<T> {

    protected final T component;

    /**
     * The machine that activated this one, null while inactive.
     */
    public StateMachine parent;

    /**
     * The event this machine was activated with, null while inactive.
     */
    public String activeEvent;

    public StateMachine(T component) {
        this.component = component;
    }

    public void send(StateMachine sender, String event, Object data) {
        if (activeEvent == null) {
            onInactiveEvent(sender, event, data);
        } else {
            StateMachine parent = this.parent;
            onActiveEvent(parent != null ? parent : sender, event, data);
        }
    }

    public final void destroy() {
        onDestroy();
        setActive(null, null);
    }

    /**
     * Becomes active for parent with event; (null, null) makes this machine inactive.
     */
    protected final void setActive(StateMachine parent, String event) {
        this.parent = parent;
        this.activeEvent = event;
    }

    /**
     * Sends data to the parent under the event this machine was activated with. Nothing is sent
     * while inactive.
     */
    protected final void publish(Object data) {
        StateMachine parent = this.parent;
        String event = this.activeEvent;
        if (parent != null) {
            parent.send(this, event, data);
        }
    }

    protected final void notifyUpdate() {
        publish(null);
    }

    protected final void deliverResult(StateMachine to, String event, Object data) {
        to.send(this, event, data);
    }

    protected void onInactiveEvent(StateMachine caller, String event, Object data) {}

    protected void onActiveEvent(StateMachine caller, String event, Object data) {}

    protected void onDestroy() {}
}
