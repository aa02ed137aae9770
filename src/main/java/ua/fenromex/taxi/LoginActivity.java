/*
 * Shows a full-screen login screen. On each state change it copies legacy database tables into
 * their T5_ counterparts while no phone is stored, then asks the server for city centers on a
 * background thread. It opens MainActivity once that request ends, whether it succeeded or not.
 * The permission dialog, onRequestPermissionsResult and onActivityResult all lead back into
 * determinateState, which reruns the same sequence and refills the shared
 * AppPrefs.CITY_CENTER_LIST.
 */
package ua.fenromex.taxi;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;

public class LoginActivity extends AppCompatActivity {

	private LOGIN_CONFIGURATE_STATES cState;

    /**
     * Request codes that tell the permission result and the two settings screens apart in the
     * callbacks below.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1126;
    private final int ACTIVITY_FOR_RESULT_GEO_ENABLED = 1127;
    private final int ACTIVITY_FOR_RESULT_GEO_PERMISSION = 1128;


    private enum LOGIN_CONFIGURATE_STATES
	{
		STATE_ASK_LOCATION,
		STATE_ASK_PHONE
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ActionBar mActionBar = getSupportActionBar();
		
		if ( mActionBar != null )
		{
			mActionBar.hide();
		}
		
		setContentView(R.layout.activity_login);

		cState = LOGIN_CONFIGURATE_STATES.STATE_ASK_LOCATION;

		determinateState(cState);

    }

	/**
	 * Records the state, then migrates legacy data and starts the city request; these steps are
	 * the same whatever state is passed, so each call leads to opening MainActivity once the
	 * request ends.
	 */
	private void determinateState(LOGIN_CONFIGURATE_STATES state)
	{
		cState = state;

		synchronizationOldDataTable();

        requestCity();
	}

