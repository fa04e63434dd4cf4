/*
 * Keeps the engine's PropertiesHolder mirrored in SharedPreferences. The constructor loads every
 * stored preference into memory as a string. setProperty updates memory first and then writes the
 * preference with apply, which returns before the disk write finishes. After onDispose there is no
 * preferences reference, so later setProperty calls change memory only.
 */
package com.draradex.locationengine.apklib;

import android.content.SharedPreferences;

import com.draradex.locationengine.lib.PropertiesHolder;

import java.util.Map;

/**
 * The engine's simple data store kept in shared preferences, so values such as
 * ingressGeofenceKeys outlive the process.
 */
public final class PreferencesPropertiesHolder extends PropertiesHolder {

	SharedPreferences preferences;

	public PreferencesPropertiesHolder(SharedPreferences preferences) {

		this.preferences = preferences;

		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {

			// Calls super.setProperty so loading does not write values back. String.valueOf turns
			// a non-string preference into text; an int 3 becomes "3".
			super.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
		}

		return;
	}

	@Override
	public void setProperty(String key, String value) {

		super.setProperty(key, value);
		SharedPreferences preferences = this.preferences;

		if (preferences != null) {

			preferences.edit().putString(key, value).apply();
		}

		return;
	}

	@Override
	public void onDispose() {

		preferences = null;
		return;
	}
}
