/*
 * Runs API requests against a LocationEngineService bound in the same process, and queues them
 * until that service is available. The constructor checks and loads the stored credentials, starts
 * and binds the service, and enables the boot receiver. submit runs a request at once through
 * dispatch when the service is published; otherwise it adds the request to mHolders and binds. On
 * connect, setLocationEngineService drains that queue in order. dispatch passes a shutdown to
 * shutdownLocationEngineService and every other type to the subclass's invoke. Shutdown clears the
 * shared fields and sets mDestroyed, after which submit always throws.
 */
package com.draradex.android.sdk.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.authapk.AppAuthenticator;
import com.draradex.android.sdk.authapk.AuthClientConfig;
import com.draradex.android.sdk.authapk.AuthState;
import com.draradex.locationengine.apklib.ClientManager;
import com.draradex.locationengine.apklib.LocationEngineBinder;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceHeartbeatBroadcastReceiver;
import com.draradex.locationengine.apklib.model.ApiRequest;
import com.draradex.locationengine.apklib.model.ApiResponse;
import com.draradex.locationengine.lib.DataDispatcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DraradexLocationProviderApiSupport {
    static final String TAG = DraradexLocationProviderApiSupport.class.getName();

    /**
     * Kept apart from the subclass's request types 0 to 3, so dispatch can pick out a shutdown
     * before it calls invoke.
     */
    static final int API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE = Integer.MAX_VALUE - 1;

    /**
     * Holds 0 while the instance is live and becomes 1 only as the last step of shutdown; submit
     * then throws "instance destroyed", and the subclass's getInstance builds a new instance.
     */
    final AtomicInteger mDestroyed = new AtomicInteger(0);
    Context mContext;
    AppAuthenticator mAppAuthenticator;
    InternalServiceConnection mServiceConnection;
    LocationEngineService mLocationEngineService;
    /**
     * Holds requests made before the service was published. It becomes null at shutdown, and
     * submit and setLocationEngineService treat null as "shut down".
     */
    Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<>();
    ConnectivityManager mConnectivityManager;
    /**
     * Read once in the constructor. When it is false, authenticate skips the authenticator and
     * succeeds whenever its two fields are still set.
     */
    boolean mInternetPermission;

    DraradexLocationProviderApiSupport(final Context context, final AppAuthenticator appAuthenticator, final AuthClientConfig clientConfig) {
        try {
            mContext = context.getApplicationContext();
            mAppAuthenticator = appAuthenticator;
            final AppAuthenticator authenticator = mAppAuthenticator;
            final boolean authenticated;

            // An authenticator that is already initialized is accepted as it is. Otherwise an
            // invalid client config leads to the 401 thrown below.
            if (!authenticator.initialized) {
                if (!clientConfig.isValid()) {
                    authenticated = false;

                } else {
                    authenticator.clientConfig = clientConfig;
                    authenticator.state.apiKey = authenticator.clientConfig.apiKey;

                    // reset the stored state when it cannot be loaded or belongs to other credentials
                    if (!authenticator.state.load(authenticator.directory)
                            || !authenticator.clientConfig.apiKey.equals(authenticator.state.apiKey)
                            || !authenticator.clientConfig.clientId.equals(authenticator.state.clientId)) {
                        // The reset stores UNKNOWN status, the fixed timestamp and the current
                        // clientId and apiKey, then saves them. The next load therefore matches
                        // these credentials and skips this branch.
                        authenticator.state.status = AuthState.Status.UNKNOWN;
                        authenticator.state.timestamp = 1444694402L;
                        authenticator.state.clientId = authenticator.clientConfig.clientId;
                        authenticator.state.apiKey = authenticator.clientConfig.apiKey;
                        authenticator.state.save(authenticator.directory);
                    }

                    authenticator.initialized = true;
                    authenticated = true;
                }

            } else {
                authenticated = true;
            }

            if (!authenticated) {
                throw new DraradexSdkRuntimeException(401, "Authentication error: invalid clientId and/or apiKey");
            }

            // Checked only here, so a permission granted later takes effect only in a new
            // instance.
            mInternetPermission = mContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Android O and later need startForegroundService to start a service from the
            // background. Older releases use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(new Intent(mContext, LocationEngineService.class));

            } else {
                mContext.startService(new Intent(mContext, LocationEngineService.class));
            }

            // The service was started as well as bound, so unbinding alone does not stop it;
            // shutdownLocationEngineService stops it with stopSelf.
            bind();

            // enable boot completed broadcast receiver to run the service in the background following a reboot of the host device.
            mContext.getPackageManager().setComponentEnabledSetting(new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

        } catch (final Exception e) {
            // Every failure above, the 401 included, goes through this helper.
            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Returns false once shutdown has cleared mConnectivityManager or mAppAuthenticator, and false
     * when the authenticator rejects. The authenticator is told whether any network is connected
     * or connecting.
     */
    final boolean authenticate() {
        final ConnectivityManager connectivityManager = mConnectivityManager;
        final AppAuthenticator authenticator = mAppAuthenticator;

        if (connectivityManager != null && authenticator != null) {
            if (mInternetPermission) {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (!authenticator.authenticate(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                    Log.e(TAG, "Authentication error: invalid clientId and/or apiKey");
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Does nothing after shutdown (mContext is null) or while a service is published. It reuses
     * one InternalServiceConnection, so the unbindService call in shutdown matches the binding.
     */
    final void bind() {
        final Context context = mContext;
        final LocationEngineService locationEngineService = mLocationEngineService;

        if (context != null && locationEngineService == null) {
            InternalServiceConnection serviceConnection = mServiceConnection;

            if (serviceConnection == null) {
                serviceConnection = mServiceConnection = new InternalServiceConnection(this);
            }

            context.bindService(new Intent(context, LocationEngineService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Only a response with status 500 becomes an exception. A null response or any other status is
     * ignored.
     */
    final void dispatch(final LocationEngineService locationEngineService, final ApiRequest request, final int type) {
        if (type == API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE) {
            shutdownLocationEngineService(locationEngineService);

        } else {
            final ApiResponse response = invoke(locationEngineService, request, type);

            if (response != null && response.status == 500) {
                throw new DraradexSdkRuntimeException(response.status, response.message);
            }
        }
    }

    abstract ApiResponse invoke(final LocationEngineService locationEngineService, final ApiRequest request, final int type);

    /**
     * Shutdown calls this after clearing the shared fields and before setting mDestroyed.
     */
    protected void onDestroy() {
        // method extension point
    }

    /**
     * Called with the bound service on connect and with null on disconnect. Queued requests run in
     * order before the service is published, both under the queue's lock. If one throws, it and
     * every request after it stay queued and the field keeps its old value. A queued shutdown ends
     * the run: nothing after it runs and the stopped service is not published.
     */
    final void setLocationEngineService(final LocationEngineService locationEngineService) {
        synchronized (this) {
            final Queue<InternalHolder> holders = mHolders;

            // A null queue means shutdown has already run, so a late connect or disconnect changes
            // nothing.
            if (holders == null) {
                return;
            }

            try {
                synchronized (holders) {
                    if (locationEngineService != null) {
                        final Iterator<InternalHolder> iterator = holders.iterator();

                        while (iterator.hasNext()) {
                            final InternalHolder holder = iterator.next();
                            dispatch(locationEngineService, holder.client, holder.apiType);
                            iterator.remove();

                            // A queued shutdown sets mHolders to null while it is dispatched.
                            // Returning here leaves the stopped service unpublished.
                            if (mHolders == null) {
                                return;
                            }
                        }
                    }

                    // On disconnect this stores null, so later submits queue again and rebind.
                    mLocationEngineService = locationEngineService;
                }

            } catch (final Exception e) {
                DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
            }
        }
    }

    /**
     * Needs both mContext and mServiceConnection, so a second call does nothing. The service is
     * stopped in order: client managers get a stop request with shutdown=1, then the dispatcher is
     * disposed, the service is released, its heartbeat receiver is disabled, and it leaves the
     * foreground and stops itself.
     */
    final void shutdownLocationEngineService(final LocationEngineService locationEngineService) {
        final Context context = mContext;
        final InternalServiceConnection serviceConnection = mServiceConnection;

        if (context != null && serviceConnection != null) {
            context.unbindService(serviceConnection);

            final Map clients = locationEngineService.clientManagers;
            final DataDispatcher dataDispatcher = locationEngineService.dataDispatcher;

            if (clients != null && dataDispatcher != null) {
                if (clients.size() > 0) {
                    final Map<String, Object> values = new HashMap<>(1);
                    values.put("shutdown", String.valueOf(1));
                    final Collection<ClientManager> collection = clients.values();

                    synchronized (clients) {
                        final Iterator<ClientManager> iterator = collection.iterator();

                        while (iterator.hasNext()) {
                            iterator.next().requestStop(values);
                        }
                    }
                }

                dataDispatcher.dispose();
                locationEngineService.release();
                locationEngineService.getPackageManager()
                        .setComponentEnabledSetting(new ComponentName(locationEngineService, LocationEngineServiceHeartbeatBroadcastReceiver.class),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                locationEngineService.stopForeground(true);
                locationEngineService.stopSelf();
            }

            // disable boot completed broadcast receiver to inhibit the service continuing to run in background following a reboot of the host device.
            context.getPackageManager()
                    .setComponentEnabledSetting(new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            mContext = null;
            mAppAuthenticator = null;
            mConnectivityManager = null;
            // Cuts the connection's link back to this object, so later connect or disconnect
            // callbacks do nothing.
            serviceConnection.mApi = null;
            mServiceConnection = null;
            mLocationEngineService = null;
            final Queue<InternalHolder> holders = mHolders;

            if (holders != null) {
                synchronized (holders) {
                    final Iterator<InternalHolder> iterator = holders.iterator();

                    while (iterator.hasNext()) {
                        // Each queued request is dropped unrun.
                        iterator.next().client = null;
                        iterator.remove();
                    }
                }

                mHolders = null;
            }

            onDestroy();
            // Comes last, so submit keeps passing the destroyed check until every field above is
            // cleared.
            mDestroyed.set(1);
        }
    }

    /**
     * Used for requests without a body, such as the shutdown sent by the subclass's destroy().
     */
    final void submit(final int type, final boolean requireAuth) {
        submit(null, type, requireAuth);
    }

    final void submit(final ApiRequest request, final int type, final boolean requireAuth) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        final Queue<InternalHolder> holders = mHolders;

        if (holders != null) {
            try {
                // When authentication fails, the request is dropped: it is neither queued nor run,
                // and nothing is thrown.
                if (!requireAuth || authenticate()) {
                    final LocationEngineService locationEngineService = mLocationEngineService;

                    if (locationEngineService != null) {
                        dispatch(locationEngineService, request, type);

                    } else {
                        // Taking the queue lock orders this step with setLocationEngineService,
                        // which drains the queue and publishes the service under the same lock.
                        synchronized (holders) {
                            // The service may have been published while this thread waited for
                            // the queue; the request then runs now, as no connect is to come.
                            final LocationEngineService published = mLocationEngineService;

                            if (published != null) {
                                dispatch(published, request, type);
                                return;
                            }

                            // Drops a request when one of the same type is already queued and the
                            // new request is null or equal to it. For example, calling destroy()
                            // twice before connecting queues one shutdown.
                            for (final InternalHolder holder : holders) {
                                if (type == holder.apiType) {
                                    if (request == null || request.equals(holder.client)) {
                                        return;
                                    }
                                }
                            }

                            holders.add(new InternalHolder(request, type));
                        }

                        // Called outside the lock. The connect that follows drains the queue
                        // through setLocationEngineService.
                        bind();
                    }
                }

            } catch (final Exception e) {
                DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
            }
        }
    }

    /**
     * Pairs a queued request with its API type. client is null for a shutdown and is cleared when
     * shutdown empties the queue.
     */
    static class InternalHolder {
        ApiRequest client;
        int apiType;

        InternalHolder(final ApiRequest client, final int apiType) {
            this.client = client;
            this.apiType = apiType;
        }
    }

    /**
     * Passes binder callbacks to the API object through mApi, which shutdown sets to null.
     */
    static class InternalServiceConnection implements ServiceConnection {
        DraradexLocationProviderApiSupport mApi;

        InternalServiceConnection(final DraradexLocationProviderApiSupport api) {
            mApi = api;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final DraradexLocationProviderApiSupport api = mApi;

            if (api != null) {
                // A connect that arrives while a service is already published is ignored.
                if (api.mLocationEngineService == null) {
                    // Only the in-process LocationEngineBinder exposes the service object
                    // directly. A binder from another process is rejected.
                    if (!(service instanceof LocationEngineBinder)) {
                        throw new DraradexSdkRuntimeException(500, "Cannot bind to remote process");
                    }

                    api.setLocationEngineService(((LocationEngineBinder) service).locationEngineService);
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            final DraradexLocationProviderApiSupport api = mApi;

            if (api != null) {
                // Clearing the service makes later submits queue and call bind again instead of
                // using a disconnected service.
                api.setLocationEngineService(null);
            }
        }
    }
}
