/*
 * Feeds accelerometer samples to the engine. onAccelData registers a new AveragerListener on the
 * default accelerometer at SENSOR_DELAY_GAME, and shutdown unregisters it. Both are synchronized
 * on the service, so at most one listener is registered at a time.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.AccelDataService;
import com.draradex.locationengine.lib.data.AccelerationAverager;

/**
 * Accelerometer samples from SensorManager, averaged over 66 ms.
 */
public final class DefaultAccelDataService extends AccelDataService<EngineContext> {

	final SensorManager sensorManager;
	AveragerListener sensorListener;

	public DefaultAccelDataService(Context context) {

		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public final boolean isAvailable() {

		// Returns false when there is no SensorManager or no accelerometer. onAccelData
		// dereferences sensorManager without a check, so it relies on this test.
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	@Override
	public final synchronized boolean onAccelData(AccelerationAverager accelerationAverager) {

		// Drops any earlier listener first, so a second call switches to the new averager instead
		// of feeding two.
		shutdown();
		sensorListener = new AveragerListener(accelerationAverager);
		// Returns whether the platform accepted the listener; a missing accelerometer makes this
		// false.
		return sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public final synchronized void shutdown() {

		if (sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
			sensorListener = null;
		}
	}
}
