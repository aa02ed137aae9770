// Plain stand-in of Google Play services maps for running under Robolectric (no Play services app here): keeps its state in memory and draws nothing.
package com.google.android.gms.maps.model;

// One element of a polyline's stroke pattern: a Dash or a Gap.
public abstract class PatternItem {
    PatternItem() {
    }
}
