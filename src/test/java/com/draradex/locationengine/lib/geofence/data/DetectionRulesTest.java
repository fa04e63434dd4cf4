/*
 * Exercises, under Robolectric, the geometry helpers, the tile index that the geofence cache uses
 * to find nearby geofences, the round trip of geofence keys through their text form, and the rules
 * for accepting a new location fix. The tests share no state. The two static helpers at the bottom
 * build every geofence and fix: each geofence is owned by the same package, and each fix comes
 * from GPS with its time and fix time equal.
 */
package com.draradex.locationengine.lib.geofence.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.model.Geofence;
import com.draradex.locationengine.lib.geofence.model.GeofenceKey;
import com.draradex.locationengine.lib.geofence.util.GeofenceKeyParser;
import com.draradex.locationengine.lib.geofence.util.GeofenceKeySerializer;
import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.locationengine.lib.util.FixComparisons;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.GeoMath;
import com.draradex.maputils.TileIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetectionRulesTest {

  @Test
  public void distancesAndBoundingBoxes() {
    // On a sphere of mean radius 6371 km, one degree along a meridian is 2π·6371000/360 ≈ 111,195
    // m, so this checks the radius and the formula to within a metre.
    assertEquals(111195, GeoMath.distance(0, 0, 1, 0), 1);
    // Distance must not depend on the order of the endpoints.
    assertEquals(GeoMath.distance(60, 10, 60, 11), GeoMath.distance(60, 11, 60, 10), 1e-9);
    BoundingBox box = GeoMath.boundingBox(60, 10, 1000);
    // south-west corner first; each edge lies one radius from the centre
    assertTrue(box.lat1 < 60 && box.lng1 < 10 && box.lat2 > 60 && box.lng2 > 10);
    // The north edge is measured straight along the meridian, so it must sit within half a metre
    // of the 1000 m radius.
    assertEquals(1000, GeoMath.distance(60, 10, box.lat2, 10), 0.5);
    // The west edge is measured along the parallel at 60°, and this check allows 5 m of slack.
    assertEquals(1000, GeoMath.distance(60, 10, 60, box.lng1), 5);
  }

  @Test
  public void quadkeysAndIndexLookups() {
    // Bing's example tile: x 3, row 5 from the north at level 3, that is row 2 from the south
    assertEquals("213", GeoMath.quadkey(3, 2, 3));
    // A level-15 tile around the given point; the test reads its level and x and y back.
    TileIndex tile = GeoMath.tileIndex(52.52, 13.405, 15, null);
    assertEquals(15, tile.level);
    // Shifting x and y right by 5 gives the ancestor tile five levels up, at level 10, so its
    // quadkey must be the first ten digits of the level-15 key.
    assertTrue(GeoMath.quadkey(tile.x, tile.y, 15).startsWith(GeoMath.quadkey(tile.x >> 5, tile.y >> 5, 10)));
    // Level 4 has 2^4 = 16 columns, so column 16 must give the same key as column 0.
    assertEquals(GeoMath.quadkey(0, 0, 4), GeoMath.quadkey(16, 0, 4)); // x wraps round the antimeridian

    // The cache is given a fresh manager as its source, and all three geofences are added before
    // onStart is called.
    GeofenceDataCache cache = new GeofenceDataCache();
    cache.source = new GeofenceManager();
    cache.source.addGeofence(geofence("near", 52.52, 13.405, 100));
    cache.source.addGeofence(geofence("wide", 52.60, 13.30, 20000)); // indexed on a short quadkey
    cache.source.addGeofence(geofence("far", 48.85, 2.35, 100));
    cache.onStart(null);

    // The fix is 0.0005° (about 56 m) north of "near", inside its 100 m radius, and about 11 km
    // from the centre of "wide", inside its 20 km radius; "far" is hundreds of kilometres away and
    // must not be returned.
    Queue<Geofence> nearby = cache.updateLocation(fix(52.5205, 13.405, 10, 1), 2.32);
    List<String> ids = new ArrayList<>();
    for (Geofence g : nearby) {
      ids.add(g.id);
    }
    // The queue's order is not part of the contract here, so the ids are sorted in natural order
    // before comparing.
    ids.sort(null);
    assertEquals(Arrays.asList("near", "wide"), ids);
    assertTrue(nearby.peek().ingressEnabled);
    // The fix lies inside both "near" and "wide", so only the first breach is checked, and it must
    // be "near".
    assertEquals("near", cache.findBreaches(fix(52.5205, 13.405, 10, 1)).get(0).geofence.id);
  }

  @Test
  public void geofenceKeysSurviveSerialization() {
    // The first id holds a comma, a semicolon and a percent escape, so the serializer must escape
    // its separators and the parser must undo that exactly.
    List<GeofenceKey> keys = Arrays.asList(new GeofenceKey("a,b;c%2C", "com.example"), new GeofenceKey("7", "x"));
    assertEquals(keys, GeofenceKeyParser.parse(GeofenceKeySerializer.serialize(keys)));
    // An empty list must also survive the round trip, coming back empty.
    assertTrue(GeofenceKeyParser.parse(GeofenceKeySerializer.serialize(new ArrayList<>())).isEmpty());
  }

  @Test
  public void fixComparisons() {
    // The reference fix: 50 m accuracy at time 1000.
    LocationFix best = fix(52.52, 13.405, 50, 1000);
    // 190 m less accurate and newer is still valid, so the cut-off for a worse fix lies between
    // 190 and 250 m.
    assertTrue(FixComparisons.isValidUpdate(fix(52.52, 13.405, 240, 2000), best));
    assertFalse(FixComparisons.isValidUpdate(fix(52.52, 13.405, 300, 2000), best)); // 250 m less accurate
    assertFalse(FixComparisons.isValidUpdate(fix(52.52, 13.405, 10, 1000), best)); // not newer
    // Newer and 10 m more accurate counts as better.
    assertTrue(FixComparisons.isBetterUpdate(fix(52.52, 13.405, 40, 2000), best));
    // 0.0001° of latitude is about 11 m, well inside either fix's accuracy circle.
    assertFalse(FixComparisons.isBetterUpdate(fix(52.5201, 13.405, 60, 2000), best)); // 11 m off, less accurate
    // 0.002° is about 222 m, beyond the sum of the two radii (60 + 50 = 110 m), so the move alone
    // makes it better.
    assertTrue(FixComparisons.isBetterUpdate(fix(52.522, 13.405, 60, 2000), best)); // 222 m off, beyond both
    assertTrue(FixComparisons.hasSignificantlyMovedSince(null, best, 15000)); // no earlier fix yet
  }

  static Geofence geofence(String id, double lat, double lng, int radius) {
    Geofence g = new Geofence(id, lat, lng, radius, 0);
    g.owner = "com.example";
    return g;
  }

  static LocationFix fix(double lat, double lng, double accuracy, long time) {
    LocationFix fix = new LocationFix();
    fix.latitude = lat;
    fix.longitude = lng;
    fix.accuracy = accuracy;
    fix.time = fix.fixTime = time;
    fix.provider = LocationFix.GPS;
    return fix;
  }
}
