package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.authapk.AppAuthenticator;
import com.draradex.android.sdk.authapk.AuthClientConfig;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.geofence.GeofenceServiceController;
import com.draradex.locationengine.apklib.model.ApiRequest;
import com.draradex.locationengine.apklib.model.ApiResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Draradex Location Provider API.
 * </p>
 */
public class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport {
    static final String TAG = DraradexLocationProviderApi.class.getName();

    static DraradexLocationProviderApi sInstance;

    /**
     * Request types for invoke. They must stay distinct from
     * API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, which dispatch intercepts before invoke is
     * reached.
     */
    static final int API_TYPE_ADD_GEOFENCE = 0;
    static final int API_TYPE_REMOVE_GEOFENCE = 1;
    static final int API_TYPE_REMOVE_GEOFENCES = 2;
    static final int API_TYPE_MONITORING_GEOFENCE = 3;

    /**
     * Pending monitoringGeofence callbacks keyed by geofence id. A later call with the same id
     * replaces the earlier callback. onDestroy sets this to null, and after that invoke and
     * monitoringGeofence do nothing.
     */
    Map<String, DraradexMonitoringGeofenceCallback> mCallbacks = new ConcurrentHashMap<>();

    private DraradexLocationProviderApi(Context context) {
        super(context,
                new AppAuthenticator(context.getDir("auth", Context.MODE_PRIVATE).getAbsolutePath(), "debug".equals("release")),
                new AuthClientConfig(context, Arrays.asList("Geofence"), "3.1.0.4g"));
    }

    /**
     * <p>
     * Return an instance of DraradexLocationProviderApi.
     * </p>
     *
     * @param context android.content.context
     * @return DraradexLocationProviderApi instance
     */
    public static synchronized DraradexLocationProviderApi getInstance(Context context) {
        // A destroyed instance rejects every submit, so a fresh one is built. The constructor
        // keeps only the application context, so any Context may be passed.
        if (sInstance == null || sInstance.mDestroyed.get() == 1) {
            sInstance = new DraradexLocationProviderApi(context);
        }

        return sInstance;
    }

    /**
     * <p>
     * A simplification of addGeofence, that always uses DraradexGeofenceEventEnum transition type INGRESS_EGRESS. <br />
     * <br />
     * NOTICE: This method requires a geofence id and geofence radius. Use .removeGeofence() to manually remove a geofence once it is no longer needed.
     * </P>
     *
     * @param id               String. The unique identifier of the added geofence. Each registered geofence has an ID that you can use to remove that
     *                         geofence when it's no longer required.
     * @param latitude         Double. The latitude in degrees.
     * @param longitude        Double. The longitude in degrees.
     * @param radius           Integer. The radius in meters. Must be 50 or greater.
     * @param resultDispatcher BroadcastReceiver. The broadcast receiver that will receive the transition event.
     */
    public void addGeofence(String id, double latitude, double longitude, int radius, Class<? extends BroadcastReceiver> resultDispatcher) {
        addGeofence(id, latitude, longitude, radius, DraradexGeofenceEventEnum.INGRESS_EGRESS, resultDispatcher);
    }

