// Plain stand-in of Google Places for running under Robolectric (its server is Google's, not here): keeps its state in memory and finds no places.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.List;

public final class FindCurrentPlaceResponse {
    private final List<PlaceLikelihood> placeLikelihoods;

    private FindCurrentPlaceResponse(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = placeLikelihoods;
    }

    public static FindCurrentPlaceResponse newInstance(List<PlaceLikelihood> placeLikelihoods) {
        return new FindCurrentPlaceResponse(placeLikelihoods);
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }
}
