package ua.fenromex.taxi;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;

/**
 * Reverse-geocodes the captured point into a street address and hands it to the from or to side of
 * the order, as val$from says. It does blocking network I/O, so it must run off the UI thread.
 */
class Order$2 implements Runnable {
    final Order this$0;
    final double val$lat;
    final double val$lon;
    final boolean val$from;

    Order$2(final Order this$0, final double val$lat, final double val$lon, final boolean val$from) {
        this.this$0 = this$0;
        this.val$lat = val$lat;
        this.val$lon = val$lon;
        this.val$from = val$from;
    }

    @Override
    public void run() {
        try {
            String key_param;
            // City names are compared upper-cased, so the case of the stored spelling does not
            // matter. These six cities get one key and all others get the other.
            if (!AppPrefs.CITY_NAME.toUpperCase().equals("РОВНО") && !AppPrefs.CITY_NAME.toUpperCase().equals("КИЕВ") && !AppPrefs.CITY_NAME.toUpperCase().equals("КРИВОЙ РОГ") && !AppPrefs.CITY_NAME.toUpperCase().equals("ПОЛТАВА") && !AppPrefs.CITY_NAME.toUpperCase().equals("ЧЕРНОВЦЫ") && !AppPrefs.CITY_NAME.toUpperCase().equals("УЖГОРОД")) {
                final boolean equals = AppPrefs.CITY_NAME.toUpperCase().equals("НИКОЛАЕВ");
                // Every other city uses the same key
                key_param = "&key=GOOGLE_API_KEY_1";
                if (!equals) {
                    AppPrefs.CITY_NAME.toUpperCase().equals("ОДЕССА");
                }
            } else {
                key_param = "&key=GOOGLE_API_KEY_2";
            }
            final URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + Double.toString(this.val$lat) + "," + Double.toString(this.val$lon) + "&sensor=false&language=ru" + key_param);
            // The key parameter is cut out before logging so it never reaches the log.
            Logs.m("[GOOGLE API PAY] url: " + url.toString().replace(key_param, ""));
            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
            final StringBuilder sb = new StringBuilder();
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line + "\n");
            }
            final String response = sb.toString();
            Logs.m("[GOOGLE API PAY] ADDRESS: " + response);
            // This stays at 0,0 unless a candidate with both a route and a house number is found.
            LatLng g_location = new LatLng(0.0, 0.0);
            new LatLng(0.0, 0.0);
            final JSONObject jsonObject = new JSONObject(response);
            final JSONArray jsonArray = new JSONArray(jsonObject.getString("results").toString());
            String address = "";
            String route = "";
            String street_number = "";
            // This is the starting distance bound: a candidate farther than this from the
            // requested point is never taken. Units follow Order.calculateDistance.
            double min_distance = 1000.0;
            int i = 0;
            // Only the first two results are read, and within each only the first two components.
            // A response with fewer throws in getString and falls to the catch, which gives
            // "address not found".
            while (i < 2) {
                final JSONObject result = new JSONObject(jsonArray.getString(i).toString());
                new JSONObject(result.getString("geometry").toString());
                final JSONArray components = new JSONArray(new JSONObject(jsonArray.getString(i).toString()).getString("address_components").toString());
                double current_min = min_distance;
                for (int j = 0; j < 2; ++j) {
                    final JSONObject component = new JSONObject(components.getString(j).toString());
                    if (component.getString("types").indexOf("street_number") != -1) {
                        street_number = component.getString("long_name").toString();
                    }
                    if (component.getString("types").indexOf("route") != -1) {
                        route = component.getString("long_name").toString();
                    }
                    // A candidate needs both a house number and a route. These values are not
                    // reset between results, so a route from one result can pair with a number
                    // from another.
                    if (!street_number.equals("") && !route.equals("")) {
                        // Street-type words are shortened or dropped, e.g. "провулок Тихий, 3"
                        // becomes "пер. Тихий, 3".
                        final String street_address = (route + ", " + street_number).replaceAll("провулок", "пер.").replaceAll("вулиця", "").replaceAll("проспект", "пр.");
                        final JSONObject result_copy = new JSONObject(jsonArray.getString(i).toString());
                        final LatLng point = new LatLng(Double.parseDouble(new JSONObject(new JSONObject(result_copy.getString("geometry").toString()).getString("location").toString()).getString("lat").toString()), Double.parseDouble(new JSONObject(new JSONObject(result_copy.getString("geometry").toString()).getString("location").toString()).getString("lng").toString()));
                        final double distance = Order.calculateDistance(this.val$lat, this.val$lon, point.latitude, point.longitude);
                        // The nearest candidate is kept, and the bound carries into the next
                        // result through min_distance.
                        if (distance < current_min) {
                            g_location = point;
                            address = street_address;
                            current_min = distance;
                        }
                    }
                }
                ++i;
                min_distance = current_min;
            }
            // An empty address means no candidate qualified, and GOOGLE_LOCATION is then left as
            // it was.
            if (!address.equals("")) {
                this.this$0.GOOGLE_ADDRESS = address;
                this.this$0.GOOGLE_LOCATION = g_location;
            } else {
                this.this$0.GOOGLE_ADDRESS = this.this$0.context.getResources().getString(R.string.address_not_found).toString();
            }
        } catch (Exception ex) {
            Logs.m(ex.toString());
            // Any failure gives the same "not found" text, whether network, timeout, malformed
            // JSON or too few results, so the callback below still runs.
            this.this$0.GOOGLE_ADDRESS = this.this$0.context.getResources().getString(R.string.address_not_found).toString();
        }
        // This runs after the try on both success and failure, so the order side always receives
        // some address text.
        if (this.val$from) {
            this.this$0.setFromAddress(this.this$0.GOOGLE_ADDRESS, "", "", this.this$0.GOOGLE_LOCATION);
            return;
        }
        this.this$0.setToAddress(this.this$0.GOOGLE_ADDRESS, "", "", this.this$0.GOOGLE_LOCATION);
    }
}
