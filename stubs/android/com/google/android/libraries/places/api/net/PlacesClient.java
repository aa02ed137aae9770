// Plain stand-in of Google Places for running under Robolectric (its server is Google's, not here): keeps its state in memory and finds no places.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request);
}
