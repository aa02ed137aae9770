package ua.fenromex.taxi;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;

/**
 * Forward-geocodes a typed street and building in the current city. The first precise hit becomes
 * the from or to location, as val$point ("from" or "to") says.
 */
class Order$4 implements Runnable {
    final Order this$0;
    final String val$street;
    final String val$building;
    final String val$point;

    Order$4(final Order this$0, final String val$street, final String val$building, final String val$point) {
        this.this$0 = this$0;
        this.val$street = val$street;
        this.val$building = val$building;
        this.val$point = val$point;
    }

    @Override
    public void run() {
        try {
            // Country and city are put in front to narrow the search, and the building is added
            // only when given, e.g. "Украина,Киев,Хрещатик,22".
            String query = "Украина," + AppPrefs.CITY_NAME + "," + this.val$street;
            if (!this.val$building.equals("")) {
                query = query + "," + this.val$building;
            }
            // This is reset first so a stale location from an earlier lookup cannot pass the check
            // after the try.
            this.this$0.GOOGLE_LOCATION = new LatLng(0.0, 0.0);
            new LatLng(0.0, 0.0);
            final String key_param;
            if (!AppPrefs.CITY_NAME.toUpperCase().equals("РОВНО") && !AppPrefs.CITY_NAME.toUpperCase().equals("КИЕВ") && !AppPrefs.CITY_NAME.toUpperCase().equals("КРИВОЙ РОГ") && !AppPrefs.CITY_NAME.toUpperCase().equals("ПОЛТАВА") && !AppPrefs.CITY_NAME.toUpperCase().equals("ЧЕРНОВЦЫ") && !AppPrefs.CITY_NAME.toUpperCase().equals("УЖГОРОД")) {
                // Outside the six cities above, only these two send a key, and the rest send the
                // request without one.
                if (AppPrefs.CITY_NAME.toUpperCase().equals("НИКОЛАЕВ") || AppPrefs.CITY_NAME.toUpperCase().equals("ОДЕССА")) {
                    key_param = "&key=GOOGLE_API_KEY_1";
                } else {
                    key_param = "";
                }
            } else {
                key_param = "&key=GOOGLE_API_KEY_2";
            }
            // The query is URL-encoded as UTF-8 because it holds Cyrillic text and commas.
            final URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(query, "utf-8") + "&language=RU" + key_param);
            Logs.m("[FLOC] address_quaery: " + query);
            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
            httpURLConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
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
            Logs.m("[GOOGLE API PAY] response: " + response);
            final String results = new JSONObject(response).getString("results");
            String address = "no find address";
            final JSONArray jsonArray = new JSONArray(results);
            int i = 0;
            while (i < jsonArray.length()) {
                final JSONObject result = new JSONObject(jsonArray.getString(i).toString());
                final JSONArray components = new JSONArray(result.getString("address_components"));
                // The display address is built from the first three components, in the order
                // second, first, third. With fewer components the earlier value stays, starting as
                // "no find address".
                if (components.length() > 2) {
                    address = new JSONObject(components.getString(1)).getString("short_name") + " " + new JSONObject(components.getString(0)).getString("short_name");
                    address += " " + new JSONObject(components.getString(2)).getString("short_name");
                }
                result.getString("place_id");
                final JSONObject geometry = new JSONObject(result.getString("geometry"));
                final String location_type = geometry.getString("location_type");
                Logs.m("(O) location_type: " + location_type);
                // Only precise results are accepted
                if (!location_type.equals("ROOFTOP") && !location_type.equals("RANGE_INTERPOLATED")) {
                    ++i;
                    continue;
                }
                final JSONObject location = new JSONObject(geometry.getString("location"));
                final String lat = location.getString("lat");
                final String lng = location.getString("lng");
                // Non-numeric coordinates are skipped, but the loop still stops at the break
                // below, so no later result is tried.
                if (AppPrefs.isDigit(lat) && AppPrefs.isDigit(lng)) {
                    final LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    // A "from" point outside the city radius is not applied, so GOOGLE_LOCATION
                    // stays 0,0 and the device-location fallback below takes over.
                    if (AppPrefs.CITY_CENTER_LIST.inRadiusCity(point) && this.val$point.equals("from")) {
                        this.this$0.GOOGLE_LOCATION = point;
                        this.this$0.FROM_LOCATION = this.this$0.GOOGLE_LOCATION;
                        this.this$0.setFromAddress(address + " (" + this.val$street + " " + this.val$building + ")", "", "", this.this$0.GOOGLE_LOCATION);
                        Logs.m("[FLOC] formatted_address: " + address);
                    }
                    if (this.val$point.equals("to")) {
                        this.this$0.GOOGLE_LOCATION = point;
                        this.this$0.TO_LOCATION = this.this$0.GOOGLE_LOCATION;
                        this.this$0.setToAddress(address + " (" + this.val$street + " " + this.val$building + ")", "", "", this.this$0.GOOGLE_LOCATION);
                        Logs.m("[FLOC] formatted_address: " + address);
                    }
                }
                Logs.m("[FLOC] LatLon: " + lat + "," + lng);
                // The loop stops at the first precise result, whatever came of its coordinates.
                break;
            }
        }
        catch (Exception ex) {
            // On any failure the location goes back to 0,0, which the check below reads as "not
            // found".
            this.this$0.GOOGLE_ADDRESS = "NO";
            this.this$0.GOOGLE_LOCATION = new LatLng(0.0, 0.0);
            Logs.m("[FLOC] " + ex.toString());
        }
        // 0,0 marks "not found", and a found point is copied to FROM_LOCATION or TO_LOCATION here.
        if (this.this$0.GOOGLE_LOCATION.latitude != 0.0 && this.this$0.GOOGLE_LOCATION.longitude != 0.0) {
            if (this.val$point.equals("from")) {
                this.this$0.FROM_LOCATION = this.this$0.GOOGLE_LOCATION;
            }
            if (this.val$point.equals("to")) {
                this.this$0.TO_LOCATION = this.this$0.GOOGLE_LOCATION;
            }
            Logs.m("[FLOC] GOOGLE_LOCATION: " + this.this$0.GOOGLE_LOCATION);
        }
        else {
            Logs.m("[FLOC] GOOGLE_LOCATION: " + this.this$0.GOOGLE_LOCATION);
            // Without a geocoded start point, the device's last known location is used when there
            // is one.
            if (this.val$point.equals("from") && AppPrefs.location != null) {
                this.this$0.FROM_LOCATION = new LatLng(AppPrefs.location.getLatitude(), AppPrefs.location.getLongitude());
            }
            if (this.val$point.equals("to")) {
                // A bad destination is cleared, and the user is told through message 38 to the
                // main screen handler.
                this.this$0.clearAddressToLocation();
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(38, 0, 0, this.this$0.context.getString(ua.fenromex.taxi.R.string.address_no_correct)));
            }
        }
        // These run on every outcome, so the order data, the log and the route all follow the
        // final state.
        this.this$0.changedOrderData();
        this.this$0.logOrderState();
        this.this$0.getRoute();
    }
}
