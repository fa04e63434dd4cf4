/*
 * Stand-in for Google Play services' FusedLocationProviderApi (the interface mapbox-android-core
 * calls too); LocationManagerFusedApi implements it on Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface FusedLocationProviderApi {
    PendingResult requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    PendingResult removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    Location getLastLocation(GoogleApiClient client);
}
