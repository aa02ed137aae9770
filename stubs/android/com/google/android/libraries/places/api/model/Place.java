// Plain stand-in of Google Places for running under Robolectric (its server is Google's, not here): keeps its state in memory and finds no places.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

// With no server nothing makes a Place; the type is here for the app's code that reads one.
public abstract class Place {
    public enum Field {
        NAME
    }

    public abstract String getName();

    public abstract String getAddress();

    public abstract String getId();

    public abstract LatLng getLatLng();
}
