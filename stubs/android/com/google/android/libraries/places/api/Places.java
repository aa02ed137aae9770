// Plain stand-in of Google Places for running under Robolectric (its server is Google's, not here): it finds no places.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;

public final class Places {

    private Places() {
    }

    public static PlacesClient createClient(Context context) {
        return request -> Tasks.forResult(FindCurrentPlaceResponse.newInstance(new ArrayList<>()));
    }
}
