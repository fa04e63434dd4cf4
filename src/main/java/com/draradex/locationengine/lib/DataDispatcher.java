/*
 * Connects a LocationEngine's data services to the battery and error services and to the state
 * machines it holds. The constructor copies service references from the engine and installs itself
 * as the engine's dataListener. Task.start() calls onStart, which starts the battery service and
 * enrolls this dispatcher among the error service's listeners; stop() reverses both. The listener
 * callbacks each walk one internal queue while holding that queue's monitor. release() undoes the
 * wiring and nulls every queue and service reference, after which each callback and onStart/onStop
 * return at once.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.data.AccelDataService;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.model.ErrorData;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DataDispatcher extends Task
    implements ErrorDataService.ErrorListener,
        LocationDataService.StopListener,
        NetworkLocationDataService.NetworkFixListener,
        LocationDataService.LifecycleListener,
        NetworkLocationDataService.NetworkLifecycleListener,
        AccelDataService.DataListener {
  /**
   * State machines owned by this dispatcher; release() disposes and removes each one under the
   * queue's lock, then drops the queue.
   */
  public Queue<ManagedStateMachine> disposables = new ConcurrentLinkedQueue();

  /**
   * Walked by onError; like the other queues here, it is also the monitor its callback locks while
   * walking it.
   */
  Queue<Object> errorDataQueue = new ConcurrentLinkedQueue();

  /**
   * Cleared and set to null by release().
   */
  public Queue<LocationCallback> callbacks = new ConcurrentLinkedQueue();

  /**
   * Shared by onLocation, onUpdate, onLocationLifecycle, onLifecycle and onStopLocation; an empty
   * queue makes onLocation and onStopLocation return before walking it.
   */
  Queue<Object> passiveDataQueue = new ConcurrentLinkedQueue();

  AccelDataService accelDataService;

  LocationEngine engine;

  BatteryDataService batteryDataService;

  ErrorDataService errorDataService;

  LocationDataService locationDataService;

  NetworkLocationDataService networkLocationDataService;

  /**
   * Caches the engine's services so release() can drop them without touching the engine; assigning
   * engine.dataListener replaces any dispatcher registered earlier.
   */
  public DataDispatcher(LocationEngine engine) {
    this.engine = engine;
    this.accelDataService = engine.accelDataService;
    this.batteryDataService = engine.batteryDataService;
    this.errorDataService = engine.errorDataService;
    this.locationDataService = engine.locationDataService;
    this.networkLocationDataService = engine.networkLocationDataService;

    engine.dataListener = this;
  }

  @Override
  public final void onError(ErrorData errorData) {
    // The field is read once into a local, so a concurrent release() that nulls it cannot cause a
    // NullPointerException between the null check and the lock.
    Queue queue = this.errorDataQueue;
    if (queue == null) {
      return;
    }
    synchronized (queue) {
      new StringBuilder("errorData = ").append(errorData);
      Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        // A failure on one element is printed and logged, and the walk goes on to the next element
        // instead of stopping.
        try {
          iterator.next();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LocationEngine", e);
        }
      }
    }
  }

  @Override
  public final void onLocation(LocationFix location) {
    Queue queue = this.passiveDataQueue;
    if (queue == null) {
      return;
    }
    synchronized (queue) {
      // An empty queue ends the call before any field of the fix is read, so a null location does
      // no harm in that case; with a queued element, a null location throws here.
      if (queue.peek() == null) {
        return;
      }
      new StringBuilder("passiveNetworkLocationData = ")
          .append(location.provider)
          .append(", ")
          .append(location.getTime())
          .append(", ")
          .append(location.latitude)
          .append(", ")
          .append(location.longitude)
          .append(", ")
          .append(location.accuracy)
          .append(", ")
          .append(location.altitude)
          .append(", ")
          .append(location.bearing)
          .append(", ")
          .append(location.speed);
      Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        try {
          iterator.next();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LocationEngine", e);
        }
      }
    }
  }

  @Override
  public final void onStart(Map<String, Object> params) {
    // Locals guard against release() nulling the fields mid-call; once released, both are null and
    // the call does nothing.
    BatteryDataService batteryDataService = this.batteryDataService;
    ErrorDataService errorDataService = this.errorDataService;
    if ((batteryDataService == null) || (errorDataService == null)) {
      return;
    }
    // The battery service is started on every onStart call, whether or not this dispatcher is
    // already enrolled with the error service.
    batteryDataService.start();

    Queue queue = errorDataService.listeners;
    if (queue == null) {
      return;
    }
    // Example: with an empty listener queue, this dispatcher is added and sits at the head, so the
    // error service starts. If another listener was queued first, peek() returns that one and the
    // service is left as it is. When addIfAbsent reports no addition, the service is not started
    // again.
    synchronized (queue) {
      // The first registered listener starts the error data service.
      if ((CollectionUtils.addIfAbsent(queue, this)) && (queue.peek() == this)) {
        errorDataService.start();
      }
      return;
    }
  }

  @Override
  public final void release() {
    // Clears the engine's back-reference so the engine stops pointing at a released dispatcher.
    if (this.engine != null) {
      this.engine.dataListener = null;
      this.engine = null;
    }
    this.accelDataService = null;
    this.batteryDataService = null;
    this.errorDataService = null;
    this.locationDataService = null;
    this.networkLocationDataService = null;
    if (this.disposables != null) {
      // Disposing each machine and then removing it through the iterator empties the queue in one
      // pass; ConcurrentLinkedQueue's iterator supports remove().
      synchronized (this.disposables) {
        Iterator<ManagedStateMachine> iterator = this.disposables.iterator();
        while (iterator.hasNext()) {
          iterator.next().dispose();
          iterator.remove();
        }
      }
      this.disposables = null;
    }
    // Nulling each queue after clearing it makes every later callback return at its null check.
    if (this.errorDataQueue != null) {
      this.errorDataQueue.clear();
      this.errorDataQueue = null;
    }
    if (this.callbacks != null) {
      this.callbacks.clear();
      this.callbacks = null;
    }
    if (this.passiveDataQueue != null) {
      this.passiveDataQueue.clear();
      this.passiveDataQueue = null;
    }
  }

  @Override
  public final void onStop(Map<String, Object> params) {
    BatteryDataService batteryDataService = this.batteryDataService;
    ErrorDataService errorDataService = this.errorDataService;
    if ((batteryDataService == null) || (errorDataService == null)) {
      return;
    }
    batteryDataService.stop();

    // Example: with this dispatcher and one other listener queued, removal leaves one listener,
    // peek() is non-null and the error service keeps running. Removing the last listener stops it.
    // If the removal reports failure, nothing is stopped.
    Queue queue = errorDataService.listeners;
    if (queue == null) {
      return;
    }
    synchronized (queue) {
      // The error data service stops once no listener is left.
      if ((!CollectionUtils.removeByIdentity(queue, this)) || (queue.peek() != null))
        return;
      errorDataService.stop();
      return;
    }
  }

  @Override
  public final void onUpdate() {
    Queue queue = this.passiveDataQueue;
    if (queue == null) {
      return;
    }
    // Unlike onLocation, there is no emptiness check here; an empty queue simply gives no
    // iterations.
    synchronized (queue) {
      Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        try {
          iterator.next();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LocationEngine", e);
        }
      }
    }
  }

  @Override
  public final void onLocationLifecycle() {
    Queue queue = this.passiveDataQueue;
    if (queue == null) {
      return;
    }
    synchronized (queue) {
      Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        try {
          iterator.next();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LocationEngine", e);
        }
      }
    }
  }

  @Override
  public final void onLifecycle() {
    Queue queue = this.passiveDataQueue;
    if (queue == null) {
      return;
    }
    synchronized (queue) {
      Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        try {
          iterator.next();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LocationEngine", e);
        }
      }
    }
  }

  @Override
  public final void onStopLocation() {
    Queue queue = this.passiveDataQueue;
    if (queue == null) {
      return;
    }
    synchronized (queue) {
      if (queue.peek() == null) {
        return;
      }
      Iterator iterator = queue.iterator();
      while (iterator.hasNext()) {
        try {
          iterator.next();
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LocationEngine", e);
        }
      }
    }
  }

  /**
   * Element type of the callbacks queue.
   */
  public interface LocationCallback {
    void onLocation(LocationCallback sender, LocationFix location);
  }
}
