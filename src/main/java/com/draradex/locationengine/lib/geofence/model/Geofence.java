package com.draradex.locationengine.lib.geofence.model;

import java.io.Serializable;

/**
 * Geofence represents the data for a geofence.
 */
public final class Geofence implements Serializable {

  /**
   * Creates a new Geofence.
   */
  public Geofence() {
    // Sets only the timestamp; id and owner stay null, so getKey throws until both are assigned.
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Creates a new Geofence with the specified geofence data.
   *
   * @param id       The geofence's unique identifier.
   * @param latitude The geofence latitude.
   * @param longitude Geofence longitude.
   * @param radius   The geofence radius.
   * @param event    The geofence event.
   */
  public Geofence(String id, double latitude, double longitude, int radius, int event) {
    this.id = id;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.event = event;
    this.timestamp = System.currentTimeMillis();
  }

  private GeofenceKey key;

  /**
   * Gets the key for this geofence.
   *
   * @return The key for this geofence.
   */
  public final GeofenceKey getKey() {
    // Built once and cached, so later changes to id or owner do not change the key. Blank or
    // whitespace-only id or owner throws NullPointerException.
    if (this.key == null) {
      if ((this.id == null) || (this.id.trim().length() == 0)) {
        throw new NullPointerException("id");
      }

      if ((this.owner == null) || (this.owner.trim().length() == 0)) {
        throw new NullPointerException("owner");
      }

      this.key = new GeofenceKey(this.id, this.owner);
    }

    return this.key;
  }

  /**
   * last breach for this geofence
   */
  public GeofenceBreach lastBreach;

  public String id;

  /**
   * Latitude.
   */

  public double latitude;

  /**
   * Longitude.
   */

  public double longitude;

  /**
   * Radius.
   */

  public int radius;

  /**
   * Event
   * INGRESS_EGRESS(value=0) - listen for ingress and egress events.
   * INGRESS(value=1) - listen for ingress events only.
   * EGRESS(value=2) - listen for egress events only.
   */

  public int event;

  /**
   * Used as the geofence's sigma when a GeofenceBreach is computed.
   */
  public double accuracy;

  public long timestamp;

  public long duration;

  /**
   * Owner of the geofence.
   */
  public String owner;

  public boolean ingressEnabled, egressEnabled;

  /**
   * Gets the string representation of this geofence.
   *
   * @return A string that represents this geofence.
   */
  @Override
  public final String toString() {
    return "ModelGeofenceData{" +
        "id='" + this.id + '\'' +
        ", latitude=" + this.latitude +
        ", longitude=" + this.longitude +
        ", radius=" + this.radius +
        ", event=" + this.event +
        ", accuracy=" + this.accuracy +
        ", timestamp=" + this.timestamp +
        ", duration=" + this.duration +
        ", owner='" + this.owner + '\'' +
        '}';
  }

  /**
   * Copies this object's location, radius, event, accuracy and duration into that, and returns
   * true if any of them differed. id, owner, timestamp, key and the enable flags are not copied. A
   * NaN coordinate never compares equal, so it always counts as a change.
   */
  public final boolean updateFrom(final Geofence that) {
    int count = 0;

    if (this.latitude != that.latitude) {
      that.latitude = this.latitude;
      ++count;
    }

    if (this.longitude != that.longitude) {
      that.longitude = this.longitude;
      ++count;
    }

    if (this.radius != that.radius) {
      that.radius = this.radius;
      ++count;
    }

    if (this.event != that.event) {
      that.event = this.event;
      ++count;
    }

    if (this.accuracy != that.accuracy) {
      that.accuracy = this.accuracy;
      ++count;
    }

    if (this.duration != that.duration) {
      that.duration = this.duration;
      ++count;
    }

    return (count > 0);
  }
}
