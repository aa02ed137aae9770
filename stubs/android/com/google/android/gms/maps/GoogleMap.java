// Plain stand-in of Google Play services maps for running under Robolectric (no Play services app here): keeps its state in memory and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    View view; // set by SupportMapFragment; its size is the screen of getProjection
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (idleListener != null) idleListener.onCameraIdle();
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    // The camera is at its new place when this returns; the listeners hear of the move afterwards
    // on the main looper (started with REASON_DEVELOPER_ANIMATION, then one idle for a run of moves).
    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    // Stand-in only (nothing is drawn to touch): the user drags the map to the update's place, heard
    // as REASON_GESTURE.
    public void dragCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private void move(CameraUpdate update, final int reason) {
        camera = CameraPosition.fromLatLngZoom(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moveStartedListener != null)
                    moveStartedListener.onCameraMoveStarted(reason);
            }
        });
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(camera, (padding[0] + width - padding[2]) / 2, (padding[1] + height - padding[3]) / 2);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    // Nothing is rendered, so the map counts as loaded: the callback is posted on the main looper.
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }
}
