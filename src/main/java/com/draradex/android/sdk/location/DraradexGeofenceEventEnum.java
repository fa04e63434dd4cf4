package com.draradex.android.sdk.location;

/**
 * The transitions a geofence reports; the engine keeps the value in Geofence.event.
 */
public enum DraradexGeofenceEventEnum {

  INGRESS_EGRESS(0),

  INGRESS(1),

  EGRESS(2);

  private int value;

  DraradexGeofenceEventEnum(int value) {
    this.value = value;
  }

  public int getEvent() {
    return value;
  }

  /**
   * Gets the event from its integer value.
   *
   * @param value The integer value to lookup on.
   * @return The geofence event.
   */
  public static DraradexGeofenceEventEnum fromValue(int value) {
    // Linear scan over the codes stored in Geofence.event.
    for (final DraradexGeofenceEventEnum e : values()) {
      if (e.value == value) {
        return e;
      }
    }

    // Codes outside 0..2 throw, and that also aborts breach forwarding.
    throw new IllegalArgumentException("event does not exist: " + value);
  }
}
