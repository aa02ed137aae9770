package ua.fenromex.taxi;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Common.OrderControlService;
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
                        if (!AppPrefs.LOCATION_STATE && !AppPrefs.DONT_ASK_WIFI_ENABLE) {
                            showConfirmWiFiEnable();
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
                        break;
                    case 9: // rate the history row _id obj
                        startActivityForResult(new Intent(MainActivity.this, SetRatingActivity.class)
                                .putExtra("order_number", String.valueOf(msg.obj)), AppPrefs.SET_RATING);
                        break;
                    case 22: // dispatcher message or tariff change of the active order
                        new AlertDialog.Builder(MainActivity.this).setMessage(msg.obj.toString())
                                .setPositiveButton(R.string.close, null).show();
                        break;
                    case 26: // open the menu
                        drawerLayout.openDrawer(drawerList);
                        break;
                    case 33: // call the driver, choosing among several numbers
                        callDriver(AppPrefs.ACTIVE_ORDER.getDriverTelList().toArray(new String[0]));
                        break;
                    case 40: // payment of the finished order (or, from the pay block, of the running one)
                        startActivity(new Intent(MainActivity.this, PayOrderActivity.class)
                                .putExtra("order_number", AppPrefs.getLastActualOrder(MainActivity.this).getOrderNumber()));
                        break;
                    case 43: // cancel order obj, after a confirmation
                        confirmCancel(((Order) msg.obj).getOrderNumber());
                        break;
                    case 48: // the client is going out to the car
                        sendOrderComment(((Order) msg.obj).getOrderNumber(), "going_out", "0");
                        break;
                    case 51: // bonus/card log, tab in obj
                        showFragment(HistoryBonusesFragment.newInstance(((Number) msg.obj).intValue()));
                        break;
                    case 52: // raise the price of the active order while no driver is assigned
                        raisePrice(AppPrefs.ACTIVE_ORDER.getOrderNumber());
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPrefs.ACTIVE = true;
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
        new Thread(new Runnable() {
            public void run() {
                try {
                    String encodedStr = AppPrefs.getEncodedData(dataToSend);
                    Logs.m("[MA] " + url + " " + dataToSend);

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(encodedStr);
                    writer.flush();
                    String line;
                    StringBuilder response = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        response.append(line).append("\n");
                    }
                    Logs.m("[MA] response: " + response);

                    JSONObject json = new JSONObject(response.toString());
                    if (!json.getString("result").equals("ok"))
                        MainActivityHandler.sendMessage(MainActivityHandler.obtainMessage(4, 0, 0, json.getString("message")));
                } catch (Exception e) {
                    Logs.m(e.toString());
                }
            }
        }).start();
    }
}
