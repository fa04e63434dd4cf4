/*
 * Schedules engine tasks on a wrapped AlarmRunner, with one addition. A task that is an
 * OrbitCheckCallback is wrapped so that, when its alarm fires, it receives the last known
 * network-provider location as a LocationFix, or null. Any other task goes to the AlarmRunner
 * unchanged. After shutdown the runner field is null, so schedule and post return null and cancel
 * does nothing.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.draradex.locationengine.apklib.data.LocationConverter;
import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunner;
import com.draradex.locationengine.lib.concurrent.OrbitCheckCallback;
import com.draradex.locationengine.lib.model.LocationFix;

/**
 * An alarm runner on its own action whose orbit checks start from the latest network fix: an
 * OrbitCheckCallback gets onLocation(fix), or onLocation(null) when there is none.
 */
public final class NetworkRunner implements NetworkLocationRunner {

	AlarmRunner runner;
	LocationManager locationManager;

	public NetworkRunner(EngineContext client, Context context, String id) {

		this.runner = new AlarmRunner(client, context, id);
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		return;
	}

	@Override
	public final Object schedule(final Runnable task, long delay) {

		// Reads the field once, so a shutdown between the null check and the call cannot leave a
		// null runner.
		AlarmRunner runner = this.runner;

		if (runner == null) {

			return null;
		}

		// The location is read when the alarm fires, not when the task is scheduled. The returned
		// handle belongs to the wrapper.
		if (task instanceof OrbitCheckCallback) {

			return runner.schedule(new Runnable() {

				@Override
				public final void run() {

					((OrbitCheckCallback)task).onLocation(getLatestFix());
				}
			}, delay);
		}

		return runner.schedule(task, delay);
	}

	@Override
	public final Object post(Runnable task) {

		// A zero delay still goes through the alarm runner rather than running on the caller's
		// thread.
		return schedule(task, 0L);
	}

	@Override
	public final void shutdown() {

		AlarmRunner runner = this.runner;

		if (runner != null) {

			runner.shutdown();
			this.runner = null;
		}

		this.locationManager = null;

		return;
	}

	@Override
	public final void cancel(Object task) {

		AlarmRunner runner = this.runner;

		if (runner != null) {

			runner.cancel(task);
		}

		return;
	}

	final LocationFix getLatestFix() {

		LocationManager locationManager = this.locationManager;

		try {

			// getLastKnownLocation returns the provider's cached position without starting a new
			// request. It gives null when the provider has none.
			Location location = locationManager != null ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
			return location != null ? LocationConverter.toLocationFix(location) : null;
		}
		catch (RuntimeException e) {

			// no location permission or no network provider: the check detects a fix itself
			return null;
		}
	}
}
