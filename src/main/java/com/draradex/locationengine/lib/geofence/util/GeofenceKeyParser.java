package com.draradex.locationengine.lib.geofence.util;

import com.draradex.locationengine.lib.geofence.model.GeofenceKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the keys written by GeofenceKeySerializer into a list the caller may change. An entry
 * without exactly one ',' is skipped.
 */
public final class GeofenceKeyParser {

  public static List<GeofenceKey> parse(String value) {
    List<GeofenceKey> keys = new ArrayList<>();

    if (value.length() == 0) {
      return keys;
    }

    for (String entry : value.split(";", -1)) {
      String[] parts = entry.split(",", -1);

      if (parts.length == 2) {
        keys.add(new GeofenceKey(decode(parts[0]), decode(parts[1])));
      }
    }

    return keys;
  }

  // %25 is decoded last, so an encoded "%2C" inside an id stays as it was
  static String decode(String value) {
    return value.replace("%3B", ";").replace("%2C", ",").replace("%25", "%");
  }
}
