/*
 * Classifies one location fix against one geofence as ingress, egress or neither, allowing for the
 * uncertainty of both. The constructor does all the work: it measures the distance from the fix to
 * the centre, combines the geofence accuracy and the fix accuracy into one sigma, and widens that
 * distance by separate ingress and egress multiples of sigma. It then tests the widened bounds
 * against the radius and keeps every intermediate value in final fields for readers and toString.
 */
package com.draradex.locationengine.lib.geofence.model;

import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.maputils.GeoMath;

import java.io.Serializable;

public final class GeofenceBreach implements Serializable {
  public final Geofence geofence;
  public final double sigma0;
  public final double sigma1;
  public final double distance;
  private final double distanceMaxEgress;
  private final double distanceMinEgress;
  public final double nSigmaEgress;
  public final boolean ingress;
  public final double nSigmaIngress;
  private final double distanceMaxIngress;
  private final double distanceMinIngress;
  public final double distanceCenter;
  public final boolean egress;

  private final LocationFix position;
  private long time;
  private double speed;

  public GeofenceBreach(
      final Geofence geofence,
      final LocationFix position,
      final double nSigmaIngress,
      final double nSigmaEgress) {
    super();

    this.geofence = geofence;
    this.position = position;

    final double lat1 = geofence.latitude, lng1 = geofence.longitude;
    final double sigma0 = geofence.accuracy;
    final double radius = geofence.radius;

    final double lat2 = position.latitude, lng2 = position.longitude;
    final double sigma1 = position.accuracy;

    // calc distance from center:
    final double distanceCenter = GeoMath.distance(lat1, lng1, lat2, lng2);
    // Treats the two accuracies as independent errors, so accuracies of 3 and 4 give a sigma of 5.
    final double sigma = Math.sqrt(sigma0 * sigma0 + sigma1 * sigma1);

    final double ingressMargin = sigma * nSigmaIngress;
    final double egressMargin = sigma * nSigmaEgress;
    final double distanceMinIngress = distanceCenter - ingressMargin, distanceMaxIngress = distanceCenter + ingressMargin;
    final double distanceMinEgress = distanceCenter - egressMargin, distanceMaxEgress = distanceCenter + egressMargin;

    boolean ingress = false, egress = false;
    double distance = 0;

    // Ingress holds when the whole widened band lies inside the radius, or when the margin is
    // larger than the distance to the centre. For example, sigma 5 with an ingress multiple of 2
    // gives a margin of 10, and a fix 80 from the centre with radius 100 gives a band of 70 to 90,
    // which is inside.
    if ((distanceMaxIngress < radius) || (distanceMinIngress < 0)) {
      ingress = true;
    }

    // Egress needs the near edge of the band beyond the radius: an egress multiple of 1 gives a
    // margin of 5, and a fix 120 from the centre gives 115 > 100. When a fix passes neither test,
    // both flags stay false.
    if (distanceMinEgress > radius) {
      egress = true;
    }

    // Ingress decides the distance first, and an ingress met only through the centre test leaves
    // the distance at 0. In the examples the distance is 100 - 90 = 10 for ingress and 115 - 100 =
    // 15 for egress.
    if (ingress) {
      if (distanceMaxIngress < radius) {
        distance = radius - distanceMaxIngress;
      }
    } else if (egress) {
      distance = distanceMinEgress - radius;
    }

    // persist components
    this.sigma0 = sigma0;
    this.sigma1 = sigma1;

    // These fields receive the margins, which are sigma times each multiple, rather than the
    // multiples passed in.
    this.nSigmaIngress = ingressMargin;
    this.nSigmaEgress = egressMargin;

    this.distanceCenter = distanceCenter;

    // persist ingress data:
    this.distanceMinIngress = distanceMinIngress;
    this.distanceMaxIngress = distanceMaxIngress;

    // persist egress data:
    this.distanceMinEgress = distanceMinEgress;
    this.distanceMaxEgress = distanceMaxEgress;

    this.ingress = ingress;
    this.egress = egress;

    this.distance = distance;
  }

  @Override
  public final String toString() {
    return "ModelGeofenceBreachData" +
        "{geofence=" + this.geofence +
        ", position=" + this.position +
        ", sigma0=" + this.sigma0 +
        ", sigma1=" + this.sigma1 +
        ", nSigmaIngress=" + this.nSigmaIngress +
        ", nSigmaEgress=" + this.nSigmaEgress +
        ", distanceCenter=" + this.distanceCenter +
        ", distanceMinIngress=" + this.distanceMinIngress +
        ", distanceMaxIngress=" + this.distanceMaxIngress +
        ", distanceMinEgress=" + this.distanceMinEgress +
        ", distanceMaxEgress=" + this.distanceMaxEgress +
        ", ingress=" + this.ingress +
        ", egress=" + this.egress +
        ", distance=" + this.distance +
        ", time=" + this.time +
        ", speed=" + this.speed +
        '}';
  }

}
