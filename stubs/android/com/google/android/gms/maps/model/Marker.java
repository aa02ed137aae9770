// Plain stand-in of Google Play services maps for running under Robolectric (no Play services app here): keeps its state in memory and draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> shownOn; // the markers of the GoogleMap that made this one
    private LatLng position;
    private final BitmapDescriptor icon;
    private final float zIndex;
    private boolean visible = true;

    // Made by GoogleMap.addMarker.
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.position;
        icon = options.icon;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
