/*
 * Value key that pairs a geofence id with its owner, compared field by field so it can be used as
 * a map or set key; either field may be null.
 */
package com.draradex.locationengine.lib.geofence.model;

import java.io.Serializable;

/**
 * Identifies a geofence: its id is unique per owner (the client package).
 */
public final class GeofenceKey implements Serializable {

  public final String geofenceId;

  public final String owner;

  public GeofenceKey(String geofenceId, String owner) {
    this.geofenceId = geofenceId;
    this.owner = owner;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GeofenceKey)) {
      return false;
    }
    GeofenceKey that = (GeofenceKey) o;
    return (geofenceId == null ? that.geofenceId == null : geofenceId.equals(that.geofenceId))
        && (owner == null ? that.owner == null : owner.equals(that.owner));
  }

  @Override
  public final int hashCode() {
    // Treats null like equals does: a null field adds 0, so keys that compare equal always hash
    // alike, e.g. two keys with both fields null hash to 0.
    return 31 * (geofenceId != null ? geofenceId.hashCode() : 0) + (owner != null ? owner.hashCode() : 0);
  }

  @Override
  public final String toString() {
    return "GeofenceKey{geofenceId='" + geofenceId + "', owner='" + owner + "'}";
  }
}
