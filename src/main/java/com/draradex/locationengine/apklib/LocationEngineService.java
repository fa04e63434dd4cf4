/*
 * Runs the location engine inside a foreground service, with onCreate wiring the parts in order.
 * It posts the ongoing notification, records and arms a heartbeat that detects a killed process,
 * and builds the LocationEngine from Android data services and runner factories. It then adds a
 * DataDispatcher over the engine, a GeofenceService backed by GeofenceDatabase, and the
 * GeofenceServiceController as the only client manager. Clients bind in-process through
 * LocationEngineBinder. release nulls each field it tears down, so a second call finds nothing
 * left to do. onDestroy disposes the dispatcher and then calls release.
 */
package com.draradex.locationengine.apklib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.draradex.android.sdk.location.R;
import com.draradex.locationengine.apklib.concurrent.AlarmRunnerFactory;
import com.draradex.locationengine.apklib.concurrent.HandlerRunnerFactory;
import com.draradex.locationengine.apklib.concurrent.NetworkRunnerFactory;
import com.draradex.locationengine.apklib.data.DefaultAccelDataService;
import com.draradex.locationengine.apklib.data.DefaultBatteryDataService;
import com.draradex.locationengine.apklib.data.DefaultLocationDataService;
import com.draradex.locationengine.apklib.data.DefaultLocationGroundTruthDataService;
import com.draradex.locationengine.apklib.data.DefaultNetworkLocationDataService;
import com.draradex.locationengine.apklib.data.DefaultPassiveLocationDataService;
import com.draradex.locationengine.apklib.data.DefaultProximityDataService;
import com.draradex.locationengine.apklib.data.DefaultSignificantMotionDataService;
import com.draradex.locationengine.apklib.data.DefaultWakeLockDataService;
import com.draradex.locationengine.apklib.data.DefaultWifiScanDataService;
import com.draradex.locationengine.apklib.geofence.GeofenceDatabase;
import com.draradex.locationengine.apklib.geofence.GeofenceDefaultInterval;
import com.draradex.locationengine.apklib.geofence.GeofenceServiceController;
import com.draradex.locationengine.lib.DataDispatcher;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.LocationEngineProperties;
import com.draradex.locationengine.lib.PropertiesHolder;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.GeofenceStateMachineFactory;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataCache;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The foreground service that hosts the location engine: the engine with its Android data services
 * and runners, the data dispatcher, the geofence service on the geofence database, and one client
 * manager per client type (the GeofenceServiceController). Apps reach it by binding in-process.
 */
public class LocationEngineService extends Service {

	/**
	 * Identifier of the ongoing notification passed to startForeground, which rejects zero.
	 */
	static final int NOTIFICATION_ID = 0x0D8A;
	/**
	 * Notification channel that buildNotification creates on API 26 and later.
	 */
	static final String CHANNEL_ID = "DraradexLocationEngine";

	/**
	 * Set to null first in release, so code reading it during teardown finds no managers.
	 */
	public Map<Class<?>, ClientManager> clientManagers;
	public DataDispatcher dataDispatcher;

	/**
	 * Kept after construction so release can dispose each data service the engine was built from.
	 */
	LocationEngine.Builder parts;
	LocationEngine engine;
	GeofenceService geofenceService;
	LocationEngineBinder binder;
	/**
	 * The repeating heartbeat alarm; release cancels it.
	 */
	PendingIntent heartbeat;

	/**
	 * Starts the service, as a foreground service from API 26 on.
	 */
	public static void start(Context context) {

		Intent intent = new Intent(context, LocationEngineService.class);

		// From API 26, a background app has to use startForegroundService, and the service must
		// then call startForeground promptly, which onCreate does first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			context.startForegroundService(intent);
		}
		else {

			context.startService(intent);
		}

		return;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Comes before any other setup so the startForeground deadline is met even when building
		// the engine is slow.
		startForeground(NOTIFICATION_ID, buildNotification());

		// The heartbeat is disabled only by the API's shutdown, so finding it enabled means the
		// last run ended with its process killed.
		PackageManager packageManager = getPackageManager();
		ComponentName heartbeatReceiver = new ComponentName(this, LocationEngineServiceHeartbeatBroadcastReceiver.class);
		PropertiesHolder properties = new PreferencesPropertiesHolder(getSharedPreferences("DraradexLocationEngine", Context.MODE_PRIVATE));
		// Reads the receiver's state before it is enabled below. State left enabled by the
		// previous run stores "1"; state disabled by a clean shutdown stores "0".
		properties.setProperty("processKilled", packageManager.getComponentEnabledSetting(heartbeatReceiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "1" : "0");
		packageManager.setComponentEnabledSetting(heartbeatReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// The same receiver intent gives an equal PendingIntent on every onCreate. Setting the
		// alarm with it replaces any earlier heartbeat alarm instead of adding one, with the first
		// beat after fifteen minutes.
		heartbeat = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationEngineServiceHeartbeatBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager)getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeat);

