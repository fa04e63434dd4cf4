/*
 * Forwards fixes from the passive provider into the engine. onStart registers this listener on the
 * main looper, and each fix goes through LocationConverter to dispatchLocation. onStop removes the
 * registration.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.logging.Logger;

import java.util.Map;

/**
 * Fixes that other apps asked for, from LocationManager's passive provider, on the main looper.
 */
public final class DefaultPassiveLocationDataService extends PassiveLocationDataService<EngineContext> implements LocationListener {

	final LocationManager locationManager;
	final Looper looper;

	public DefaultPassiveLocationDataService(Context context) {

		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.looper = context.getMainLooper();
	}

	@Override
	protected final void onStart(Map<String, Object> params) {

		try {
			// The passive provider turns on no hardware of its own; it only passes on fixes
			// requested elsewhere, so while this service runs there may be no fixes at all.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, this, looper);
		}
		catch (RuntimeException e) {
			// Start failures are logged and swallowed.
			Logger.error("PassiveLocationDataService", e);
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
