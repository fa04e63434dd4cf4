/*
 * Template for start and stop lifecycles. The public start and stop pass their parameters to the
 * subclass hooks, the no-argument forms pass null, and dispose() stops before it releases.
 */
package com.draradex.locationengine.lib;

import java.util.Map;

public abstract class Task
  implements Disposable
{
  protected abstract void onStart(Map<String, Object> params);

  protected abstract void onStop(Map<String, Object> params);

  protected abstract void release();

  public void start(Map<String, Object> params)
  {
    onStart(params);
  }

  public void stop(Map<String, Object> params)
  {
    onStop(params);
  }

  @Override
  public void dispose()
  {
    stop();
    release();
  }

  /**
   * Passes a null map, so every onStart implementation must accept null parameters.
   */
  public void start()
  {
    start(null);
  }

  public void stop()
  {
    stop(null);
  }
}
