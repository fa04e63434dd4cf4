package com.draradex.locationengine.apklib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;

import java.util.Map;

/**
 * The engine needs a ground truth source, but a device has none beyond its own fixes, and the
 * engine never starts one: starting and stopping have nothing to do.
 */
public final class DefaultLocationGroundTruthDataService extends LocationGroundTruthDataService<EngineContext> {

	@Override
	protected final void onStart(Map<String, Object> params) {
	}

	@Override
	protected final void onStop(Map<String, Object> params) {
	}
}
