package com.draradex.locationengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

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
import com.draradex.locationengine.lib.DataDispatcher;
import com.draradex.locationengine.lib.LocationEngine2;
import com.draradex.locationengine.lib.LocationEngineProperties;
import com.draradex.locationengine.lib.PropertiesHolder;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.GeofenceService;
import com.draradex.locationengine.lib.geofence.GeofenceService2;
import com.draradex.locationengine.lib.geofence.GeofenceStateMachineFactory;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataCache;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.PositionWithBreaches;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeofenceEngineTest {

  static final double LAT = 52.52, LNG = 13.405, OUTSIDE = LAT + 0.004; // about 445 m north

  final List<PositionWithBreaches> published = new ArrayList<>();
  LocationManager locationManager;
  LocationEngine2 engine;
  long time = 1_700_000_000_000L;

  @Test
  public void gpsFixesOutInOutGiveIngressThenEgress() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    locationManager = app.getSystemService(LocationManager.class);
    shadowOf(locationManager).setLocationEnabled(true);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // without Wi-Fi scans the engine asks GPS for every fix
    WifiManager wifi = app.getSystemService(WifiManager.class);
    wifi.setWifiEnabled(false);
    shadowOf(wifi).setIsScanAlwaysAvailable(false);

    LocationEngine2.Builder builder = new LocationEngine2.Builder();
    builder.accelDataService = new DefaultAccelDataService(app);
    builder.batteryDataService = new DefaultBatteryDataService(app);
    builder.errorDataService = new ErrorDataService();
    builder.locationDataService = new DefaultLocationDataService(app);
    builder.locationEngineProperties = new LocationEngineProperties(new Properties());
    builder.locationEngineSimpleDataStore = new PropertiesHolder();
    builder.locationGroundTruthDataService = new DefaultLocationGroundTruthDataService();
    builder.networkLocationDataService = new DefaultNetworkLocationDataService(app);
    builder.passiveLocationDataService = new DefaultPassiveLocationDataService(app);
    builder.proximityDataService = new DefaultProximityDataService(app);
    builder.significantMotionDataService = new DefaultSignificantMotionDataService(app);
    builder.wakeLockDataService = new DefaultWakeLockDataService(app);
    builder.wifiScanDataService = new DefaultWifiScanDataService(app);
    RunnerFactory runners = new MainLooperRunnerFactory();
    builder.runnerServiceFactory = runners;
    builder.scheduledRunnerServiceFactory = runners;
    builder.networkLocationRunnerServiceFactory = runners;
    engine = new LocationEngine2(builder, (byte) 0);
    DataDispatcher dispatcher = new DataDispatcher(engine);
    dispatcher.callbacks.add((sender, position) -> published.add((PositionWithBreaches) position));

    GeofenceManager store = new GeofenceManager();
    Geofence geofence = new Geofence("42", LAT, LNG, 100, 0);
    geofence.owner = "com.example";
    store.addGeofence(geofence);
    GeofenceService.Builder services = new GeofenceService.Builder(engine);
    services.dataService = new GeofenceDataCache();
    services.locationEngineService = new GeofenceService2(15000);
    services.geofenceManager = store;
    GeofenceService service = new GeofenceService(services, (byte) 0);
    service.dataService.start(null);
    new GeofenceStateMachineFactory(service).startStateMachine();

    feed(OUTSIDE);
    assertTrue(published.isEmpty());
    feed(LAT);
    feed(OUTSIDE);

    assertEquals(2, published.size());
    assertBreach(published.get(0), "ingress");
    assertBreach(published.get(1), "egress");
    assertEquals("", engine.locationEngineSimpleDataStore.getProperty("ingressGeofenceKeys"));
    // every cycle ends by giving its wake lock back
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  /** Lets the engine's wait and motion check (15 s + 20 s) pass, then delivers a GPS fix. */
  void feed(double latitude) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(LNG);
    location.setAccuracy(10);
    location.setTime(time += 60_000);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager).simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void assertBreach(PositionWithBreaches position, String kind) {
    assertEquals(kind, position.geofenceId);
    assertEquals(1, position.breaches.size());
    assertEquals("42", position.breaches.peek().geofence.id);
    assertEquals(kind.equals("ingress"), position.breaches.peek().ingress);
  }
}
