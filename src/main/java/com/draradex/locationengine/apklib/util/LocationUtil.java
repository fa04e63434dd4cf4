package com.draradex.locationengine.apklib.util;

import android.location.Location;

import com.draradex.locationengine.lib.model.LocationFix;

/**
 * Turns the engine's LocationFix into an Android Location for the apps it broadcasts to.
 */
public final class LocationUtil {

	private LocationUtil() {
	}

	public static Location getLocation(LocationFix position) {

		Location location = new Location(position.provider);
		location.setLatitude(position.latitude);
		location.setLongitude(position.longitude);
		location.setAccuracy((float) position.accuracy);
		location.setAltitude(position.altitude);
		location.setBearing((float) position.bearing);
		location.setSpeed((float) position.speed);
		location.setTime(position.time);
		return location;
	}
}
