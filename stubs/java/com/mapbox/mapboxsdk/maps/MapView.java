/*
 * Stand-in for the Mapbox Maps SDK's MapView (com.mapbox.mapboxsdk.maps, 6.x): the real view renders vector tiles
 * with native code that cannot load here. This plain view draws the markers and the user's location on a flat
 * Web Mercator plane around the camera, turns a tap into a marker or map click and a drag into a camera move, and
 * hands out its MapboxMap through getMapAsync (posted on the main looper).
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_LAT = "mapbox_cameraLat";
    private static final String STATE_LNG = "mapbox_cameraLng";
    private static final String STATE_ZOOM = "mapbox_cameraZoom";
    private static final String STATE_BEARING = "mapbox_cameraBearing";
    /** World size in dp at zoom 0, as Mapbox's 512 px tiles. */
    private static final double TILE_SIZE = 512;

    private final MapboxMap map = new MapboxMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestures;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(170, 211, 223));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(fromScreen(e.getX(), e.getY()), markerAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.onDrag(fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy));
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            map.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble(STATE_LAT), savedInstanceState.getDouble(STATE_LNG)))
                    .zoom(savedInstanceState.getDouble(STATE_ZOOM))
                    .bearing(savedInstanceState.getDouble(STATE_BEARING))
                    .build());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(STATE_LAT, camera.target.getLatitude());
        outState.putDouble(STATE_LNG, camera.target.getLongitude());
        outState.putDouble(STATE_ZOOM, camera.zoom);
        outState.putDouble(STATE_BEARING, camera.bearing);
    }

    public void onStart() {
        map.getLocationComponent().onStart();
    }

    /**
     * The SDK's MapView passes onResume to its map and renderer; it is empty in this stub, as are
     * onPause, onStop and onLowMemory below.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        // Only stops pending callbacks in this stub; the SDK's onDestroy also tears down the map
        // and its native renderer.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null || marker.getIcon() == null) continue;
            Bitmap bitmap = marker.getIcon().getBitmap();
            PointF p = toScreen(marker.getPosition());
            // anchored at the middle of the bottom edge, as the SDK draws markers
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
        }
        Location fix = map.getLocationComponent().getLastKnownLocation();
        Drawable dot = map.getLocationComponent().getForeground();
        if (fix != null && dot != null) {
            PointF p = toScreen(new LatLng(fix.getLatitude(), fix.getLongitude()));
            int w = Math.max(dot.getIntrinsicWidth(), 1) / 2, h = Math.max(dot.getIntrinsicHeight(), 1) / 2;
            dot.setBounds((int) p.x - w, (int) p.y - h, (int) p.x + w, (int) p.y + h);
            dot.draw(canvas);
        }
    }

    /** The topmost marker whose icon covers the point, or null. */
    private Marker markerAt(float x, float y) {
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null) continue;
            PointF p = toScreen(marker.getPosition());
            float w = 24, h = 48;
            if (marker.getIcon() != null) {
                w = marker.getIcon().getBitmap().getWidth() / 2f;
                h = marker.getIcon().getBitmap().getHeight();
            }
            if (x >= p.x - w && x <= p.x + w && y >= p.y - h && y <= p.y) return marker;
        }
        return null;
    }

    private double worldSize() {
        return TILE_SIZE * getResources().getDisplayMetrics().density * Math.pow(2, Math.max(0, map.getCameraPosition().zoom));
    }

    private static double mercatorX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private PointF toScreen(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        double dx = (mercatorX(point.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
        double dy = (mercatorY(point.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
        double b = Math.toRadians(-camera.bearing);
        return new PointF((float) (getWidth() / 2.0 + dx * Math.cos(b) - dy * Math.sin(b)),
                (float) (getHeight() / 2.0 + dx * Math.sin(b) + dy * Math.cos(b)));
    }

    private LatLng fromScreen(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        double sx = x - getWidth() / 2.0, sy = y - getHeight() / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b), dy = sx * Math.sin(b) + sy * Math.cos(b);
        double mx = mercatorX(camera.target.getLongitude()) + dx / size;
        double my = mercatorY(camera.target.getLatitude()) + dy / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, mx * 360 - 180);
    }
}
