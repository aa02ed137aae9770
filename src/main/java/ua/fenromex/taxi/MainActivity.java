package ua.fenromex.taxi;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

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
                        if (!AppPrefs.LOCATION_STATE && !AppPrefs.DONT_ASK_WIFI_ENABLE) {
                            showConfirmWiFiEnable();
                        }
                        break;
                    case 2: // order data changed
                        if (HomeFragment.HomeFragmentHandler != null) HomeFragment.HomeFragmentHandler.sendEmptyMessage(1);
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
                    case 17: // save a template: arg2 1 home, 2 work, 0 the template numbered as the order
                        saveTemplate((Order) msg.obj, msg.arg2);
                        break;
                    case 25: // rename the template with _id obj
                        renameTemplate((Long) msg.obj);
                        break;
                    case 26: // open the menu
                        drawerLayout.openDrawer(drawerList);
                        break;
                    case 34: // clear the order history
                        confirmDeleteHistory();
                        break;
                    case 39: // remove the template with _id obj
                        DbHelper.getInstance(MainActivity.this).getWritableDatabase().delete("T5_orders_favorites", "_id=?", new String[]{String.valueOf(msg.obj)});
                        reloadFavorites();
                        break;
                    case 45: // the track of a past trip is loading (getCompleteRoutAsyncTask)
                        waitTrackDlg = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.track_loading).show();
                        break;
                    case 46: // the track has come, or failed
                        if (waitTrackDlg != null) waitTrackDlg.dismiss();
                        break;
                    case 51: // bonus/card log, tab in obj
                        showFragment(HistoryBonusesFragment.newInstance(((Number) msg.obj).intValue()));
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
}
