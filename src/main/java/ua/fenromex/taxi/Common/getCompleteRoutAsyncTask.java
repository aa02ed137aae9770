/*
 * Loads the recorded track of one past order in three steps. On the UI thread it makes that order
 * current in AppPrefs.LOCATION_ORDER and notifies the screens. In the background it POSTs the user
 * key and order number to the history-track endpoint. Back on the UI thread it builds a text
 * summary and fills the order's ROUTE with points parsed from the reply. The steps share state
 * only through AppPrefs.LOCATION_ORDER, and screens learn of progress through numeric message
 * codes sent to the MainActivity and HomeFragment handlers.
 */
package ua.fenromex.taxi.Common;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.R;

public class getCompleteRoutAsyncTask extends AsyncTask<Void, Void, String> {

    long order_index;
    Context context;

    public getCompleteRoutAsyncTask (long order_index, Context context) {
        this.order_index = order_index;
        this.context = context;
    }

    @Override
    protected void onPreExecute () {
        super.onPreExecute();
        Logs.m("[StartTask] onPreExecute");
        // Clearing before loading means the data, and the number read in doInBackground, come only
        // from the order found by order_index.
        AppPrefs.LOCATION_ORDER.clearOrderData();
        AppPrefs.LOCATION_ORDER.setOrderData(AppPrefs.getOrderByID(context, order_index));
        MainActivity.MainActivityHandler.sendEmptyMessage(45);
        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0));
        // HomeFragmentHandler is null when that fragment is not present, so each use of it is
        // guarded.
        if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.sendEmptyMessage(20);
    }

    @Override
    protected String doInBackground (Void... arg0) {
        Logs.m("[StartTask] doInBackground");

        try {

            final Map<String, String> dataToSend = new HashMap<>();
            dataToSend.put("key", AppPrefs.getUserKey(context));// pass UserKey
            dataToSend.put("order_id", AppPrefs.LOCATION_ORDER.getOrderNumber());

            // AppPrefs.getEncodedData encodes the key and order_id pairs, and the result is
            // written as the POST body.
            final String encodedData = AppPrefs.getEncodedData(dataToSend);
            Logs.m("[ROUTE] order_id: " + dataToSend.get("order_id"));
            URL url = new URL(AppPrefs.API_HISTORY_TRACK);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            // Allow Outputs
            conn.setDoOutput(true);
            // Set Body PRefs
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(encodedData);
            wr.flush();
            // Response Prefs
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            String respone = sb.toString();
            Logs.m("[ROUTE] respone: " + respone);
            return respone;

        } catch (Exception e) {
            Logs.m(e.toString());
            // Any network or I/O failure yields null, which onPostExecute reports as a failed
            // track.
            return null;
        }
    }

    @Override
    protected void onPostExecute (String result) {
        Logs.m("[StartTask] onPostExecute");
        Logs.m("[ROUTE] result: " + result);
        super.onPostExecute(result);
        // Sent before parsing, whatever the result.
        MainActivity.MainActivityHandler.sendEmptyMessage(46);

        if (result != null) {
            try {
                JSONObject jsObj = new JSONObject(result);

                String dataToSet;
                dataToSet = context.getString(R.string.Address) + "         "
                        + jsObj.getString("order_address") + ", " + AppPrefs.LOCATION_ORDER.getOptions() +
                        "\n" +
                        "Водитель: " + " (позывной " + AppPrefs.LOCATION_ORDER.getOrderDriver() + "), "
                        + AppPrefs.LOCATION_ORDER.getCarModel() + "\n" +
                        "Тариф:       " + jsObj.getString("tarif") + ", " + jsObj.getString("distanse") + " км., " + jsObj.getString("waiting") + " мин.";

                AppPrefs.LOCATION_ORDER.setSource(dataToSet);

                // Parse route points
                String sourceDCrdsStr = jsObj.getString("track");
                // track is a string that itself holds a JSON array. Each element, whether an array
                // or a string holding one, is read as [latitude, longitude], for example [50.45,
                // 30.52], and a row whose first two values fail AppPrefs.isDigit is skipped.
                JSONArray sourceDCrds = new JSONArray(sourceDCrdsStr);
                for (int i = 0; i < sourceDCrds.length(); i++) {
                    JSONArray row = new JSONArray(sourceDCrds.getString(i));
                    if (AppPrefs.isDigit(row.getString(0)) && AppPrefs.isDigit(row.getString(1)))
                        AppPrefs.LOCATION_ORDER.ROUTE.add(new LatLng(Double.parseDouble(row.getString(0)), Double.parseDouble(row.getString(1))));
                }

                // Fewer than two usable points count as failure and show the same error text as a
                // failed request or parse.
                if (AppPrefs.LOCATION_ORDER.ROUTE.size() <= 1)
                {
                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, "Не удалось получить трек поездки."));
                } else {
                    if (HomeFragment.HomeFragmentHandler != null)
                        HomeFragment.HomeFragmentHandler.sendEmptyMessage(22);
                }

            } catch(Exception e) {
                // A missing key or malformed JSON lands here; points added before the failure stay
                // in ROUTE.
                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, "Не удалось получить трек поездки."));
            }
        } else {
            MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(4, 0, 0, "Не удалось получить трек поездки."));
        }

        // Code 22 is sent after every outcome, failures included.
        if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.sendEmptyMessage(22);
    }
}
