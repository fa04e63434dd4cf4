/*
 * Maps the engine's wake lock service onto one partial wake lock. onStart acquires it with no
 * timeout, onStop releases it if held, and onCleanup runs onStop.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.os.PowerManager;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.Map;

/**
 * Holds one partial wake lock while any named lock of the engine is held.
 */
public final class DefaultWakeLockDataService extends WakeLockDataService<EngineContext> {

	final PowerManager.WakeLock wakeLock;

	public DefaultWakeLockDataService(Context context) {

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "draradex:LocationEngine");
		// Not reference counted: several acquires are undone by a single release.
		this.wakeLock.setReferenceCounted(false);
	}

	@Override
	protected final void onStart(Map<String, Object> params) {

		wakeLock.acquire();
	}

	@Override
	protected final void onStop(Map<String, Object> params) {

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public final void onCleanup() {

		// Null params are passed on; onStop never reads them.
		onStop(null);
	}
}
