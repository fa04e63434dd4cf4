package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.model.LocationFix;

/**
 * An orbit check: run() when no location came with it, onLocation(startLocation) when its runner
 * had a fix to start from (null if it had none).
 */
public interface OrbitCheckCallback extends Runnable {

    void onLocation(LocationFix startLocation);
}
