/*
 * Drives the SDK's location engine service inside Robolectric with location permission granted,
 * GPS on and Wi-Fi off. bindService builds the service and takes its geofence controller. Each
 * test sends requests built by request() to the controller, advances time and delivers GPS fixes
 * with feed(), and runs the loopers with settle() so that controller and main-thread work finishes
 * before each assertion. destroyService tears the service down and clears the database singletons
 * between tests. The cases cover ingress and egress broadcasts, adding and removing fences,
 * resuming stored fences after a restart, and how the alarm and handler runners handle tasks and
 * the wake lock.
 */
package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver;
import com.draradex.locationengine.apklib.concurrent.AlarmRunner;
import com.draradex.locationengine.apklib.concurrent.HandlerRunner;
import com.draradex.locationengine.apklib.geofence.GeofenceDatabase;
import com.draradex.locationengine.apklib.geofence.GeofenceServiceController;
import com.draradex.locationengine.apklib.model.ApiRequest;
import com.misavex.btlmsg.push.receiver.BottleGeofenceEventReceiver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The geofence jobs behind the licence check: the service is bound as the API binds it, and the
 * controller gets the requests the API would pass on. The app (its manifest) is the one under test.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationEngineServiceTest {

  /**
   * 0.004 degrees of latitude lies well beyond the 100 m radius set in request(), so a fix at
   * OUTSIDE is outside the fence.
   */
  static final double LAT = 52.52, LNG = 13.405, OUTSIDE = LAT + 0.004; // about 445 m north

  Application app;
  LocationManager locationManager;
  ServiceController<LocationEngineService> serviceController;
  LocationEngineService service;
  GeofenceServiceController controller;
  /**
   * Base timestamp for the fixes; feed advances it by 60 s for each fix, so fix times always
   * increase.
   */
  long time = 1_700_000_000_000L;

  @Before
  public void bindService() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    locationManager = app.getSystemService(LocationManager.class);
    shadowOf(locationManager).setLocationEnabled(true);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Wi-Fi and Wi-Fi scanning are turned off so that Wi-Fi is not available as a location source
    // during the test.
    app.getSystemService(WifiManager.class).setWifiEnabled(false);
    shadowOf(app.getSystemService(WifiManager.class)).setIsScanAlwaysAvailable(false);
    // Auto-scheduled alarms fire once the looper is idled past their time; the AlarmRunner test
    // depends on this.
    ShadowAlarmManager.setAutoSchedule(true);

    serviceController = Robolectric.buildService(LocationEngineService.class).create();
    // The service is reached through the binder's field, as a bound client would reach it.
    service = ((LocationEngineBinder) serviceController.get().onBind(new Intent())).locationEngineService;
    // The controller is looked up by its class among the service's client managers.
    controller = (GeofenceServiceController) service.clientManagers.get(GeofenceServiceController.class);
    // Lets the work the service posts at startup finish before any test runs.
    settle();
  }

  @After
  public void destroyService() throws Exception {
    serviceController.destroy();
    // Idling after destroy runs any teardown work that was posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    // the databases are process singletons; each test has a fresh application
    for (Class<?> database : new Class<?>[] {GeofenceDatabase.class, ClientDatabase.class}) {
      Field instance = database.getDeclaredField("instance");
      instance.setAccessible(true);
      // set(null, null) writes the static field, so the next test opens a fresh database for its
      // new application.
      instance.set(null, null);
    }
  }

  @Test
  public void addedGeofenceSendsIngressThenEgressWithTheBottleIdToBottleReceiverWhoseApiCallIsRefused() {
    // A status of 200 means the controller accepted the fence.
    assertEquals(200, controller.addGeofence(request("17", LAT, LNG)).status);
    settle();

    feed(OUTSIDE);
    // The first fix outside the fence is sent to the bottle receiver as nothing.
    assertTrue(sentToBottleReceiver().isEmpty());
    try {
      // A fix inside the fence makes the engine deliver an ingress to the bottle receiver, whose
      // call into the SDK throws the 401 out of feed.
      feed(LAT);
      fail("BottleGeofenceEventReceiver got no ingress or its API call passed the licence check");
    } catch (DraradexSdkRuntimeException e) {
      assertEquals(401, e.getCode());
    }

    // The refused call still leaves the ingress broadcast recorded exactly once.
    assertEquals(1, sentToBottleReceiver().size());
    feed(OUTSIDE); // leaving it: an egress, which the bottle receiver leaves alone

    final List<DraradexGeofenceEvent> events = new ArrayList<>();
    DraradexGeofenceEventReceiver decoder = new DraradexGeofenceEventReceiver() {
      @Override
      public void onGeofenceEvent(Context context, DraradexGeofenceEvent event) {
        events.add(event);
      }
    };
    // The recorded intents are decoded with the SDK's own receiver to read each event's fence id
    // and direction.
    for (Intent sent : sentToBottleReceiver()) decoder.onReceive(app, sent);
    assertEquals(2, events.size());
    assertEquals("17", events.get(0).geofenceId);
    assertTrue(events.get(0).isIngress());
    assertEquals("17", events.get(1).geofenceId);
    assertFalse(events.get(1).isIngress());
    // every cycle ends by giving its wake lock back
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void monitoringAnswersFoundUntilRemovedAndRemoveAllStopsTheWorker() {
    controller.addGeofence(request("1", LAT, LNG));
    // Fence 2 is centred at OUTSIDE, so it stays stored after fence 1 is removed.
    controller.addGeofence(request("2", OUTSIDE, LNG));
    settle();
    assertTrue(monitoring("1"));
    // The worker runs while fences are stored.
    assertTrue(controller.worker.isRunning());

    controller.removeGeofence(request("1", LAT, LNG));
    settle();
    assertFalse(monitoring("1"));
    assertTrue(monitoring("2"));

    ApiRequest all = new ApiRequest();
    all.packageName = app.getPackageName();
    // Removing all fences needs only the package name.
    assertEquals(200, controller.removeAllGeofences(all).status);
    settle();
    assertFalse(monitoring("2"));
    // Once no fences remain, the worker stops.
    assertFalse(controller.worker.isRunning());
  }

  @Test
  public void restartedServiceResumesItsStoredGeofencesAsAfterAKill() {
    controller.addGeofence(request("1", LAT, LNG));
    settle();
    serviceController.destroy(); // no shutdown through the API: as if the process was killed

    serviceController = Robolectric.buildService(LocationEngineService.class).create();
    // The controller comes from the new service, which must reload the fence that was stored
    // before the destroy.
    controller = (GeofenceServiceController) serviceController.get().clientManagers.get(GeofenceServiceController.class);
    settle();

    assertTrue(controller.worker.isRunning());
    assertTrue(monitoring("1"));
    assertEquals("1", app.getSharedPreferences("DraradexLocationEngine", Context.MODE_PRIVATE).getString("processKilled", null));
  }

  @Test
  public void alarmRunnerRunsEachTaskAtItsOwnTimeAndCancelsOnlyTheOneAsked() {
    final List<String> ran = new ArrayList<>();
    AlarmRunner runner = new AlarmRunner(service.engine, app, "test");
    // Delays are in milliseconds: a is due at 10 s, b at 20 s and c at 30 s.
    runner.schedule(() -> ran.add("a"), 10_000);
    Object b = runner.schedule(() -> ran.add("b"), 20_000);
    runner.schedule(() -> ran.add("c"), 30_000);
    runner.cancel(b);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // After 10 s only a has run, and b was cancelled before it fell due.
    assertEquals(Arrays.asList("a"), ran);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    // Another 20 s reaches 30 s in total, so c runs and b never does.
    assertEquals(Arrays.asList("a", "c"), ran);
    runner.shutdown();
  }

  @Test
  public void handlerRunnerGivesTheWakeLockBackOnceForEachTaskThatRanWasCancelledOrWasDropped() {
    // The test reads the most recently created wake lock before the runner exists and checks its
    // held state after each step.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    HandlerRunner runner = new HandlerRunner(service.engine, app, "test");
    Runnable task = () -> {}, other = () -> {};
    Object token = runner.post(task);
    runner.post(task);
    runner.cancel(token); // both messages of the task go
    // Each post holds the lock; with nothing left pending after the cancel, the lock is released.
    assertFalse(wakeLock.isHeld());
    runner.post(task);
    // The task runs when the looper is idled, and it releases its hold once it has run.
    shadowOf(Looper.getMainLooper()).idle();
    runner.post(other);
    runner.cancel(token); // the task has run: the other one keeps the lock
    assertTrue(wakeLock.isHeld());
    runner.shutdown(); // drops the other one
    assertFalse(wakeLock.isHeld());
  }

  /**
   * Builds a request for a fence with a 100 m radius around the given centre, addressed to
   * BottleGeofenceEventReceiver in this app's package.
   */
  ApiRequest request(String id, double latitude, double longitude) {
    ApiRequest request = new ApiRequest();
    request.packageName = app.getPackageName();
    request.receiverClass = BottleGeofenceEventReceiver.class.getName();
    request.setProperty("geofenceId", id);
    request.setProperty("geofenceLatitude", String.valueOf(latitude));
    request.setProperty("geofenceLongitude", String.valueOf(longitude));
    request.setProperty("geofenceRadius", "100");
    request.setProperty("geofenceEvent", "0");
    return request;
  }

  List<Intent> sentToBottleReceiver() {
    List<Intent> sent = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      // Keeps only broadcasts addressed to the bottle receiver's class; intents with no component
      // are skipped.
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BottleGeofenceEventReceiver.class.getName())) {
        sent.add(intent);
      }
    }
    return sent;
  }

  boolean monitoring(String id) {
    ApiRequest request = new ApiRequest();
    request.packageName = app.getPackageName();
    request.setProperty("geofenceId", id);
    // Asks the controller whether a fence with this id is stored for this package.
    return controller.hasGeofence(request).found;
  }

  /** Runs the controller's thread and the main looper until both are idle. */
  static void settle() {
    // Four rounds let work that one looper posts to another run in a later round; loopers whose
    // threads have ended are skipped.
    for (int i = 0; i < 4; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper.getThread().isAlive()) {
          shadowOf(looper).idle();
        }
      }
    }
  }

  /** Lets the engine's wait and motion check (15 s + 20 s) pass, then delivers a GPS fix. */
  void feed(double latitude) {
    // 36 s is one second past the two waits together, so the engine is ready for the fix when it
    // arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(LNG);
    // 10 m accuracy is far below the 100 m fence radius.
    location.setAccuracy(10);
    location.setTime(time += 60_000);
    // The fix is stamped with the simulated clock's current elapsed time.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager).simulateLocation(location);
    // Settling lets the controller handle the fix and send any broadcast before feed returns.
    settle();
  }
}
