/*
 * Hands each accelerometer event's nanosecond timestamp and values array straight to the averager,
 * which does any averaging. Accuracy changes are ignored.
 */
package com.draradex.locationengine.apklib.data;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.draradex.locationengine.lib.data.AccelerationAverager;

/**
 * Feeds accelerometer events into an averager.
 */
final class AveragerListener implements SensorEventListener {

	final AccelerationAverager averager;

	AveragerListener(AccelerationAverager averager) {

		this.averager = averager;
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		averager.accumulate(event.timestamp, event.values);
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
