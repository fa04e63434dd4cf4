/*
 * Owns at most one tracked RootStateMachine built from a context. startStateMachine creates one
 * and starts its detection, and stopStateMachine disposes it. dispose() drops the context first,
 * so no later start can create another machine.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.statemachine.RootStateMachine;

public abstract class ManagedStateMachine<T extends EngineComponent, V extends RootStateMachine<T>>
  implements Disposable
{
  public T context;

  V stateMachine;

  public ManagedStateMachine(T context)
  {
    this.context = context;
  }

  protected abstract V createStateMachine(T context);

  @Override
  public final void dispose()
  {
    this.context = null;
    stopStateMachine();
  }

  /**
   * Synchronized with startStateMachine, so a stop never interleaves with a start that is only
   * half done.
   */
  public final synchronized void stopStateMachine()
  {
    if (this.stateMachine == null)
      return;
    this.stateMachine.dispose();
    this.stateMachine = null;
  }

  public final boolean isRunning()
  {
    return this.stateMachine != null;
  }

  public final synchronized void startStateMachine()
  {
    // Returns silently after dispose() has cleared the context.
    if (this.context == null)
      return;
    // startDetection() runs before the field is assigned, so if it throws, isRunning() stays false.
    V stateMachine = createStateMachine(this.context);
    stateMachine.startDetection();
    this.stateMachine = stateMachine;
  }
}
