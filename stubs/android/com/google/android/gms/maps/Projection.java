// Plain stand-in of Google Play services maps for running under Robolectric (no Play services app here): keeps its state in memory and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

// A linear projection around the camera target, which sits at (centerX, centerY) on the screen;
// at zoom z the whole 360 degrees of longitude are 256 * 2^z pixels wide.
public final class Projection {
    private final CameraPosition camera;
    private final int centerX;
    private final int centerY;

    Projection(CameraPosition camera, int centerX, int centerY) {
        this.camera = camera;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public Point toScreenLocation(LatLng location) {
        double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
        return new Point((int) Math.round(centerX + (location.longitude - camera.target.longitude) * pixelsPerDegree),
                (int) Math.round(centerY - (location.latitude - camera.target.latitude) * pixelsPerDegree));
    }
}
