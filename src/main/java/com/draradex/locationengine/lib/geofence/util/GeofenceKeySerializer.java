package com.draradex.locationengine.lib.geofence.util;

import com.draradex.locationengine.lib.geofence.model.GeofenceKey;

import java.util.List;

/**
 * Writes keys as "id,owner;id,owner". '%', ',' and ';' inside a value are percent-encoded, so
 * GeofenceKeyParser reads every id back unchanged.
 */
public final class GeofenceKeySerializer {

  public static String serialize(List<GeofenceKey> keys) {
    StringBuilder sb = new StringBuilder();

    for (GeofenceKey key : keys) {
      if (sb.length() > 0) {
        sb.append(';');
      }
      sb.append(encode(key.geofenceId)).append(',').append(encode(key.owner));
    }

    return sb.toString();
  }

  static String encode(String value) {
    return value.replace("%", "%25").replace(",", "%2C").replace(";", "%3B");
  }
}
