package com.draradex.locationengine.lib.geofence.model;

public enum GeofenceEvent {

  INGRESS_EGRESS(0),

  INGRESS(1),

  EGRESS(2);

  private int value;

  GeofenceEvent(int value) {
    this.value = value;
  }

  /**
   * Gets the event from its integer value.
   *
   * @param value The integer value to lookup on.
   * @return The geofence event.
   */
  public static GeofenceEvent fromValue(int value) {
    // Linear scan over the codes stored in Geofence.event.
    for (final GeofenceEvent e : values()) {
      if (e.value == value) {
        return e;
      }
    }

    // Codes outside 0..2 throw, and that also aborts breach forwarding.
    throw new IllegalArgumentException("event does not exist: " + value);
  }
}
