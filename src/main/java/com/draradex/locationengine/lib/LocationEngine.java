/*
 * Assembles the location engine from a Builder. It takes every data service and configuration
 * object, rejects missing ones, builds a RunnerService from three runner factories, and only then
 * wires the services together. The location, network-location and significant-motion services each
 * get a named thread pool from the RunnerService, a timeout task bound to that service, and the
 * wake-lock service. The location, ground-truth, network, passive and Wi-Fi services are then
 * handed this engine. The engine also acts as the EngineContext from which the RunnerService and
 * EngineComponent read shared services.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.concurrent.NetworkLocationRunner;
import com.draradex.locationengine.lib.concurrent.RunnerFactory;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.Runner;
import com.draradex.locationengine.lib.concurrent.ScheduledRunner;
import com.draradex.locationengine.lib.data.AccelDataService;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.data.LocationTimeoutRunnable;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.NetworkTimeoutRunnable;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDispatchTask;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;

public final class LocationEngine implements EngineContext
{
  public final boolean enabled;

  /**
   * keepHistory makes the geofence service report every breach to its passive listeners, and
   * detectionQueueEnabled makes the geofence state listen to them.
   */
  public final boolean keepHistory, detectionQueueEnabled;

  public final LocationEngineProperties locationEngineProperties;

  /**
   * Set by the DataDispatcher constructor and cleared by its release(), so it is null before a
   * dispatcher exists and after that dispatcher is released.
   */
  public DataDispatcher dataListener;

  public final LocationDataService locationDataService;

  public final NetworkLocationDataService networkLocationDataService;

  public final PassiveLocationDataService passiveLocationDataService;

  public final FloatDataService proximityDataService;

  public final SignificantMotionDataService significantMotionDataService;

  public final PropertiesHolder locationEngineSimpleDataStore;

  public final RunnerService runnerService;

  /**
   * Package-private services read by DataDispatcher's constructor; the battery and error services
   * are the ones its onStart and onStop drive.
   */
  final AccelDataService accelDataService;

  final BatteryDataService batteryDataService;

  final LocationGroundTruthDataService locationGroundTruthDataService;

  final ErrorDataService errorDataService;

  public final WakeLockDataService wakeLockDataService;

  public final WifiScanDataService wifiScanDataService;

  /**
   * Every Builder field except the boolean flags is required. Checks run in the order below, and the first
   * null field throws NullPointerException carrying that field's name.
   */
  public LocationEngine(Builder builder)
  {
    this.enabled = builder.enabled;
    this.keepHistory = builder.keepHistory;
    this.detectionQueueEnabled = builder.detectionQueueEnabled;
    if ((this.accelDataService = builder.accelDataService) == null)
      throw new NullPointerException("accelDataService");
    if ((this.batteryDataService = builder.batteryDataService) == null)
      throw new NullPointerException("batteryDataService");
    if ((this.errorDataService = builder.errorDataService) == null)
      throw new NullPointerException("errorDataService");
    if ((this.locationDataService = builder.locationDataService) == null)
      throw new NullPointerException("locationDataService");
    if ((this.locationEngineProperties = builder.locationEngineProperties) == null)
      throw new NullPointerException("locationEngineProperties");
    if ((this.locationEngineSimpleDataStore = builder.locationEngineSimpleDataStore) == null)
      throw new NullPointerException("locationEngineSimpleDataStore");
    if ((this.locationGroundTruthDataService = builder.locationGroundTruthDataService) == null)
      throw new NullPointerException("locationGroundTruthDataService");
    if ((this.networkLocationDataService = builder.networkLocationDataService) == null)
      throw new NullPointerException("networkLocationDataService");
    if ((this.passiveLocationDataService = builder.passiveLocationDataService) == null)
      throw new NullPointerException("passiveLocationDataService");
    if ((this.proximityDataService = builder.proximityDataService) == null)
      throw new NullPointerException("proximityDataService");
    if ((this.significantMotionDataService = builder.significantMotionDataService) == null)
      throw new NullPointerException("significantMotionDataService");
    // The three runner factories are checked but not stored; the RunnerService built just below
    // consumes them.
    if (builder.runnerServiceFactory == null)
      throw new NullPointerException("runnerServiceFactory");
    if (builder.scheduledRunnerServiceFactory == null)
      throw new NullPointerException("scheduledRunnerServiceFactory");
    if (builder.networkLocationRunnerServiceFactory == null)
      throw new NullPointerException("networkLocationRunnerServiceFactory");
    // Built before the wake-lock and Wi-Fi checks, so a null in either of those is reported after
    // this RunnerService already exists, though before any wiring has happened.
    this.runnerService = new RunnerService(builder.runnerServiceFactory, builder.scheduledRunnerServiceFactory,
        builder.networkLocationRunnerServiceFactory);
    if ((this.wakeLockDataService = builder.wakeLockDataService) == null)
      throw new NullPointerException("wakeLockDataService");
    if ((this.wifiScanDataService = builder.wifiScanDataService) == null)
      throw new NullPointerException("wifiScanDataService");
    // Set before any thread pool is requested, so the RunnerService already holds its context when
    // getThreadPool runs.
    this.runnerService.engineContext = this;
    this.locationDataService.scheduler = getRunnerService().getThreadPool("locationUpdateTimeoutThreadPool");
    // The timeout task is bound to this particular locationDataService.
    this.locationDataService.timeoutTask = new LocationTimeoutRunnable(this.locationDataService);
    // getWakeLockDataService() returns the field assigned above; moving this wiring before that
    // assignment would hand out null.
    this.locationDataService.locker = getWakeLockDataService();
    // onData(this) runs after scheduler, timeoutTask and locker are set, so the service is fully
    // configured by the time it receives the engine.
    this.locationDataService.onData(this);
    this.locationGroundTruthDataService.onData(this);
    this.networkLocationDataService.scheduler = getRunnerService().getThreadPool("networkLocationUpdateTimeoutThreadPool");
    this.networkLocationDataService.timeoutTask = new NetworkTimeoutRunnable(this.networkLocationDataService);
    this.networkLocationDataService.locker = getWakeLockDataService();
    this.networkLocationDataService.onData(this);
    this.passiveLocationDataService.onData(this);
    this.significantMotionDataService.scheduler = getRunnerService().getThreadPool("significantMotionTimeoutThreadPool");
    this.significantMotionDataService.timeoutTask = new SignificantMotionDispatchTask(this.significantMotionDataService);
    this.significantMotionDataService.wakeLockService = getWakeLockDataService();
    this.wifiScanDataService.onScanData(this);
  }

  /**
   * Each EngineContext getter returns a field fixed in the constructor; all of them are non-null
   * once construction succeeds.
   */
  @Override
  public final ErrorDataService getErrorDataService()
  {
    return this.errorDataService;
  }

  @Override
  public final RunnerService getRunnerService()
  {
    return this.runnerService;
  }

  @Override
  public final WakeLockDataService getWakeLockDataService()
  {
    return this.wakeLockDataService;
  }

  /**
   * A mutable holder of constructor inputs. Every field except the flags must be non-null, and
   * the flags default to false.
   */
  public static final class Builder
  {
    public AccelDataService accelDataService;

    public BatteryDataService batteryDataService;

    public boolean enabled, keepHistory, detectionQueueEnabled;

    public ErrorDataService errorDataService;

    public LocationDataService locationDataService;

    public LocationEngineProperties locationEngineProperties;

    public PropertiesHolder locationEngineSimpleDataStore;

    public LocationGroundTruthDataService locationGroundTruthDataService;

    public NetworkLocationDataService networkLocationDataService;

    public RunnerFactory<NetworkLocationRunner> networkLocationRunnerServiceFactory;

    public PassiveLocationDataService passiveLocationDataService;

    public FloatDataService proximityDataService;

    public RunnerFactory<Runner> runnerServiceFactory;

    public RunnerFactory<ScheduledRunner> scheduledRunnerServiceFactory;

    public SignificantMotionDataService significantMotionDataService;

    public WakeLockDataService wakeLockDataService;

    public WifiScanDataService wifiScanDataService;
  }
}
