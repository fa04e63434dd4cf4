/*
 * Feeds GPS fixes into the engine. onStart registers this object with the GPS provider, so each
 * fix arrives on the main looper, passes through LocationConverter and goes on to
 * dispatchLocation. onStop removes this listener's registration. isAvailable reports whether the
 * GPS provider is enabled right now.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.logging.Logger;

import java.util.Map;

/**
 * GPS fixes from LocationManager, delivered on the main looper while the service runs.
 */
public final class DefaultLocationDataService extends LocationDataService<EngineContext> implements android.location.LocationListener {

	final LocationManager locationManager;
	final Looper looper;

	public DefaultLocationDataService(Context context) {

		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.looper = context.getMainLooper();
	}

	@Override
	public final boolean isAvailable() {

		// A null manager counts as unavailable, so isProviderEnabled is never called on null.
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected final void onStart(Map<String, Object> params) {

		try {
			// 0L and 0f set no minimum time or distance, so every fix the provider produces is
			// delivered.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, looper);
		}
		catch (RuntimeException e) {
			// no permission or no such provider: the service's timeout reports the missing fixes
			Logger.error("LocationDataService", e);
		}
	}

	@Override
	protected final void onStop(Map<String, Object> params) {

		locationManager.removeUpdates(this);
	}

	@Override
	public final void onLocationChanged(Location location) {

		dispatchLocation(LocationConverter.toLocationFix(location));
	}
}
