/*
 * Feeds network (cell and Wi-Fi) fixes into the engine. onStart registers this listener with the
 * network provider on the main looper. Each fix is converted by LocationConverter and handed to
 * dispatchLocation, and onStop removes the registration. isAvailable checks that the provider is
 * enabled.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.logging.Logger;

import java.util.Map;

/**
 * Network (cell and Wi-Fi) fixes from LocationManager, delivered on the main looper while the service runs.
 */
public final class DefaultNetworkLocationDataService extends NetworkLocationDataService<EngineContext> implements LocationListener {

	final LocationManager locationManager;
	final Looper looper;

	public DefaultNetworkLocationDataService(Context context) {

		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.looper = context.getMainLooper();
	}

	@Override
	public final boolean isAvailable() {

		// A null LocationManager reads as unavailable instead of throwing.
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	protected final void onStart(Map<String, Object> params) {

		try {
			// Zero minimum time and distance ask for every update the provider has; a failure here
			// is logged, and start still returns normally.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, this, looper);
		}
		catch (RuntimeException e) {
			// no permission or no such provider: the service's timeout reports the missing fixes
			Logger.error("NetworkLocationDataService", e);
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
