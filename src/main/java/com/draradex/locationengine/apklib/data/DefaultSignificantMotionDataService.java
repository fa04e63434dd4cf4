/*
 * Runs two separate paths. registerAverager attaches an accelerometer listener at game rate that
 * feeds the given AccelerationAverager, and stopMotionDetection detaches it. These two are
 * synchronized and share sensorListener. The wake up path arms the wake-up significant motion
 * trigger. When it fires, every listener in the inherited wakeUpListeners queue is called.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.AccelerationAverager;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.logging.Logger;

import java.util.Queue;

/**
 * Motion checks read the accelerometer through an averager; the wake up comes from the
 * significant motion trigger sensor.
 */
public final class DefaultSignificantMotionDataService extends SignificantMotionDataService<EngineContext> {

	final SensorManager sensorManager;
	/**
	 * The current accelerometer listener, or null when motion detection is off.
	 */
	AveragerListener sensorListener;

	final TriggerEventListener trigger = new TriggerEventListener() {

		@Override
		public final void onTrigger(TriggerEvent event) {

			// Read once into a local, so the null check and the loop see the same queue; the loop
			// holds that queue's monitor.
			Queue<WakeUpListener> wakeUpListeners = DefaultSignificantMotionDataService.this.wakeUpListeners;
			if (wakeUpListeners != null) {
				synchronized (wakeUpListeners) {
					for (WakeUpListener listener : wakeUpListeners) {
						// A throwing listener is logged, and the loop goes on to the next one.
						try {
							listener.onWakeUpMotion();
						}
						catch (Exception e) {
							e.printStackTrace();
							Logger.error("SignificantMotionDataService", e);
						}
					}
				}
			}
		}
	};

	public DefaultSignificantMotionDataService(Context context) {

		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public final boolean hasSignificantMotionSensor() {

		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null;
	}

	@Override
	public final boolean hasWakeUpSensor() {

		// Unlike hasSignificantMotionSensor, this accepts only the wake-up variant of the sensor
		// (the true argument).
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true) != null;
	}

	@Override
	public final synchronized boolean registerAverager(AccelerationAverager averager) {

		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			return false;
		}
		// Any earlier listener is unregistered first, so at most one averager is fed at a time.
		stopMotionDetection();
		sensorListener = new AveragerListener(averager);
		// The result is registerListener's; even on false, sensorListener keeps the new listener,
		// so a later stopMotionDetection still clears it.
		return sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public final synchronized void stopMotionDetection() {

		if (sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
			sensorListener = null;
		}
	}

	/**
	 * The wake up request starts: arm the one-shot trigger.
	 */
	@Override
	public final void startWakeUpDetection() {

		// A trigger sensor fires once and is then disarmed, so each wake up needs a new call.
		sensorManager.requestTriggerSensor(trigger, sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true));
	}

	/**
	 * The wake up request stops: disarm the trigger.
	 */
	@Override
	public final void stopWakeUpDetection() {

		// With no manager or no wake-up sensor, nothing can be armed, so nothing is cancelled.
		Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true) : null;
		if (sensor != null) {
			sensorManager.cancelTriggerSensor(trigger, sensor);
		}
	}
}
