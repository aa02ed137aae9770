package ua.fenromex.taxi;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Common.OrderControlService;
import ua.fenromex.taxi.Elements.Card;
import ua.fenromex.taxi.Elements.OptionsAdapter;
import ua.fenromex.taxi.Fragments.BonusesFragment;
import ua.fenromex.taxi.Fragments.CallUsFragment;
import ua.fenromex.taxi.Fragments.CardFragment;
import ua.fenromex.taxi.Fragments.HistoryBonusesFragment;
import ua.fenromex.taxi.Fragments.HistoryViewFragment;
import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.Fragments.InfoFragment;
import ua.fenromex.taxi.Fragments.OrdersFavoritesFragment;
import ua.fenromex.taxi.Fragments.SettingsFragment;

/**
 * Hosts every fragment and is the hub of the app: the screens, the services and Order send it
 * numbered messages through MainActivityHandler.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so worker threads may send to it. It is never cleared: the
     * services outlive the activity.
     */
    public static Handler MainActivityHandler;

    /**
     * The "turn on location" prompt; the WifiConfirm*Listener buttons dismiss it.
     */
    AlertDialog confirmWiFiEnabe;

    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1126;
    private final int ACTIVITY_FOR_RESULT_GEO_ENABLED = 1127;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private AlertDialog waitTrackDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivityHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Logs.m("[MA] message " + msg.what);
                switch (msg.what) {
                    case 1: // LocationService: is any location provider on
                        AppPrefs.LOCATION_STATE = (Boolean) msg.obj;
                        // Settings shows the state in its city row.
                        if (SettingsFragment.SettingsFragmentHandler != null) SettingsFragment.SettingsFragmentHandler.sendEmptyMessage(1);
                        if (!AppPrefs.LOCATION_STATE && !AppPrefs.DONT_ASK_WIFI_ENABLE) {
                            showConfirmWiFiEnable();
                        }
                        // A fix was asked for (37, or the search's "my location"): the map centres on it.
                        if (AppPrefs.LOCATION_STATE && AppPrefs.CHECK_GPS && HomeFragment.HomeFragmentHandler != null) {
                            AppPrefs.CHECK_GPS = false;
                            HomeFragment.HomeFragmentHandler.sendEmptyMessage(2);
                        }
                        break;
                    case 2: // order data changed
                        if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.sendEmptyMessage(1);
                        break;
                    case 3: // the client confirms (arg1 0) or not (arg1 1) the trip of order number obj
                        if (msg.arg1 == 0) {
                            // The poll reads the confirmation from the history row.
                            ContentValues values = new ContentValues();
                            values.put("confirm", "1");
                            DbHelper.getInstance(MainActivity.this).getWritableDatabase().update("T5_orders_history", values,
                                    "number=?", new String[]{(String) msg.obj});
                            AppPrefs.ACTIVE_ORDER.setConfirm("1");
                        }
                        sendOrderComment((String) msg.obj, msg.arg1 == 0 ? "confirm" : "noconfirm", "0");
                        break;
                    case 4: // short text for the user
                        Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 6: // the service's poll: the active order, or null without one
                        showActiveOrder((Order) msg.obj);
                        break;
                    case 8: // show page #obj
                        showPage(((Number) msg.obj).intValue());
                        // At once, so that the messages queued behind this one reach the new page's
                        // handlers (getCompleteRoutAsyncTask sends 8(0), then the track to HomeFragment).
                        if (!isDestroyed()) getSupportFragmentManager().executePendingTransactions();
                        break;
                    case 9: // rate the history row _id obj
                        startActivityForResult(new Intent(MainActivity.this, SetRatingActivity.class)
                                .putExtra("order_number", String.valueOf(msg.obj)), AppPrefs.SET_RATING);
                        break;
                    case 11: // the address search opened; the order stays as it is
                        drawerLayout.closeDrawer(drawerList);
                        break;
                    case 12: // Settings: change the phone
                        showPhoneDialog();
                        break;
                    case 13: // the order button, obj NEW_ORDER
                        createOrder((Order) msg.obj);
                        break;
                    case 14: // bonuses: -1/-2 the balance, -3 joins the programme; an order paid by bonus: 0 the last, > 0 a history row _id
                        if (((Number) msg.obj).longValue() < 0) bonusInfo(((Number) msg.obj).longValue() == -3 ? "register" : "info");
                        else payByBonus(orderOf(((Number) msg.obj).longValue()));
                        break;
                    case 15: // an order paid by card: 0 the last, > 0 a history row _id
                        payByCard(orderOf(((Number) msg.obj).longValue()));
                        break;
                    case 17: // save a template: arg2 1 home, 2 work, 0 the template numbered as the order
                        saveTemplate((Order) msg.obj, msg.arg2);
                        break;
                    case 19: // add a card on WayForPay's page
                        startActivity(new Intent(MainActivity.this, CardView.class));
                        break;
                    case 20: // remove the card
                        confirmRemoveCard();
                        break;
                    case 22: // dispatcher message or tariff change of the active order
                        new AlertDialog.Builder(MainActivity.this).setMessage(msg.obj.toString())
                                .setPositiveButton(R.string.close, null).show();
                        break;
                    case 24: // the last order paid, obj "bonus" or "card"
                        if ("bonus".equals(msg.obj)) payByBonus(orderOf(0));
                        else payByCard(orderOf(0));
                        break;
                    case 25: // rename the template with _id obj
                        renameTemplate((Long) msg.obj);
                        break;
                    case 26: // open the menu
                        drawerLayout.openDrawer(drawerList);
                        break;
                    case 27: // address search, arg1 10001 pickup / 10002 destination / 10003 route point
                        startSearch(msg.arg1);
                        break;
                    case 29: // order options and comment
                        showOptionsDialog();
                        break;
                    case 31: // preorder time
                        showTimeDialog();
                        break;
                    case 33: // call the driver, choosing among several numbers
                        callDriver(AppPrefs.ACTIVE_ORDER.getDriverTelList().toArray(new String[0]));
                        break;
                    case 34: // clear the order history
                        confirmDeleteHistory();
                        break;
                    case 35: // ProfileActivity changed USER_INFO's name, surname or photo
                        saveUserInfo();
                        break;
                    case 37: // a location fix is wanted (the sender has set CHECK_GPS)
                        checkLocationPermission();
                        break;
                    case 38: // the tariff's surcharge text or an address notice
                        if (!msg.obj.toString().equals(""))
                            new AlertDialog.Builder(MainActivity.this).setMessage(msg.obj.toString()).setPositiveButton(R.string.close, null).show();
                        break;
                    case 39: // remove the template with _id obj
                        DbHelper.getInstance(MainActivity.this).getWritableDatabase().delete("T5_orders_favorites", "_id=?", new String[]{String.valueOf(msg.obj)});
                        reloadFavorites();
                        break;
                    case 40: // payment of the finished order (or, from the pay block, of the running one)
                        startActivity(new Intent(MainActivity.this, PayOrderActivity.class)
                                .putExtra("order_number", AppPrefs.getLastActualOrder(MainActivity.this).getOrderNumber()));
                        break;
                    case 41: // a new e-mail from Settings, ProfileActivity or CardView
                        requestEmail(AppPrefs.API_EMAIL, "client_email", (String) msg.obj, true);
                        break;
                    case 42: // reload the profile; the e-mail's confirmation is known to the server
                        AppPrefs.USER_INFO = AppPrefs.getUserInfo(MainActivity.this);
                        requestEmail(AppPrefs.API_REGISTRATION, "type", "info", false);
                        break;
                    case 43: // cancel order obj, after a confirmation
                        confirmCancel(((Order) msg.obj).getOrderNumber());
                        break;
                    case 44: // the client's price for the order in obj
                        showPriceDialog((Order) msg.obj);
                        break;
                    case 45: // the track of a past trip is loading (getCompleteRoutAsyncTask)
                        waitTrackDlg = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.track_loading).show();
                        break;
                    case 46: // the track has come, or failed
                        if (waitTrackDlg != null) waitTrackDlg.dismiss();
                        break;
                    case 47: // card chosen as pay type: hold HOLD_SUMM on it
                        holdCard();
                        break;
                    case 48: // the client is going out to the car
                        sendOrderComment(((Order) msg.obj).getOrderNumber(), "going_out", "0");
                        break;
                    case 50: // a promo code
                        AppPrefs.PROMO_CODE = (String) msg.obj;
                        sendPromo();
                        break;
                    case 51: // bonus/card log, tab in obj
                        showFragment(HistoryBonusesFragment.newInstance(((Number) msg.obj).intValue()));
                        break;
                    case 52: // raise the price of the active order while no driver is assigned
                        raisePrice(AppPrefs.ACTIVE_ORDER.getOrderNumber());
                        break;
                    case 53: // e-mail us
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email_support))));
                        break;
                    case 54: // the destination popup: the route points editor when the order has points
                        if (AppPrefs.NEW_ORDER.ORDER_POINTS.size() > 0)
                            startActivity(new Intent(MainActivity.this, OrderPointsActivity.class));
                        else startSearch(msg.arg1);
                        break;
                }
                return true;
            }
        });

        setContentView(R.layout.activity_main);

        AppPrefs.CURRENT_ACTIVITY = this;
        AppPrefs.SET_SCREEN_VALUES(this);
        AppPrefs.SAVE_TEXT_SIZE(this);

        AppPrefs.USERKEY = AppPrefs.getUserKey(this);
        AppPrefs.USERPHONE = AppPrefs.getUserPhone(this);
        AppPrefs.CITY_NAME = AppPrefs.getCityName(this);
        AppPrefs.USER_INFO = AppPrefs.getUserInfo(this);

        AppPrefs.NEW_ORDER = new Order(this);
        AppPrefs.LOCATION_ORDER = new Order(this);
        // Never null: with no active row it is an empty Order.
        AppPrefs.ACTIVE_ORDER = AppPrefs.getActiveOrder(this);

        AppPrefs.checkPlayServices(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        // The list's light theme overlay gives dark text on its white background.
        drawerList.setAdapter(new ArrayAdapter<String>(drawerList.getContext(), android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.menu_home),
                getString(R.string.favorites),
                getString(R.string.menu_history),
                getString(R.string.bonuses),
                getString(R.string.cards),
                getString(R.string.settings),
                getString(R.string.help_ttext),
                getString(R.string.call_ttext),
                getString(R.string.menu_profile)}));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                switch (position) {
                    case 0: showPage(0); break;
                    case 1: showPage(2); break;
                    case 2: showPage(4); break;
                    case 3: showPage(10); break;
                    case 4: showFragment(new CardFragment()); break;
                    case 5: showFragment(new SettingsFragment()); break;
                    case 6: showPage(8); break;
                    case 7: showPage(5); break;
                    case 8: startActivity(new Intent(MainActivity.this, ProfileActivity.class)); break;
                }
            }
        });

        // After a re-creation the service is already running and the fragment is restored.
        if (savedInstanceState == null) {
            startService(new Intent(this, OrderControlService.class));
            showPage(0);
        }

        checkLocationPermission();

        // The first start asks for the phone; later starts load what the server keeps for the client.
        if (AppPrefs.USERPHONE.equals("")) showPhoneDialog();
        else new Thread(this::loadClientData).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPrefs.ACTIVE = true;
        // Back in the app (from the location settings too): the service reads the location state again.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startService(new Intent(this, LocationService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppPrefs.ACTIVE = false;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment)) {
            showPage(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Page numbers of message 8: 0 map, 2 templates, 4 history, 5 call us, 8 info, 10 bonuses.
     */
    private void showPage(int page) {
        Logs.m("[MA] page " + page);
        switch (page) {
            case 0: showFragment(new HomeFragment()); break;
            case 2: showFragment(new OrdersFavoritesFragment()); break;
            case 4: showFragment(HistoryViewFragment.newInstance(1)); break; // tab 1: all rows
            case 5: showFragment(new CallUsFragment()); break;
            case 8: showFragment(new InfoFragment()); break;
            case 10: showFragment(new BonusesFragment()); break;
        }
    }

    private void showFragment(Fragment fragment) {
        // The service also sends page changes while the activity is stopped or gone.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationService.class));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationService.class));
        }
    }

    /**
     * Yes on the prompt: opens the location settings; on return the location service is started
     * again (it stops itself while no provider is on).
     */
    void locationRequest() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTIVITY_FOR_RESULT_GEO_ENABLED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_FOR_RESULT_GEO_ENABLED) {
            checkLocationPermission();
        }
        // SearchActivity writes the order itself; only its "my location" comes back, handled as 37.
        if (data != null && data.getBooleanExtra("find_my_loc", false)) {
            AppPrefs.CHECK_GPS = true;
            checkLocationPermission();
        }
    }

    private void showConfirmWiFiEnable() {
        if (confirmWiFiEnabe != null && confirmWiFiEnabe.isShowing()) return;
        confirmWiFiEnabe = new AlertDialog.Builder(this)
                .setMessage(R.string.gps_enable)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no_rus, null)
                .setNeutralButton(R.string.never_ask, null)
                .create();
        confirmWiFiEnabe.show();
        // The listeners replace the buttons' own handling, so each one dismisses the dialog itself.
        confirmWiFiEnabe.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new WifiConfirmYesListener(this));
        confirmWiFiEnabe.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new WifiConfirmNoListener(this));
        confirmWiFiEnabe.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new WifiConfirmNeverListener(this));
    }

    /**
     * Order control for the active order; without one, a screen still in a control state returns to
     * order creation. Repeated on every poll.
     */
    private void showActiveOrder(Order order) {
        if (order != null) {
            if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment)) {
                showPage(0);
                getSupportFragmentManager().executePendingTransactions();
            }
            if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.obtainMessage(12, order).sendToTarget();
        } else if (HomeFragment.current_state != null && HomeFragment.current_state.name().startsWith("CONTROL_")
                && HomeFragment.HomeFragmentHandler != null) {
            HomeFragment.HomeFragmentHandler.sendEmptyMessage(11);
        }
    }

    /**
     * SearchActivity for the pickup (10001), the destination (10002) or a route point (10003).
     */
    private void startSearch(int requestCode) {
        startActivityForResult(new Intent(this, SearchActivity.class)
                .putExtra("requestCode", requestCode).putExtra("isReturning", true), requestCode);
    }

    /**
     * POSTs the form as the app's other requests do and returns the answer's text.
     */
    public static String post(String address, Map<String, String> values) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
        conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(AppPrefs.getEncodedData(values));
        wr.flush();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        Logs.m("[MA] " + address + " response: " + sb);
        return sb.toString();
    }

    /**
     * The phone dialog of the first start and of message 12. It stays open until client.php
     * accepts the number; with a phone already stored it can be cancelled.
     */
    private void showPhoneDialog() {
        final EditText phone = new EditText(this);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setText(AppPrefs.USERPHONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.enter_phone)
                .setView(phone)
                .setPositiveButton(R.string.send_phone, null)
                .setCancelable(false);
        if (!AppPrefs.USERPHONE.equals("")) builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(() -> register(phone.getText().toString(), dialog)).start();
            }
        });
    }

    /**
     * client.php type=register on a worker thread: phone, key and city go into T5_client and
     * AppPrefs, then the client's data is loaded. A refused number shows the server's message.
     */
    private void register(String phone, AlertDialog dialog) {
        try {
            Map<String, String> values = new HashMap<>();
            values.put("type", "register");
            values.put("phone", phone);
            JSONObject answer = new JSONObject(post(AppPrefs.API_REGISTRATION, values));
            if (!answer.getString("result").equals("ok")) {
                MainActivityHandler.obtainMessage(4, answer.getString("message")).sendToTarget();
                return;
            }
            ContentValues client = new ContentValues();
            client.put("phone", answer.getString("phone"));
            client.put("user_key", answer.getString("key"));
            client.put("city_name", registrationCity());
            SQLiteDatabase db = DbHelper.getInstance(this).getWritableDatabase();
            if (db.update("T5_client", client, null, null) == 0) db.insert("T5_client", null, client);
            AppPrefs.USERPHONE = client.getAsString("phone");
            AppPrefs.USERKEY = client.getAsString("user_key");
            AppPrefs.CITY_NAME = client.getAsString("city_name");
            runOnUiThread(dialog::dismiss);
            if (SettingsFragment.SettingsFragmentHandler != null) SettingsFragment.SettingsFragmentHandler.sendEmptyMessage(1);
            // the map screen's title shows the client's city
            if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.sendEmptyMessage(7);
            loadClientData();
        } catch (Exception e) {
            Logs.m(e.toString());
        }
    }

    /**
     * The city (of LoginActivity's list) around the last known location, else the list's first.
     */
    private String registrationCity() {
        City cities = AppPrefs.CITY_CENTER_LIST;
        LatLng last = AppPrefs.getLastLocation(this);
        String city = cities.getSize() > 0 ? cities.getCityName(0) : "";
        for (int i = 0; last != null && i < cities.getSize(); i++)
            if (AppPrefs.calculateDistance(cities.getCityLatitude(i), cities.getCityLongitude(i), last.latitude, last.longitude) <= cities.getCityRadius(i))
                city = cities.getCityName(i);
        return city;
    }

    /**
     * On a worker thread: the tariffs and order options of tarif.php into the tarifs table,
     * TARIF_LIST and COMMENT_LIST; the call-us phones, COD_CLIENT and BONUS of client.php
     * type=info. HomeFragment then reloads its tariffs, and a cashless pay type no longer offered
     * goes back to cash.
     */
    private void loadClientData() {
        try {
            Map<String, String> values = new HashMap<>();
            values.put("key", AppPrefs.USERKEY);
            values.put("city", AppPrefs.CITY_NAME);
            JSONObject answer = new JSONObject(post(AppPrefs.API_TARIF, values));
            if (answer.getString("result").equals("ok")) {
                JSONArray tarifs = new JSONArray(answer.getString("tarifs"));
                List<String> names = new ArrayList<>();
                DbHelper.getInstance(this).getWritableDatabase().delete("tarifs", null, null);
                for (int i = 0; i < tarifs.length(); i++) {
                    JSONObject t = tarifs.getJSONObject(i);
                    AppPrefs.addTarif(this, t.getString("name"), t.getString("load"), t.getString("km"), t.getString("min"), t.getString("stand"));
                    names.add(t.getString("name"));
                }
                AppPrefs.TARIF_LIST = names;
                // the first tariff is the one that the screen shows selected (as Order's reset gives it)
                if (AppPrefs.NEW_ORDER.getTarifName().equals("") && !names.isEmpty()) AppPrefs.NEW_ORDER.setTarifName(names.get(0));
                JSONArray options = new JSONArray(answer.getString("comment_list"));
                List<String> comments = new ArrayList<>();
                for (int i = 0; i < options.length(); i++) comments.add(options.getString(i));
                AppPrefs.COMMENT_LIST = comments;
            }
            values.put("type", "info");
            answer = new JSONObject(post(AppPrefs.API_REGISTRATION, values));
            if (answer.getString("result").equals("ok")) {
                AppPrefs.KYIVSTAR = answer.getString("kyivstar");
                AppPrefs.MTS = answer.getString("mts");
                AppPrefs.LIFE = answer.getString("life");
                AppPrefs.CALLBACK = answer.getString("callback");
                AppPrefs.COD_CLIENT = answer.getString("cod_client");
                AppPrefs.BONUS = answer.getString("bonus");
            }
        } catch (Exception e) {
            Logs.m(e.toString());
        }
        if (HomeFragment.HomeFragmentHandler != null) {
            HomeFragment.HomeFragmentHandler.sendEmptyMessage(18);
            if (AppPrefs.COD_CLIENT.equals("0") && AppPrefs.NEW_ORDER.getOrderPaytype() == Order.PAY_TYPE.BEZNAL)
                HomeFragment.HomeFragmentHandler.obtainMessage(16, Order.PAY_TYPE.CASH).sendToTarget();
        }
    }

    /**
     * create.php from the order's fields. On success the order becomes the active one (see
     * orderCreated); on failure the server's message is shown and the screen stays.
     */
    private void createOrder(final Order order) {
        final Map<String, String> values = new HashMap<>();
        values.put("key", AppPrefs.USERKEY);
        values.put("city", AppPrefs.CITY_NAME);
        values.put("order_street", order.getFromStreet());
        values.put("order_house", order.getFromBuilding());
        values.put("order_pod", order.getFromEntrance());
        values.put("from_lat", String.valueOf(order.getFromLocation().latitude));
        values.put("from_lon", String.valueOf(order.getFromLocation().longitude));
        values.put("p1_lat", String.valueOf(order.getToP1Location().latitude));
        values.put("p1_lon", String.valueOf(order.getToP1Location().longitude));
        values.put("order_to_street", order.getToStreet());
        values.put("order_to_house", order.getToBuilding());
        values.put("to_lat", String.valueOf(order.getToLocation().latitude));
        values.put("to_lon", String.valueOf(order.getToLocation().longitude));
        values.put("order_tarif", order.getTarifName());
        values.put("order_comment", order.getOptions());
        values.put("order_time", String.valueOf(order.getTimePredvar()));
        values.put("pay_type", order.getOrderPaytype().name());
        values.put("no_bonus", order.getNoBonus());
        values.put("no_sms", order.setNoSMS(PreferenceManager.getDefaultSharedPreferences(this).getString("no_sms", "0")));
        values.put("price", order.getTaxoSum());
        new Thread(() -> {
            try {
                JSONObject answer = new JSONObject(post(AppPrefs.API_ORDER, values));
                if (!answer.getString("result").equals("ok")) {
                    MainActivityHandler.obtainMessage(4, answer.getString("message")).sendToTarget();
                    return;
                }
                final String number = answer.getString("order_id"), sum = answer.getString("taxo_sum");
                runOnUiThread(() -> orderCreated(order, number, sum));
            } catch (Exception e) {
                Logs.m(e.toString());
            }
        }).start();
    }

    /**
     * A copy of the created order with the server's number and sum becomes ACTIVE_ORDER (status
     * active, so "searching"); its history row is what OrderControlService polls from now on.
     */
    private void orderCreated(Order order, String number, String sum) {
        Order active = new Order(this);
        active.setOrderData(order);
        active.setOrderNumber(number);
        active.setTaxoSum(sum);
        active.setOrderStatus("active");
        active.setCreateTime(System.currentTimeMillis()); // the row's create_time, as the poll reads it
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("status", "active");
        row.put("confirm", "0");
        row.put("finish_time", "0");
        row.put("car_time", System.currentTimeMillis());
        row.put("phone", active.getOrderPhone());
        row.put("driver", "");
        row.put("from_street", active.getFromStreet());
        row.put("from_building", active.getFromBuilding());
        row.put("from_entrance", active.getFromEntrance());
        row.put("address_lat", active.getFromLocation().latitude);
        row.put("address_lon", active.getFromLocation().longitude);
        row.put("options", active.getOptions());
        row.put("tariff_name", active.getTarifName());
        row.put("taxo_sum", sum);
        DbHelper.getInstance(this).getWritableDatabase().insert("T5_orders_history", null, row);
        AppPrefs.ACTIVE_ORDER = active;
        showActiveOrder(active);
    }

    /**
     * COMMENT_LIST's options (a tap toggles one in the order) above the comment text, which holds
     * the order's whole options line and may be edited freely.
     */
    private void showOptionsDialog() {
        View view = getLayoutInflater().inflate(R.layout.list_dialog, null);
        ((TextView) view.findViewById(R.id.tv_list_title)).setText(R.string.comment_hint);
        final EditText text = new EditText(this);
        text.setText(AppPrefs.NEW_ORDER.getOptions());
        ((LinearLayout) view).addView(text);
        final OptionsAdapter options = new OptionsAdapter(this);
        for (String option : AppPrefs.COMMENT_LIST) options.addItem(option);
        ListView list = view.findViewById(R.id.lv_items);
        list.setAdapter(options);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                AppPrefs.NEW_ORDER.saveManualOptions(text.getText().toString());
                AppPrefs.NEW_ORDER.setOptions(options.getItemData(position) + " ");
                text.setText(AppPrefs.NEW_ORDER.getOptions());
                options.notifyDataSetChanged();
            }
        });
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.done, (dialog, which) -> AppPrefs.NEW_ORDER.updateOptions(text.getText().toString()))
                .show();
    }

    /**
     * A preorder time of today; a time already past leaves the order for now (Order.setTimePredvar).
     */
    private void showTimeDialog() {
        final Calendar time = Calendar.getInstance();
        new TimePickerDialog(this, (picker, hour, minute) -> {
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            time.set(Calendar.SECOND, 0);
            AppPrefs.NEW_ORDER.setTimePredvar(time.getTimeInMillis() / 1000);
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
    }

    /**
     * The client's own price in hryvnias. The creation screen keeps showing the tariff's price
     * (HomeFragment rewrites the order's route price on each redraw), so the offer is kept as the
     * order's sum in kopecks and goes to create.php as its price.
     */
    private void showPriceDialog(final Order order) {
        final EditText price = new EditText(this);
        price.setInputType(InputType.TYPE_CLASS_NUMBER);
        price.setText(order.getPrice());
        new AlertDialog.Builder(this)
                .setTitle(R.string.your_price)
                .setView(price)
                .setPositiveButton(R.string.done, (dialog, which) -> {
                    if (AppPrefs.isDigit(price.getText().toString()))
                        order.setTaxoSum(String.valueOf(Math.round(Float.parseFloat(price.getText().toString()) * 100)));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Message 35: USER_INFO's name, surname and photo into T5_client, where getUserInfo reads them.
     */
    private void saveUserInfo() {
        ContentValues values = new ContentValues();
        values.put("client_name", AppPrefs.USER_INFO.getName());
        values.put("client_surname", AppPrefs.USER_INFO.getSurname());
        values.put("client_photo", AppPrefs.USER_INFO.getImgByteArray(this));
        saveClient(values);
    }

    /**
     * T5_client holds one row, as AppPrefs writes it: updated, or inserted while there is none.
     */
    private void saveClient(ContentValues values) {
        SQLiteDatabase db = DbHelper.getInstance(this).getWritableDatabase();
        if (db.update("T5_client", values, null, null) == 0) db.insert("T5_client", null, values);
    }

    /**
     * 41 sends the address to email.php, 42 asks client.php for the stored one. Either answer has
     * client_email, unconfirmed with '#' in place of '@'. A server error is shown only for 41.
     */
    private void requestEmail(String url, String name, String value, final boolean showError) {
        Map<String, String> data = new HashMap<>();
        data.put("key", AppPrefs.USERKEY);
        data.put(name, value);
        send(url, data, json -> {
            if (json.optString("result").equals("ok")) saveEmail(json.optString("client_email"));
            else if (showError) refused(json);
        });
    }

    /**
     * Settings and the profile are told only of a change: the profile answers its refresh with 42.
     */
    private void saveEmail(String email) {
        if (email.equals(AppPrefs.USER_INFO.getEmail())) return;
        AppPrefs.USER_INFO.setEmail(email);
        ContentValues values = new ContentValues();
        values.put("client_email", email);
        saveClient(values);
        if (SettingsFragment.SettingsFragmentHandler != null) SettingsFragment.SettingsFragmentHandler.sendEmptyMessage(1);
        if (ProfileActivity.ProfileActivityHandler != null) ProfileActivity.ProfileActivityHandler.sendEmptyMessage(1);
    }

    /**
     * Message 14's and 15's obj: 0 is the last finished order, more is the _id of a history row.
     */
    private Order orderOf(long id) {
        return id == 0 ? AppPrefs.getLastActualOrder(this) : AppPrefs.getOrderByID(this, id);
    }

    /**
     * POSTs the form on a worker thread; the JSON answer is handed to onAnswer on the main thread.
     */
    private void send(final String address, final Map<String, String> data, final Consumer<JSONObject> onAnswer) {
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(post(address, data));
                MainActivityHandler.post(() -> onAnswer.accept(json));
            } catch (Exception e) {
                Logs.m(e.toString());
            }
        }).start();
    }

    /**
     * An answer other than "ok" is refused: its message is shown.
     */
    private boolean refused(JSONObject json) {
        if (json.optString("result").equals("ok")) return false;
        MainActivityHandler.obtainMessage(4, json.optString("message")).sendToTarget();
        return true;
    }

    /**
     * bonus.php with the client's key, device and phone.
     */
    private Map<String, String> bonusRequest(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("key", AppPrefs.getUserKey(this));
        data.put("gadget_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("user_tel", AppPrefs.getUserPhone(this));
        data.put("type", type);
        return data;
    }

    /**
     * The bonus balance and state ("info"), or joining the programme ("register"); the bonus
     * screen shows it.
     */
    private void bonusInfo(String type) {
        send(AppPrefs.API_BONUSES, bonusRequest(type), json -> {
            if (refused(json)) return;
            AppPrefs.BONUS = json.optString("bonus");
            if (BonusesFragment.bonusesHandler == null) return;
            if (json.optString("status").equals("active")) {
                BonusesFragment.bonusesHandler.obtainMessage(1, getString(R.string.bonus_balance, AppPrefs.BONUS)).sendToTarget();
            } else {
                BonusesFragment.bonusesHandler.obtainMessage(2, getString(R.string.bonuses_info)).sendToTarget();
            }
        });
    }

    /**
     * The server pays the order from its stored balance, or refuses.
     */
    private void payByBonus(Order order) {
        Map<String, String> data = bonusRequest("pay");
        data.put("order_id", order.getOrderNumber());
        send(AppPrefs.API_BONUSES, data, json -> {
            if (refused(json)) return;
            MainActivityHandler.obtainMessage(4, getString(R.string.bonus_paid,
                    String.format("%.2f", Integer.parseInt(json.optString("sum")) / 100.0))).sendToTarget();
            bonusInfo("info");
        });
    }

    /**
     * Charges the bound card through wfp.php; without a card, the card is added first (19).
     */
    private void payByCard(Order order) {
        if (AppPrefs.getCardParam(this).recToken.equals("")) {
            MainActivityHandler.sendEmptyMessage(19);
            return;
        }
        send(AppPrefs.ANSWER_SCRIPT_URL, cardRequest("charge", order.getOrderNumber(), order.getTaxoSum()), json ->
                MainActivityHandler.obtainMessage(4, json.optString("message")).sendToTarget());
    }

    /**
     * Holds HOLD_SUMM on the card for the new order; refused, the order goes back to cash.
     */
    private void holdCard() {
        send(AppPrefs.ANSWER_SCRIPT_URL, cardRequest("hold", "", AppPrefs.HOLD_SUMM), json -> {
            if (refused(json)) {
                if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.obtainMessage(16, Order.PAY_TYPE.CASH).sendToTarget();
                return;
            }
            Card card = AppPrefs.getCardParam(this);
            card.holdTime = String.valueOf(System.currentTimeMillis());
            AppPrefs.setCardParam(this, card);
        });
    }

    private Map<String, String> cardRequest(String type, String orderNumber, String amount) {
        Map<String, String> data = new HashMap<>();
        data.put("key", AppPrefs.getUserKey(this));
        data.put("type", type);
        data.put("order_id", orderNumber);
        data.put("amount", amount);
        return data;
    }

    private void confirmRemoveCard() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_remove_card)
                .setPositiveButton(R.string.yes, (dialog, which) -> AppPrefs.removeCard(this))
                .setNegativeButton(R.string.no_rus, null)
                .show();
    }

    private void sendPromo() {
        Map<String, String> data = new HashMap<>();
        data.put("key", AppPrefs.getUserKey(this));
        data.put("promo_code", AppPrefs.PROMO_CODE);
        send(AppPrefs.API_PROMO, data, json -> {
            MainActivityHandler.obtainMessage(4, json.optString("message")).sendToTarget();
            if (json.optString("result").equals("ok")) bonusInfo("info");
        });
    }

    /**
     * Home and work are kept once each, by name. Otherwise the order's number is the _id of the
     * edited template (FavoritesAdapter.editTemplete); a number that names no template (a new one,
     * or an order from the history) adds one, without a name.
     */
    private void saveTemplate(Order order, int kind) {
        ContentValues values = new ContentValues();
        values.put("from_street", order.getFromStreet());
        values.put("from_building", order.getFromBuilding());
        values.put("from_entrance", order.getFromEntrance());
        values.put("to_street", order.getToStreet());
        values.put("to_building", order.getToBuilding());
        values.put("tariff_name", order.getTarifName());
        values.put("note", order.getOptions());
        values.put("address_lat", order.getFromLocation().latitude);
        values.put("address_lon", order.getFromLocation().longitude);
        String where = "_id=?";
        String[] args = {order.getOrderNumber()};
        if (kind != 0) {
            String name = kind == 1 ? "Дом" : getString(R.string.address_work);
            values.put("status", name);
            where = "status=?";
            args = new String[]{name};
        }
        SQLiteDatabase db = DbHelper.getInstance(this).getWritableDatabase();
        if (db.update("T5_orders_favorites", values, where, args) == 0) {
            db.insert("T5_orders_favorites", null, values);
        }
        reloadFavorites();
    }

    private void renameTemplate(final long id) {
        final EditText name = new EditText(this);
        name.setText(AppPrefs.templeteName(this, id));
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_title_templete)
                .setView(name)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        values.put("status", name.getText().toString());
                        DbHelper.getInstance(MainActivity.this).getWritableDatabase().update("T5_orders_favorites", values, "_id=?", new String[]{String.valueOf(id)});
                        reloadFavorites();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void reloadFavorites() {
        if (OrdersFavoritesFragment.favoritesHandler != null) OrdersFavoritesFragment.favoritesHandler.sendEmptyMessage(1);
    }

    /**
     * Active and confirm orders stay: the service still follows them.
     */
    private void confirmDeleteHistory() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_history_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbHelper.getInstance(MainActivity.this).getWritableDatabase().delete("T5_orders_history",
                                "status IS NULL OR status NOT IN (?, ?)", new String[]{"active", "confirm"});
                        if (HistoryViewFragment.historyHandler != null) HistoryViewFragment.historyHandler.sendEmptyMessage(1);
                    }
                })
                .setNegativeButton(R.string.no_rus, null)
                .show();
    }

    private void callDriver(final String[] phones) {
        if (phones.length == 1) {
            dial(phones[0]);
        } else if (phones.length > 1) {
            new AlertDialog.Builder(this).setItems(phones, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dial(phones[which]);
                }
            }).show();
        }
    }

    private void dial(String phone) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    private void confirmCancel(final String orderNumber) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.refuse_order_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendOrderComment(orderNumber, "cancel", "0");
                    }
                })
                .setNegativeButton(R.string.no_rus, null)
                .show();
    }

    /**
     * Offers a few extra amounts in hryvnias; the server adds the chosen one to the order's price.
     */
    private void raisePrice(final String orderNumber) {
        final int[] steps = {5, 10, 20, 50};
        String[] items = new String[steps.length];
        for (int i = 0; i < steps.length; i++) items[i] = "+" + steps[i] + " " + getString(R.string.grn_symbol);
        new AlertDialog.Builder(this).setTitle(R.string.up_order_price).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendOrderComment(orderNumber, "price_up", String.valueOf(steps[which] * 100));
            }
        }).show();
    }

    /**
     * The client's action on an order at comment.php: type cancel, confirm, noconfirm, going_out or
     * price_up (amount in kopecks).
     */
    private void sendOrderComment(String orderNumber, String type, String amount) {
        Map<String, String> dataToSend = new HashMap<>();
        dataToSend.put("key", AppPrefs.USERKEY);
        dataToSend.put("order_id", orderNumber);
        dataToSend.put("type", type);
        dataToSend.put("amount", amount);
        postOrderAction(AppPrefs.API_ORDER_COMMENT, dataToSend);
    }

    /**
     * Posts the client's action on an order (comment.php, bidding.php) on a worker thread. The status
     * poll shows the outcome; an error answer is shown through message 4.
     */
    public static void postOrderAction(final String url, final Map<String, String> dataToSend) {
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(post(url, dataToSend));
                if (!json.getString("result").equals("ok"))
                    MainActivityHandler.obtainMessage(4, json.getString("message")).sendToTarget();
            } catch (Exception e) {
                Logs.m(e.toString());
            }
        }).start();
    }
}
