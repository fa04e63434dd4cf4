/*
 * Turns one geofence string from DraradexGeofenceEventReceiver.onReceive into an event with typed
 * fields, plus the transition string and the Location that carried it. The constructor parses
 * every numeric field itself. A malformed number or an event code outside 0..2 therefore throws
 * while the event is being built, and onGeofenceEvent is never reached for it. isIngress, isEgress
 * and isPassive look only at the transition string.
 */
package com.draradex.android.sdk.location;

import android.location.Location;

/**
 * One geofence transition delivered to a DraradexGeofenceEventReceiver: the geofence as it was
 * added, the kind of transition ("ingress", "egress" or "passive") and the position that caused it.
 */
public class DraradexGeofenceEvent {
    public final String geofenceId;
    public final double latitude;
    public final double longitude;
    public final int radius;
    public final DraradexGeofenceEventEnum event;
    public final String owner;
    public final double nSigmaIngress;
    public final double nSigmaEgress;
    public final String transition;
    public final Location location;

    /**
     * values needs at least eight entries in the receiver's field order, or this throws
     * ArrayIndexOutOfBoundsException. Index 4 is the integer event code, so "1" becomes INGRESS
     * through DraradexGeofenceEventEnum.fromValue.
     */
    DraradexGeofenceEvent(String[] values, String transition, Location location) {
        this.geofenceId = values[0];
        this.latitude = Double.parseDouble(values[1]);
        this.longitude = Double.parseDouble(values[2]);
        this.radius = Integer.parseInt(values[3]);
        this.event = DraradexGeofenceEventEnum.fromValue(Integer.parseInt(values[4]));
        this.owner = values[5];
        this.nSigmaIngress = Double.parseDouble(values[6]);
        this.nSigmaEgress = Double.parseDouble(values[7]);
        this.transition = transition;
        this.location = location;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    /**
     * Each check compares the literal with equals. If the broadcast had no "context" extra,
     * transition is null and all three checks are false.
     */
    public boolean isIngress() {
        return "ingress".equals(transition);
    }

    public boolean isEgress() {
        return "egress".equals(transition);
    }

    public boolean isPassive() {
        return "passive".equals(transition);
    }
}
