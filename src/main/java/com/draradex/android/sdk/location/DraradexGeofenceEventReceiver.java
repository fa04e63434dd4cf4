package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * Base of an app's receiver of geofence transitions (named in addGeofence). The engine sends it
 * one broadcast per position: extra "location" whose extras hold "context" (the transition),
 * "numGeofences" and "g_0".."g_n-1", each ["id"|"lat"|"lng"|"radius"|"event"|"owner"|"nSigmaIngress"|"nSigmaEgress"]
 * with "|" in the id sent as %7C. onGeofenceEvent is called once per geofence.
 */
public abstract class DraradexGeofenceEventReceiver extends BroadcastReceiver {
    static final String TAG = DraradexGeofenceEventReceiver.class.getName();
    static final Pattern SEPARATOR = Pattern.compile(Pattern.quote("\"|\""));

    public abstract void onGeofenceEvent(Context context, DraradexGeofenceEvent geofenceEvent);

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra("location");
        Bundle extras = location != null ? location.getExtras() : null;

        if (extras != null) {
            String transition = extras.getString("context");
            int count = Integer.parseInt(extras.getString("numGeofences", "0"));

            for (int k = 0; k < count; k++) {
                String geofence = extras.getString("g_" + k);

                if (geofence == null || !geofence.startsWith("[\"") || !geofence.endsWith("\"]")) {
                    Log.e(TAG, "malformed geofence g_" + k + ": " + geofence);
                    continue;
                }

                String[] values = SEPARATOR.split(geofence.substring(2, geofence.length() - 2), -1);
                values[0] = values[0].replace("%7C", "|");
                onGeofenceEvent(context, new DraradexGeofenceEvent(values, transition, location));
            }
        }
    }
}
