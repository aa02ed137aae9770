// Plain stand-in of Google Play services maps for running under Robolectric (no Play services app here): keeps its state in memory and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> shownOn; // the polylines of the GoogleMap that made this one
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final List<PatternItem> pattern;
    private final Cap endCap;
    private final boolean geodesic;

    // Made by GoogleMap.addPolyline.
    public Polyline(PolylineOptions options, Collection<Polyline> shownOn) {
        this.shownOn = shownOn;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        pattern = options.pattern;
        endCap = options.endCap;
        geodesic = options.geodesic;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
