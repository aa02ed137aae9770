// Plain stand-in of Google Places for running under Robolectric (its server is Google's, not here): keeps its state in memory and finds no places.
package com.google.android.libraries.places.api.model;

// With no server nothing makes a PlaceLikelihood; the type is here for the app's code that reads one.
public abstract class PlaceLikelihood {
    public abstract Place getPlace();
}
