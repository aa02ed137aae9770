// Plain stand-in of Google Play services maps for running under Robolectric (no Play services app here): keeps its state in memory and draws nothing.
package com.google.android.gms.maps.model;

// The shape of a polyline's end.
public abstract class Cap {
    Cap() {
    }
}
