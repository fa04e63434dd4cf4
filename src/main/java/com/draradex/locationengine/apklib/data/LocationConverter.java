package com.draradex.locationengine.apklib.data;

import android.location.Location;
import android.os.SystemClock;

import com.draradex.locationengine.lib.model.LocationFix;

/**
 * Turns an Android fix into the engine's LocationFix.
 */
public final class LocationConverter {

	public static LocationFix toLocationFix(Location location) {

		LocationFix result = new LocationFix();
		result.provider = location.getProvider();
		result.latitude = location.getLatitude();
		result.longitude = location.getLongitude();
		result.accuracy = location.hasAccuracy() ? location.getAccuracy() : Double.MAX_VALUE;
		result.altitude = location.getAltitude();
		result.bearing = location.getBearing();
		result.speed = location.getSpeed();
		result.verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : 0;
		result.time = location.getTime();

		// The age is measured on the monotonic clock when the fix carries its time on it, else on
		// the wall clock.
		long elapsedNanos = location.getElapsedRealtimeNanos();
		if (elapsedNanos > 0) {
			result.fixTime = elapsedNanos / 1000000L;
			result.age = SystemClock.elapsedRealtime() - result.fixTime;
		}
		else {
			result.fixTime = location.getTime();
			result.age = System.currentTimeMillis() - location.getTime();
		}

		return result;
	}
}
