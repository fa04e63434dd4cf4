/*
 * Stand-in for the Mapbox Maps SDK's MapboxMap (com.mapbox.mapboxsdk.maps, 6.x): keeps the camera and the markers of
 * one MapView and calls its listeners back. Camera moves apply at once; an animation applies its move on the next
 * frame (posted on the main looper), as a finished animation would.
 */
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final MapView mapView;
    private final LocationComponent locationComponent;
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).build();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.locationComponent = new LocationComponent(mapView);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    public void animateCamera(CameraUpdate update) {
        new Handler(Looper.getMainLooper()).post(() -> moveCamera(update));
    }

    /**
     * The duration is ignored in this stub, which applies the move on the next frame; the SDK
     * animates the camera over durationMs.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update);
    }

    private void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(cameraPosition);
        mapView.invalidate();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(cameraPosition);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        marker.setMapView(mapView);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        if (markers.remove(marker)) {
            marker.setMapView(null);
            mapView.invalidate();
        }
    }

    /** Removes every marker. */
    public void clear() {
        for (Marker marker : markers) marker.setMapView(null);
        markers.clear();
        mapView.invalidate();
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // Called by MapView's gestures

    void onTap(LatLng point, Marker marker) {
        if (marker != null && markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) listener.onMapClick(point);
    }

    void onDrag(LatLng newTarget) {
        moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(newTarget).build()));
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScroll();
    }
}
