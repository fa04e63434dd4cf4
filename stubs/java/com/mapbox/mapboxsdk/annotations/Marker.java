/*
 * Stand-in for the Mapbox Maps SDK's Marker (com.mapbox.mapboxsdk.annotations): a point on the map with an icon and
 * a title. Moving it redraws the map that holds it.
 */
package com.mapbox.mapboxsdk.annotations;

import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng position;
    private final Icon icon;
    private final String title;
    private View mapView;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
    }

    /** Called by the map that shows the marker (null when it is removed). */
    public void setMapView(View mapView) {
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (mapView != null) mapView.invalidate();
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    /** This map shows no info windows. */
    public void hideInfoWindow() {
    }
}
