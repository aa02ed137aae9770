package ua.fenromex.taxi.Fragments;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.LocationService;
import ua.fenromex.taxi.R;

public class HomeFragment extends Fragment
        implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Static so the worker thread in showOtherCars can post to it. The rate label is also shown
     * only while it is non-null.
     */
    public static Handler HomeFragmentHandler;

    public enum ORDER_CREATE_STATE {
        CREATE_FIRST_STATE,
        CREATE_SECOND_STATE,
        CREATE_THIRD_STATE,
        CONTROL_FALSE_STATE,
        CONTROL_CAR_SEACH_STATE,
        CONTROL_CAR_FOUND_STATE,
        CONTROL_CAR_ARRIVED_STATE,
        CONTROL_CAR_WORK_STATE,
        SHOW_ROUTE_STATE
    }

    private TextView app_subtitle;
    private ImageView img_state_two_ratio_price;

    private String showRateLable() {
        String tariff_text = "";
        Logs.m("[TCOEF] TARIF_COEFF: " + AppPrefs.NEW_ORDER.getTariffRatio());

        // The rate label appears only while an order is being created and no template is being
        // edited. Every tracking or route state hides it.
        if (current_state != ORDER_CREATE_STATE.CONTROL_CAR_WORK_STATE
                && current_state != ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE
                && current_state != ORDER_CREATE_STATE.CONTROL_CAR_FOUND_STATE
                && current_state != ORDER_CREATE_STATE.CONTROL_CAR_ARRIVED_STATE
                && current_state != ORDER_CREATE_STATE.SHOW_ROUTE_STATE
                && !EDIT_TEMPLATE) {
            try {
                // && binds tighter than ||, so this reads (ratio > 1 and handler set) or (percent
                // is numeric, above 0, and handler set). isDigit guards parseInt, and an
                // overflowing number still lands in the catch.
                if (AppPrefs.NEW_ORDER.getTariffRatio() > 1 && HomeFragmentHandler != null || AppPrefs.isDigit(AppPrefs.NEW_ORDER.getTariffPercent()) && Integer.parseInt(AppPrefs.NEW_ORDER.getTariffPercent()) > 0 && HomeFragmentHandler != null) {
                    getString(R.string.tariff_increased_2);
                    tariff_text = getString(R.string.tariff_increased_4) + " " + getString(R.string.tariff_increased_3) + " " + String.valueOf(AppPrefs.NEW_ORDER.getTariffRatio());
                    app_subtitle.setBackground(getResources().getDrawable(R.drawable.subtitle_red));
                    app_subtitle.setText(tariff_text);
                    // The returned text carries an extra info line that the subtitle itself does
                    // not show.
                    tariff_text = tariff_text + "\n" + getString(R.string.info_tariff_rate);
                    if (!app_subtitle.getText().equals("")) {
                        app_subtitle.setVisibility(View.VISIBLE);
                    }
                    img_state_two_ratio_price.setVisibility(View.VISIBLE);
                } else if (AppPrefs.NEW_ORDER.getTariffRatio() < 1 && HomeFragmentHandler != null) {
                    // The discount is shown as a whole percent. For example, a ratio of 0.85 gives
                    // round((1 - 0.85) * 100) = 15.
                    String discount_text2 = getString(R.string.tariff_increased2) + String.valueOf(Math.round((1 - AppPrefs.NEW_ORDER.getTariffRatio()) * 100)) + getString(R.string.tariff_increased_2);
                    app_subtitle.setBackground(getResources().getDrawable(R.drawable.subtitle_green));
                    app_subtitle.setText(discount_text2);
                    tariff_text = discount_text2;
                    app_subtitle.setVisibility(View.VISIBLE);
                    img_state_two_ratio_price.setVisibility(View.GONE);
                } else {
                    app_subtitle.setVisibility(View.GONE);
                    img_state_two_ratio_price.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logs.m(e.toString());
            }
        } else {
            app_subtitle.setVisibility(View.GONE);
            img_state_two_ratio_price.setVisibility(View.GONE);
        }
        return tariff_text;
    }

    private boolean newFarPoint = false;

    private LatLng lastFarAddressPoint = null;

    public static boolean MAP_LOADED = false;
    public static boolean EDIT_TEMPLATE = false;

    private GoogleMap gMap;

    private Polyline hiking_route = null;
    /**
     * Holds every driver from the last successful load, not only the nearby ones.
     */
    private ArrayList<LatLng> lastDriversRequestResult;

    private Marker markerAddPoint = null;
    private Marker markerDriver = null;
    private Marker markerFinish = null;
    private Marker markerStart = null;

    private void updateCameraBounds() {
        // The flag is cleared before the early returns, so a pending refit request counts as
        // handled even when nothing moves.
        AppPrefs.NEED_UPDATE_CAMERA_BOUNDS = false;

        if (gMap == null) return;
        // The camera stays put in the second, third and car search states. In the third state the
        // idle listener reads the camera target as the destination address, so refitting here
        // would change the chosen point.
        if (current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE) return;
        if (current_state == ORDER_CREATE_STATE.CREATE_THIRD_STATE) return;
        if (current_state == ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int count = 0;

        if (markerFinish != null) {
            if (markerFinish.isVisible()) {
                builder.include(markerFinish.getPosition());
                count++;
            }
        }

        if (markerStart != null) {
            if (markerStart.isVisible()) {
                builder.include(markerStart.getPosition());
                count++;
            }
        }

        if (markerStart != null) {
            if (markerStart.isVisible()) {
                builder.include(markerStart.getPosition());
                count++;
            }
        }

        if (markerAddPoint != null) {
            if (markerAddPoint.isVisible()) {
                builder.include(markerAddPoint.getPosition());
                count++;
            }
        }

        if (markerDriver != null) {
            if (markerDriver.isVisible()) {
                builder.include(markerDriver.getPosition());
                count++;
            }
        }
        Logs.m("[BOUNDS] count: " + count);

        if (AppPrefs.NEW_ORDER.ROUTE.size() > 0 && (current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE || current_state == ORDER_CREATE_STATE.CREATE_THIRD_STATE)) {
            for (int i = 0; i < AppPrefs.NEW_ORDER.ROUTE.size(); i++)
                builder.include(AppPrefs.NEW_ORDER.ROUTE.get(i));
        }

        // Fitting needs at least two counted points. With none, build() would throw, and a single
        // point gives no area to fit.
        if (count > 1) {
            LatLngBounds bounds = builder.build();
            try {
                // newLatLngBounds throws if the map view has not been laid out yet. The catch
                // keeps that from ending the call before the padding is set.
                gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
            } catch (Exception e) {
                Logs.m(e.toString());
            }
            // The padding applies from here on to later camera moves and map controls. The move
            // above used only its own 60 px inset.
            gMap.setPadding(60, 270, 60, 60);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        UiSettings uiSettings = gMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);

        gMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                if (gMap == null) return;

                // Gestures and app-driven moves drop the drawn walking route. Gestures and control
                // taps also end manual mode and restamp TIME_LAST_LOCATION_CENTER.
                if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    Logs.m("[LOCATION] The user gestured on the map.");
                    if( hiking_route != null ) {
                        hiking_route.remove();
                        // The route is nulled after removal so later moves do not remove it twice.
                        hiking_route = null;
                    }
                    AppPrefs.ONLEY_MANUAL_STATE = false;
                    AppPrefs.TIME_LAST_LOCATION_CENTER = System.currentTimeMillis();
                } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    AppPrefs.ONLEY_MANUAL_STATE = false;
                    Logs.m("[LOCATION] The user tapped something on the map.");
                    AppPrefs.TIME_LAST_LOCATION_CENTER = System.currentTimeMillis();
                } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    Logs.m("[LOCATION] The app moved the camera.");
                    if( hiking_route != null ) {
                        hiking_route.remove();
                        hiking_route = null;
                    }
                }
            }
        });

        gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                Logs.m("[GOOGLE API] On camera changed");
                if (gMap == null) return;
                if (current_state != null) {
                    // In the second state, an idle camera neither updates last_cur_location nor
                    // looks up an address.
                    if (current_state == ORDER_CREATE_STATE.CREATE_SECOND_STATE) return;
                }

                LatLng cameraPosition = gMap.getCameraPosition().target;
                AppPrefs.last_cur_location = cameraPosition;

                if (current_state != null) {
                    if (current_state == ORDER_CREATE_STATE.CREATE_FIRST_STATE) {
                        if (lastFarAddressPoint != null && lastFarAddressPoint != new LatLng(0, 0)) {
                            double distance = LocationService.calculateDistance(lastFarAddressPoint, cameraPosition);
                            // Drivers are reloaded only after the camera rests farther than
                            // MINIMAL_DISTANCE_FRO_CARS_UPDATE from the point of the last load.
                            newFarPoint = (distance > AppPrefs.MINIMAL_DISTANCE_FRO_CARS_UPDATE);
                            Logs.m("[SHOW_CARS] A new distance (" + distance + ") is more than " + AppPrefs.MINIMAL_DISTANCE_FRO_CARS_UPDATE + " = " + newFarPoint);
                        } else {
                            newFarPoint = true;
                        }

                        if (newFarPoint) {
                            // The anchor moves before the request, so the next distance is
                            // measured from here.
                            lastFarAddressPoint = cameraPosition;
                            showOtherCars(lastFarAddressPoint);
                        }
                    }
                }

                if (current_state != null) {
                    switch (current_state) {
                        case CREATE_FIRST_STATE:
                            // The pickup address follows the camera when a location fix exists or
                            // manual mode is off.
                            if (AppPrefs.location != null || !AppPrefs.ONLEY_MANUAL_STATE)
                                getAddressFrom(AppPrefs.NEW_ORDER, cameraPosition.latitude, cameraPosition.longitude);
                            break;
                        case CREATE_SECOND_STATE:
                            break;
                        case CREATE_THIRD_STATE:
                            getAddressTo(AppPrefs.NEW_ORDER, cameraPosition.latitude, cameraPosition.longitude);
                            break;
                    }
                }
                Logs.m("Location = " + cameraPosition.latitude + "," + cameraPosition.longitude);
            }
        });
        // MAP_LOADED is raised only after the map objects exist.
        createMapObjects();
        MAP_LOADED = true;


        // setMyLocationEnabled throws a SecurityException without location permission, so both
        // permissions are checked first.
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            if (gMap != null) gMap.setMyLocationEnabled(true);
        }

        Logs.m("[FM] MAP_LOADED: " + MAP_LOADED);
        Logs.m("markerScreenPosition: " + gMap.getProjection().toScreenLocation(gMap.getCameraPosition().target).toString());

        // With a visible start or finish marker the camera fits the markers. Otherwise it centres
        // on MY_LAT/MY_LON at zoom 17.
        if( (markerStart != null && markerStart.isVisible()) || (markerFinish != null && markerFinish.isVisible()) ) {
            updateCameraBounds();
        } else {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON), 17));
        }

    }

    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        // The drawable is looked up by name in the app's package and scaled without filtering.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    private void showOtherCars(LatLng point) { // Чтение с сервера массива водителей и передача ближних из них обработчику
        Logs.m("[SHOW_CARS] Search drivers at this point -> "+point.toString());
        // (0,0) stands for "no position"; equals compares the coordinates.
        if( point.equals( new LatLng(0,0) )) return; //Если точка нулевая возвращаем
        Logs.m("[SHOW_CARS] Search drivers at this point -> "+point.toString());
        // The request runs off the main thread, as Android forbids network calls there. Results
        // reach the UI only as HomeFragmentHandler messages: one message 5 when the list is
        // non-empty, then one message 3 per nearby point, with the LatLng in obj.
        Thread gt2 = new Thread(new Runnable() {
            @Override
            public void run() {
                Logs.m("[SHOW_CARS] newFarPoint " + newFarPoint);
                try { // Получаем с сервера содержимое
                    Map<String, String> dataToSend = new HashMap<>();
                    dataToSend.put("key", AppPrefs.USERKEY);
                    dataToSend.put("lat", String.valueOf(point.latitude));
                    dataToSend.put("lon", String.valueOf(point.longitude));

                    String encodedStr = AppPrefs.getEncodedData(dataToSend);
                    Logs.m("[SHOW_CARS] dataToSend -> lat: " + point.latitude + ", lon: " + point.longitude);
                    HttpURLConnection conn;
                    URL url = new URL(AppPrefs.API_CARS);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(encodedStr);
                    writer.flush();
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    //Read Server Response
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String response = sb.toString();
                    Logs.m("[SHOW_CARS] response: " + response);

                    JSONObject jObject = new JSONObject(response);
                    // "cars" is read as an array of pairs, each giving latitude at index 0 and
                    // longitude at index 1 as parseable strings.
                    JSONArray jsonArray = new JSONArray(jObject.getString("cars") );
                    if( jsonArray.length() > 0 ) HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(5, 0, 0, null));
                    // The cache is replaced as soon as the cars array parses. A failure inside the
                    // loop leaves it holding only the entries read so far.
                    lastDriversRequestResult = new ArrayList<LatLng>();

                    // Отбираем ближние машины, весь список сохраняем
                    ArrayList<LatLng> driversOnTheMap = new ArrayList<LatLng>();
                    for( int k = 0; k < jsonArray.length(); k++ ) {
                        JSONArray jD = new JSONArray(jsonArray.getString(k));
                        LatLng driverPoint = new LatLng (Double.parseDouble(jD.getString(0)), Double.parseDouble(jD.getString(1)));
                        // Every driver goes into the cache, but only those within
                        // NEAR_CARS_DISTANCE of the point are sent.
                        if( LocationService.calculateDistance(point, driverPoint) < AppPrefs.NEAR_CARS_DISTANCE ) {
                            driversOnTheMap.add(driverPoint);
                        }
                        lastDriversRequestResult.add(driverPoint);
                    }
                    // Передаём отобранные машины обработчику
                    for( int k = 0; k < driversOnTheMap.size(); k++ ) {
                        HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(3, 0, 0, driversOnTheMap.get( k )));
                    }
                    Logs.m("[SHOW_CARS] ::: Загружен список водителей :::");

                } catch (Exception e) {
                    Logs.m(e.toString());
                }

                // This runs after the request whether or not it succeeded. A null cache means no
                // list has arrived yet, so nothing is sent.
                if (!newFarPoint) { // Используем последний полученный список водителей
                    if( lastDriversRequestResult == null ) return;
                    if( lastDriversRequestResult.size() > 0 ) HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(5, 0, 0, null));
                    // 1. Отбираем ближние маркеры
                    ArrayList<LatLng> nearestDrivers = new ArrayList<LatLng>();
                    for (int k = 0; k < lastDriversRequestResult.size(); k++) {
                        try {
                            if( lastDriversRequestResult.get(k) != null && LocationService.calculateDistance(point, lastDriversRequestResult.get(k)) < AppPrefs.NEAR_CARS_DISTANCE ) {
                                nearestDrivers.add(lastDriversRequestResult.get(k));
                            }
                        } catch (Exception e) {
                            Logs.m(e.toString());
                        }
                    }
                    // 2. Передаём отобранные машины обработчику
                    for( int k = 0; k < nearestDrivers.size(); k++ ) {
                        HomeFragmentHandler.sendMessage(HomeFragmentHandler.obtainMessage(3, 0, 0, nearestDrivers.get( k )));
                    }
                }
            }
        });
        gt2.setDaemon(true);
        gt2.start();
    }

    /**
     * Removes the single point farthest from currentPoint. It then recurses while the list is
     * still above MAX_CARS_COUNT, so with 7 points and a limit of 5, two calls remove two points.
     * The list passed in is changed in place.
     */
    private ArrayList<LatLng> removeTheFartherCar(ArrayList<LatLng> drivers, LatLng currentPoint) {
        //Удаляем самое удаленное значение из массива
        double max_Distance = 0;
        int remove_Iterator = -1;
        for (int i = 0; i < drivers.size(); i++) {
            double distance = LocationService.calculateDistance(drivers.get(i), currentPoint);
            if (distance > max_Distance) {
                max_Distance = distance;
                remove_Iterator = i;
            }
        }
        // The index stays -1 for an empty list or when every point is at distance 0, and then
        // nothing is removed.
        if (remove_Iterator != -1) if (drivers.size() != 0) drivers.remove(remove_Iterator);

        if (drivers.size() > AppPrefs.MAX_CARS_COUNT) {
            drivers = removeTheFartherCar(drivers, currentPoint);
        }
        return drivers;
    }

    /**
     * Shared by the map listeners, which check it for null before reading it.
     */
    public static ORDER_CREATE_STATE current_state;

}