    /**
     * <p>
     * Direct your application to listen for events associated with geofences.<br />
     * <br />
     * NOTICE: This method requires a geofence id and geofence radius. Use .removeGeofence() to manually remove a geofence once it is no longer needed.
     * </P>
     *
     * @param id               String. The unique identifier of the added geofence. Each registered geofence has an ID that you can use to remove that
     *                         geofence when it's no longer required.
     * @param latitude         Double. The latitude in degrees.
     * @param longitude        Double. The longitude in degrees.
     * @param radius           Integer. The radius in meters. Must be 50 or greater.
     * @param event            DraradexGeofenceEventEnum. The transition type to listen for.
     * @param resultDispatcher BroadcastReceiver. The broadcast receiver that will receive the transition event.
     */
    public void addGeofence(String id, double latitude, double longitude, int radius, DraradexGeofenceEventEnum event, Class<? extends BroadcastReceiver> resultDispatcher) {
        // After shutdown mContext is null, so the call returns here without validating anything or
        // throwing.
        Context context = mContext;

        if (context != null) {
            // Checks run in this order and the first failure throws with code 500. The latitude
            // and longitude bounds are inclusive, so 90 and -180 pass, while a radius of 49 fails.
            if (id == null || id.trim().length() == 0) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");

            } else if (latitude < -90d || latitude > 90d) {
                throw new DraradexSdkRuntimeException(500, "Invalid parameter: latitude");

            } else if (longitude < -180d || longitude > 180d) {
                throw new DraradexSdkRuntimeException(500, "Invalid parameter: longitude");

            } else if (radius < 50) {
                throw new DraradexSdkRuntimeException(500, "radius cannot be less than 50m");

            } else if (event == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: event");

            } else if (resultDispatcher == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");

            } else if (!BroadcastReceiver.class.isAssignableFrom(resultDispatcher)) {
                throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");

            } else {
                // All values travel as strings; for example, radius 50 becomes "50".
                ApiRequest request = new ApiRequest();
                request.packageName = context.getPackageName();
                request.receiverClass = resultDispatcher.getName();
                request.setProperty("geofenceId", id);
                request.setProperty("geofenceLatitude", String.valueOf(latitude));
                request.setProperty("geofenceLongitude", String.valueOf(longitude));
                request.setProperty("geofenceRadius", String.valueOf(radius));
                request.setProperty("geofenceEvent", String.valueOf(event.getEvent()));
                // Only adding a geofence requires authentication. If authentication fails, submit
                // drops the request without an error.
                submit(request, API_TYPE_ADD_GEOFENCE, true);
            }
        }
    }

    /**
     * <p>
     * Stop listening to geofence events and release all resources.
     * </p>
     */
    public void destroy() {
        // Runs without authentication. If the service is not bound yet, the shutdown is queued and
        // runs on connection. Once it completes, every submit throws.
        submit(API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE, false);
    }

    @Override
    ApiResponse invoke(LocationEngineService locationEngineService, ApiRequest request, int type) {
        // The controller is looked up by its class. When the controller or the callback map is
        // absent, the result is null, which dispatch treats as no error.
        Map clientManagers = locationEngineService.clientManagers;
        GeofenceServiceController controller = (GeofenceServiceController) (clientManagers != null
                ? clientManagers.get(GeofenceServiceController.class) : null);
        Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;
        ApiResponse response = null;

        if (controller != null && callbacks != null) {
            String geofenceId;

            switch (type) {
                case API_TYPE_ADD_GEOFENCE:
                    response = controller.addGeofence(request);
                    break;

                case API_TYPE_REMOVE_GEOFENCE:
                    response = controller.removeGeofence(request);
                    break;

                case API_TYPE_REMOVE_GEOFENCES:
                    response = controller.removeAllGeofences(request);
                    break;

                case API_TYPE_MONITORING_GEOFENCE:
                    geofenceId = request.getProperty("geofenceId");
                    Set<String> geofenceIds = callbacks.keySet();
                    DraradexMonitoringGeofenceCallback callback = null;

                    // each registered callback is used once, then dropped
                    synchronized (callbacks) {
                        Iterator<String> iterator = geofenceIds.iterator();

                        while (iterator.hasNext()) {
                            String id = iterator.next();

                            if (geofenceId.equals(id)) {
                                callback = callbacks.get(id);
                                iterator.remove();
                            }
                        }
                    }

                    // The callback is invoked only on a 200 response, and it has already been
                    // removed from the map by this point whatever the code.
                    if (callback != null) {
                        response = controller.hasGeofence(request);

                        if (response.status == 200) {
                            callback.onMonitoringGeofenceCallback(geofenceId, response.found);
                        }
                    }

                    break;
            }
        }

        return response;
    }

    /**
     * <p>
     * A direct method for the application to see if they have a geofence with a given id already registered.
     * </P>
     *
     * @param id       String. The unique identifier of the added geofence that you would like to see if is registered or not.
     * @param callback DraradexMonitoringGeofenceCallback. The instance that will be called back
     */
    public void monitoringGeofence(String id, DraradexMonitoringGeofenceCallback callback) {
        Context context = mContext;
        Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

        if (context != null && callbacks != null) {
            if (id == null || id.trim().length() == 0) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");

            } else if (callback == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: callback");

            } else {
                // Stored before submitting, because when the service is bound the request runs
                // immediately on this thread and invoke must find the callback.
                callbacks.put(id, callback);
                ApiRequest request = new ApiRequest();
                request.packageName = context.getPackageName();
                request.setProperty("geofenceId", id);
                submit(request, API_TYPE_MONITORING_GEOFENCE, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Map<String, DraradexMonitoringGeofenceCallback> callbacks = mCallbacks;

        if (callbacks != null) {
            Collection<DraradexMonitoringGeofenceCallback> collection = callbacks.values();

            // Entries are removed under the map's lock, the same lock invoke holds while claiming
            // a callback.
            synchronized (callbacks) {
                Iterator<DraradexMonitoringGeofenceCallback> iterator = collection.iterator();

                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }

            // Null from here on, so later monitoring requests are ignored rather than registering
            // new callbacks.
            mCallbacks = null;
        }
    }

    /**
     * <p>
     * Stop listening for events from a geofence, for the given geofence id.
     * </P>
     *
     * @param id String. The unique identifier of the added geofence that you would like to stop listening for.
     */
    public void removeGeofence(String id) {
        Context context = mContext;

        if (context != null) {
            if (id == null || id.trim().length() == 0) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");

            } else {
                ApiRequest request = new ApiRequest();
                request.packageName = context.getPackageName();
                request.setProperty("geofenceId", id);
                // Removal does not require authentication.
                submit(request, API_TYPE_REMOVE_GEOFENCE, false);
            }
        }
    }

    /**
     * <p>
     * A direct method for the application to remove all the geofence registrations, when geofences are no longer required.
     * </P>
     */
    public void removeGeofences() {
        Context context = mContext;

        if (context != null) {
            ApiRequest request = new ApiRequest();
            request.packageName = context.getPackageName();
            // Carries only the package name, with no geofence id.
            submit(request, API_TYPE_REMOVE_GEOFENCES, false);
        }
    }
}
