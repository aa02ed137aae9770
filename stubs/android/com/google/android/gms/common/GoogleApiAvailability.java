// Plain stand-in of Google Play services for running under Robolectric (no Play services app here): it plays the services being present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

// ConnectionResult comes from the real play-services-basement (a dependency of play-services-tasks).
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    // Never reached: isGooglePlayServicesAvailable always answers SUCCESS and no error is resolvable.
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
