package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;

/**
 * Gives components access to the shared error, runner and wake-lock services. LocationEngine and
 * EngineComponent implement it.
 */
public interface EngineContext
{
  ErrorDataService getErrorDataService();

  RunnerService getRunnerService();

  WakeLockDataService getWakeLockDataService();
}
