/*
 * Holds the fixes collected for one geofence together with a reference point, a timestamp and
 * distance figures. Its getters report a count of 0 when there is no position list, and
 * Double.MAX_VALUE for the coordinates when there is no point.
 */
package com.draradex.locationengine.lib.geofence.model;

import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.maputils.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * this class holds the positions tracked for a specific geofence.
 */
public final class GeofenceTrack implements Serializable {
  public ArrayList<LocationFix> positions = new ArrayList<>();
  public double distance;
  public double maxDistance = Double.MIN_VALUE;
  public double minDistance = Double.MAX_VALUE;
  public long timestamp;
  public GeoPoint point;

  public GeofenceTrack() {
  }

  /**
   * Copies only the timestamp and a new GeoPoint built from the other track's point; the positions
   * and distance fields keep their initial values.
   */
  public GeofenceTrack(final GeofenceTrack that) {
    this.timestamp = that.timestamp;
    this.point = new GeoPoint(that.point);
  }

  public final int getPositionCount() {
    return (this.positions != null ? this.positions.size() : 0);
  }

  public final double getLatitude() {
    return (this.point != null ? this.point.toLatLng().latitude : Double.MAX_VALUE);
  }

  public final double getLongitude() {
    return (this.point != null ? this.point.toLatLng().longitude : Double.MAX_VALUE);
  }
}