		// LocationEngine reads the whole builder when it is constructed, so every service and
		// factory must be set before the engine is created.
		LocationEngine.Builder parts = this.parts = new LocationEngine.Builder();
		parts.accelDataService = new DefaultAccelDataService(this);
		parts.batteryDataService = new DefaultBatteryDataService(this);
		parts.errorDataService = new ErrorDataService();
		parts.locationDataService = new DefaultLocationDataService(this);
		parts.locationEngineProperties = new LocationEngineProperties(new Properties());
		// The same preferences-backed store that just received processKilled, so the engine can
		// read that value.
		parts.locationEngineSimpleDataStore = properties;
		parts.locationGroundTruthDataService = new DefaultLocationGroundTruthDataService();
		parts.networkLocationDataService = new DefaultNetworkLocationDataService(this);
		parts.passiveLocationDataService = new DefaultPassiveLocationDataService(this);
		parts.proximityDataService = new DefaultProximityDataService(this);
		parts.significantMotionDataService = new DefaultSignificantMotionDataService(this);
		parts.wakeLockDataService = new DefaultWakeLockDataService(this);
		parts.wifiScanDataService = new DefaultWifiScanDataService(this);
		parts.runnerServiceFactory = new HandlerRunnerFactory(this);
		parts.scheduledRunnerServiceFactory = new AlarmRunnerFactory(this);
		parts.networkLocationRunnerServiceFactory = new NetworkRunnerFactory(this);
		engine = new LocationEngine(parts);
		dataDispatcher = new DataDispatcher(engine);

		GeofenceService.Builder services = new GeofenceService.Builder(engine);
		services.dataService = new GeofenceDataCache();
		services.locationEngineService = new GeofenceDefaultInterval();
		// Process-wide singleton, so the geofence database is shared with anything else that calls
		// getInstance.
		services.geofenceManager = GeofenceDatabase.getInstance(this);
		geofenceService = new GeofenceService(services);

		// Only the geofence controller is registered, keyed by its class.
		clientManagers = new ConcurrentHashMap<>();
		clientManagers.put(GeofenceServiceController.class,
				new GeofenceServiceController(geofenceService, new GeofenceStateMachineFactory(geofenceService), this, dataDispatcher));
		binder = new LocationEngineBinder(this);
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY makes the system recreate the service after killing it, possibly with a
		// null intent, which this method ignores.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	/**
	 * Tears the engine down: the client managers, the geofence service, the data services with
	 * their runners, and the heartbeat alarm. Called by the API's shutdown, or when the service is
	 * destroyed without one.
	 */
	public void release() {

		// Takes a local copy and nulls the field before disposing. A repeated release then skips
		// this block, and managers are disposed from the copy.
		Map<Class<?>, ClientManager> clientManagers = this.clientManagers;

		if (clientManagers != null) {

			this.clientManagers = null;

			for (ClientManager clientManager : clientManagers.values()) {

				clientManager.dispose();
			}

			clientManagers.clear();
		}

		if (geofenceService != null) {

			// Only the data cache and the interval service are disposed here; the GeofenceDatabase
			// singleton stays open.
			geofenceService.dataService.dispose();
			geofenceService.locationEngineService.dispose();
			geofenceService = null;
		}

		LocationEngine.Builder parts = this.parts;

		if (parts != null) {

			this.parts = null;

			// Each data service set in onCreate is disposed in this fixed order, followed by the
			// preferences store. The runner factories are not in this list.
			for (Task task : new Task[] { parts.accelDataService, parts.batteryDataService, parts.errorDataService, parts.locationDataService,
					parts.locationGroundTruthDataService, parts.networkLocationDataService, parts.passiveLocationDataService,
					parts.proximityDataService, parts.significantMotionDataService, parts.wakeLockDataService, parts.wifiScanDataService }) {

				task.dispose();
			}

			parts.locationEngineSimpleDataStore.dispose();
		}

		if (heartbeat != null) {

			((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(heartbeat);
			// The heartbeat receiver stays enabled here. After a release reached only through
			// onDestroy, the next onCreate therefore stores processKilled as "1".
			heartbeat = null;
		}

		engine = null;
		dataDispatcher = null;
		binder = null;
		return;
	}

	@Override
	public void onDestroy() {

		// If release already ran, the field is null and this dispose is skipped.
		if (dataDispatcher != null) {

			dataDispatcher.dispose();
		}

		release();
		super.onDestroy();
	}

	final Notification buildNotification() {

		// The app's label serves as both the channel name and the notification title.
		CharSequence title = getApplicationInfo().loadLabel(getPackageManager());
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
			// Creating a channel that already exists with the same values does nothing, so
			// repeated onCreate calls are harmless.
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else {

			builder = new Notification.Builder(this);
		}

		// setOngoing keeps the user from swiping the notification away while the service runs in
		// the foreground.
		return builder.setSmallIcon(R.drawable.draradex).setContentTitle(title).setOngoing(true).build();
	}
}
