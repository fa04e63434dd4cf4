/*
 * Lets a component serve a LocationEngine's error, runner and wake-lock services as an
 * EngineContext by reading the engine's fields on each call. A null engine passed to the
 * constructor shows up as a NullPointerException only when a getter is used.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;

public class EngineComponent
  implements EngineContext
{
  public final LocationEngine engine;

  public EngineComponent(LocationEngine engine)
  {
    this.engine = engine;
  }

  @Override
  public final ErrorDataService getErrorDataService()
  {
    return this.engine.errorDataService;
  }

  @Override
  public final RunnerService getRunnerService()
  {
    return this.engine.runnerService;
  }

  @Override
  public final WakeLockDataService getWakeLockDataService()
  {
    return this.engine.wakeLockDataService;
  }
}
