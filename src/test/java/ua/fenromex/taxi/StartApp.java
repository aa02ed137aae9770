package ua.fenromex.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ua.fenromex.taxi.Common.AppPrefs;

/**
 * The start (README): the app from its launcher against stubs/server on a device whose location is the centre of
 * the server's first city; prints what the screen shows. With -Dphone=... the phone dialog of the first start is
 * answered with it and the map is centred on the device (its centre button). Not a test: run it with
 * mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = AppDriver.launch();
        String phone = System.getProperty("phone");
        if (phone != null) {
            AppDriver.register(activity, phone);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(AppPrefs.CITY_CENTER_LIST.getCityLatitude(0));
            fix.setLongitude(AppPrefs.CITY_CENTER_LIST.getCityLongitude(0));
            fix.setTime(System.currentTimeMillis());
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            AppDriver.waitFor(() -> AppPrefs.location != null && AppPrefs.LOCATION_STATE);
            activity.findViewById(R.id.control_order_map_to_center_btn).performClick();
            TextView address = activity.findViewById(R.id.state_one_geotv);
            AppDriver.waitFor(() -> address.length() > 0 && !address.getText().toString().equals(activity.getString(R.string.address_not_found)));
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : AppDriver.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        // A dialog over the screen, such as the phone dialog of the first start.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            for (String text : AppDriver.visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println(text);
            }
        }
    }
}
