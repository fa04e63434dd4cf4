package com.draradex.locationengine;

import android.os.Handler;
import android.os.Looper;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunner;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;

/**
 * Test runners on the main looper, so Robolectric's clock drives every timer of the engine.
 */
final class MainLooperRunnerFactory implements RunnerFactory {

  @Override
  public Runner createRunner(EngineContext client, String id) {
    final Handler handler = new Handler(Looper.getMainLooper());
    return new NetworkLocationRunner() {
      @Override
      public Object schedule(Runnable task, long delay) {
        handler.postDelayed(task, delay);
        return task;
      }

      @Override
      public Object post(Runnable task) {
        return schedule(task, 0);
      }

      @Override
      public void cancel(Object token) {
        handler.removeCallbacks((Runnable) token);
      }

      @Override
      public void shutdown() {
        handler.removeCallbacksAndMessages(null);
      }
    };
  }
}
