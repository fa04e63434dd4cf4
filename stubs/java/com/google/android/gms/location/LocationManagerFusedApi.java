/*
 * The stand-in fused location provider behind LocationServices.FusedLocationApi. The real one
 * lives in the Play services app; this one hands each request on to Android's LocationManager: the GPS provider
 * for high accuracy, else the network provider, falling back to whichever provider is there.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LocationManagerFusedApi implements FusedLocationProviderApi {
    private final Map<LocationListener, Forward> forwards = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized PendingResult requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = manager(client);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.getAllProviders().contains(provider)) provider = LocationManager.PASSIVE_PROVIDER;
        Forward forward = new Forward(client, listener);
        forwards.put(listener, forward);
        // Only the fastest interval and the smallest displacement reach LocationManager, so the
        // request's interval and max wait time have no effect here, unlike the Play services
        // provider, which takes the interval as the rate it aims for.
        manager.requestLocationUpdates(provider, request.getFastestInterval(),
                request.getSmallestDisplacement(), forward, Looper.getMainLooper());
        return new PendingResult();
    }

    @Override
    public synchronized PendingResult removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forward forward = forwards.remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
        return new PendingResult();
    }

    /** Ends every request made through the client, as a disconnect does. */
    public synchronized void removeAll(GoogleApiClient client) {
        Iterator<Forward> it = forwards.values().iterator();
        while (it.hasNext()) {
            Forward forward = it.next();
            if (forward.client == client) {
                manager(client).removeUpdates(forward);
                it.remove();
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    private static final class Forward implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Forward(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }
}
