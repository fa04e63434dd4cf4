/*
 * Reports proximity readings to the engine as a float value. onStart registers this listener at
 * normal rate on the default proximity sensor. Each event's first value goes to setValue, and
 * onStop unregisters the listener from all sensors.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.FloatDataService;

import java.util.Map;

/**
 * Proximity sensor readings in centimetres (many sensors only tell near from far).
 */
public final class DefaultProximityDataService extends FloatDataService<EngineContext> implements SensorEventListener {

	final SensorManager sensorManager;

	public DefaultProximityDataService(Context context) {

		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected final void onStart(Map<String, Object> params) {

		// With no sensor manager or no proximity sensor, start does nothing and no value is ever
		// set.
		Sensor proximity = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
		if (proximity != null) {
			sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected final void onStop(Map<String, Object> params) {

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		// For a proximity sensor, values[0] holds the distance, and the rest of the array is not
		// used.
		setValue(event.values[0]);
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