	private void checkGeoPermission()
	{

        // Shows the explanation dialog when Android reports that a rationale is due, meaning the
        // user denied before; otherwise it asks directly, and the answer arrives in
        // onRequestPermissionsResult under code 1126.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {

            buildAlertMessageNoGps(R.string.location_permission);

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

        }

	}

    private void buildAlertMessageNoGps(final int msg_id) {
        String message = getString(msg_id);
        // Any msg_id other than the two handled below keeps this default button label.
        String pbutton = "Да";
        switch(msg_id){
            case R.string.location_permission: pbutton = " Разрешить"; break;
            case R.string.gps_enable: pbutton = " Открыть"; break;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(pbutton, new DialogInterface.OnClickListener() {
                    // The positive choice opens app settings or location settings depending on
                    // msg_id; dismiss does not fire the cancel listener, so the flow resumes in
                    // onActivityResult.
                    public void onClick(final DialogInterface dialog, final int id) {
                        if(msg_id == R.string.location_permission) startInstalledAppDetailsActivity();
                        if(msg_id == R.string.gps_enable) startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTIVITY_FOR_RESULT_GEO_ENABLED);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Не надо ", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        // The dialog is not cancelable, so only the negative button's cancel() reaches here, and
        // it continues with STATE_ASK_PHONE.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                determinateState(LOGIN_CONFIGURATE_STATES.STATE_ASK_PHONE);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void startInstalledAppDetailsActivity() {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI points the details screen at this app; the result comes back under
        // ACTIVITY_FOR_RESULT_GEO_PERMISSION.
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(i, ACTIVITY_FOR_RESULT_GEO_PERMISSION);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is ignored: returning from location settings moves on to STATE_ASK_PHONE, and
        // returning from app details retries STATE_ASK_LOCATION.
        switch (requestCode)
        {
            case ACTIVITY_FOR_RESULT_GEO_ENABLED:
                determinateState(LOGIN_CONFIGURATE_STATES.STATE_ASK_PHONE);
                break;
            case ACTIVITY_FOR_RESULT_GEO_PERMISSION:
                determinateState(LOGIN_CONFIGURATE_STATES.STATE_ASK_LOCATION);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    determinateState(LOGIN_CONFIGURATE_STATES.STATE_ASK_LOCATION);

                } else {

                    determinateState(LOGIN_CONFIGURATE_STATES.STATE_ASK_PHONE);
                }
                return;
            }
        }
    }


    public void requestCity()
    {
        // The handler is bound to the looper of the thread that creates it, the UI thread here, so
        // MainActivity is started there; message 1 is the only one handled.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Map<String,String> data = new HashMap<>();
                    // The request carries the user key and fixed 0.0 coordinates, URL-encoded by
                    // AppPrefs.getEncodedData and sent as the POST body.
                    data.put("key", AppPrefs.getUserKey(LoginActivity.this));

                    // START api_city
                    data.put("lat", "0.0");
                    data.put("lon", "0.0");
                    // END api_city

                    String result;
                    String query = AppPrefs.getEncodedData(data);
                    String urls = AppPrefs.API_CITY; // СНАЧАЛА ЗАПРАШИВАЕМ ЦЕНТР ГОРОДА
                    // URL Connection
                    URL url = new URL(urls);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Write parameters to the request body
                    OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                    osw.write(query);
                    osw.flush();
                    // Get the server response
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    // Each response line is joined back with a trailing newline before JSON
                    // parsing.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                    JSONObject object_city     = new JSONObject(result);
                    try
                    {
                        // COORDS
                        String city_coords     = object_city.getString("city_coords");

                        // city_coords is itself a string holding a JSON array, and each element is
                        // parsed again from its string form into an object with name, lat, lon and
                        // radius.
                        JSONArray  resultArray = new JSONArray(city_coords);

                        // The list is cleared only after city_coords parses as an array, so a
                        // response without it keeps the previous list; a row that fails midway
                        // leaves the rows added before it.
                        AppPrefs.CITY_CENTER_LIST.clear();

                        for (int i = 0; i < resultArray.length(); i++)
                        {
                            JSONObject row = new JSONObject(resultArray.getString(i));

                            AppPrefs.CITY_CENTER_LIST.addItem(row.getString("name"), row.getString("lat"), row.getString("lon"), row.getString("radius"));
                        }
                    }
                    catch(JSONException e){}
                } catch (Exception e){}
                // Sent after both catch blocks, so MainActivity opens even when the network call
                // or the parsing failed.
                handler.sendEmptyMessage(1);
            }
        });
        thread.start();
    }

    private void synchronizationOldDataTable()
    {
        // Returns at once if a user phone is stored; the migration runs only while that stored
        // value is empty.
        if(!AppPrefs.getUserPhone(this).equals(""))return;

        SQLiteDatabase db = DbHelper.getInstance(this).getReadableDatabase();

        try{
            // Each copy sits in its own try, so a failure in one, such as a missing legacy table,
            // does not skip the others; errors are dropped silently.
            db.execSQL("INSERT INTO T5_client(cardHolder, phone, client_email, user_key, city_name, card_pan, card_type, rec_token) SELECT cardHolder, phone, email, user_key, city_name, card_pan, card_type, rec_token FROM client");
        }catch(Exception e){}
        try{
            db.execSQL("INSERT INTO T5_orders_history(date, _sqltime, number, status, driver_status, phone, from_street, from_building, from_entrance, address_lat, address_lon, options, tariff_name, driver, car_model, rating, comment, source, no_bonus) SELECT date, _sqltime, number, status, options, phone, from_street, from_building, from_entrance, address_lat, address_lon, options, tariff_name, driver, car_model, rating, comment, source, no_bonus FROM orders_history2");
            ContentValues data = new ContentValues();
            // Sets driver_status in T5_orders_history from status: send, performed, confirm and
            // active get the order_finished text, and ignore gets order_false.
            data.put("driver_status", getString(R.string.order_finished));
            String selection = "status = 'send' OR status = 'performed' OR status = 'confirm' OR status = 'active'";
            db.update("T5_orders_history", data, selection, null);
            data = new ContentValues();
            data.put("driver_status", getString(R.string.order_false));
            selection = "status = 'ignore'";
            db.update("T5_orders_history", data, selection, null);
            data = new ContentValues();
            data.put("driver_status", getString(R.string.order_false));
            selection = "status = 'ignore'";
            db.update("T5_orders_history", data, selection, null);
        }catch(Exception e){}
        try{
            db.execSQL("INSERT INTO T5_orders_favorites(date, number, status, phone, from_street, from_building, from_entrance, note, tariff, tariff_name, driver, car, color, rating) SELECT date, number, status, phone, from_street, from_building, from_entrance, note, tariff, tariff_name, driver, car, color, rating FROM orders_favorites");
        }catch(Exception e){}
    }
}
