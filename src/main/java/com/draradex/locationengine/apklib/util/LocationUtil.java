package com.draradex.locationengine.apklib.util;

import android.location.Location;

import com.draradex.locationengine.lib.model.Location2;

/**
 * Turns the engine's Location2 into an Android Location for the apps it broadcasts to.
 */
public final class LocationUtil {

	private LocationUtil() {
	}

	public static Location getLocation(Location2 position) {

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
