/*
 * Checks network connectivity and whether the GPS provider is enabled, using system services of
 * the app context; it holds no state, so callers such as ActionReceiver create one per check.
 */
package com.misavex.btlmsg.model.server.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misavex.btlmsg.application.App;

/**
 * Reads the connection state fresh on every call.
 */
public class ConnectionHelper {

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) App.Companion.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isGPSConnect() {
        LocationManager manager = (LocationManager) App.Companion.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
