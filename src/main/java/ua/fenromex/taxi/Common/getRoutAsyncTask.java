/*
 * Makes two blocking HTTP calls in doInBackground on a worker thread and fills the task's own
 * fields as it goes. Only onPostExecute, on the UI thread, copies those fields into the Order and
 * then sends message 19 to HomeFragment's handler. The Boolean result gates that copy, so both the
 * routing answer and the tariff answer must succeed before the order changes.
 */
package ua.fenromex.taxi.Common;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;

/**
 * Gets the route of an order from the routing engine (OSRM_API_URL), then the tariff prices of
 * that route from ROUTE_API_URL, and stores both in the order on the UI thread. On any failure
 * the order is left as it was.
 */
public class getRoutAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The tariff request sends all six coordinates, with p1 included even when it is (0,0).
     */
    double fromLat, fromLon, p1Lat, p1Lon, toLat, toLon;
    Order order;
    Context context;

    /**
     * Filled on the worker thread and read only in onPostExecute, after doInBackground has
     * finished.
     */
    List<LatLng> route_points = new ArrayList<>();
    long distance = 0; // metres
    long duration = 0; // seconds
    /**
     * The tariff server's whole JSON answer, kept as text.
     */
    String tariff_values = "";

    public getRoutAsyncTask (double fromLat, double fromLon, double p1Lat, double p1Lon,
                             double toLat, double toLon, Order order, Context context) {
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.p1Lat = p1Lat;
        this.p1Lon = p1Lon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.order = order;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground (Void... arg0) {
        Logs.m("[ROUTE] doInBackground");

        try {
            // OSRM takes lon,lat pairs. Order passes p1 as (0,0) when it has no intermediate point.
            String coordinates = fromLon + "," + fromLat + ";";
            // Example: from (50.45,30.52) to (50.40,30.60) with no p1 gives
            // "30.52,50.45;30.6,50.4".
            if (p1Lat != 0 || p1Lon != 0) coordinates += p1Lon + "," + p1Lat + ";";
            coordinates += toLon + "," + toLat;

            String osrm = new JSONParser().getJSONFromUrl(AppPrefs.OSRM_API_URL + coordinates + "?overview=full&geometries=geojson");
            JSONObject osrmObj = new JSONObject(osrm);
            // Any code but Ok ends the task with false before the tariff request is made; a
            // missing code throws and also ends in false.
            if (!osrmObj.getString("code").equals("Ok")) return false;

            // Only the first route is used. Distance and duration arrive as fractional metres and
            // seconds and are rounded, so 1234.6 m becomes 1235.
            JSONObject route = osrmObj.getJSONArray("routes").getJSONObject(0);
            distance = Math.round(route.getDouble("distance"));
            duration = Math.round(route.getDouble("duration"));
            JSONArray points = route.getJSONObject("geometry").getJSONArray("coordinates");
            for (int i = 0; i < points.length(); i++) {
                JSONArray point = points.getJSONArray(i);
                // GeoJSON points are [lon, lat], so index 1 is the latitude that LatLng takes
                // first.
                route_points.add(new LatLng(point.getDouble(1), point.getDouble(0)));
            }

            final Map<String, String> dataToSend = new HashMap<>();
            dataToSend.put("key", AppPrefs.USERKEY);
            dataToSend.put("city", AppPrefs.CITY_NAME);
            dataToSend.put("distance", String.valueOf(distance));
            dataToSend.put("duration", String.valueOf(duration));
            dataToSend.put("from_lat", Double.toString(fromLat));
            dataToSend.put("from_lon", Double.toString(fromLon));
            dataToSend.put("p1_lat", Double.toString(p1Lat));
            dataToSend.put("p1_lon", Double.toString(p1Lon));
            dataToSend.put("to_lat", Double.toString(toLat));
            dataToSend.put("to_lon", Double.toString(toLon));

            // This is a blocking POST. A network error or an answer that is not JSON throws and
            // ends in the catch.
            String respone = MainActivity.post(AppPrefs.ROUTE_API_URL, dataToSend);
            Logs.m("[ROUTE] tariff respone: " + respone);
            // Only a result of ok stores the answer; otherwise tariff_values stays empty.
            if (!new JSONObject(respone).getString("result").equals("ok")) return false;
            tariff_values = respone;
            return true;

        } catch (Exception e) {
            // The route fields may already be partly filled here, but they are never copied,
            // because the result is false.
            Logs.m(e.toString());
            return false;
        }
    }

    @Override
    protected void onPostExecute (Boolean result) {
        super.onPostExecute(result);

        if (result) {
            // DISTANCE_ROUTE in metres, TIME_ROUTE in whole minutes.
            order.setOrderRoute(route_points);
            order.setDistanceRoute(String.valueOf(distance));
            // Seconds are rounded to minutes: 150 s gives 2.5, which rounds to 3, and 89 s gives
            // 1.
            order.setTimeRoute(String.valueOf(Math.round(duration / 60.0)));
            order.setTariffValues(tariff_values);
            // The order is updated even when HomeFragment has no handler; only the message is
            // skipped.
            if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.sendEmptyMessage(19);
        } else {
            Logs.m("[ROUTE] Маршрут не получен");
        }
    }
}
