package com.draradex.locationengine.lib.geofence.model;

import com.draradex.locationengine.lib.model.LocationFix;

import java.util.Queue;

/**
 * A position together with the geofence breaches it caused.
 */
public final class PositionWithBreaches extends LocationFix {

  public String geofenceId;
  public Queue<GeofenceBreach> breaches;

  /**
   * Creates a copy of the given position.
   */
  public PositionWithBreaches(LocationFix other) {
    // Only the base position is copied; geofenceId and breaches start null and are set by the
    // caller.
    super(other);
  }
}
