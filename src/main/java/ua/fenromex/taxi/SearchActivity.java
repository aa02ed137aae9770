package ua.fenromex.taxi;

import static ua.fenromex.taxi.Fragments.HomeFragment.SEARCH_FIRST_ADDRESS_REQUEST_CODE;
import static ua.fenromex.taxi.Fragments.HomeFragment.SEARCH_P1_ADDRESS_REQUEST_CODE;
import static ua.fenromex.taxi.Fragments.HomeFragment.SEARCH_SECOND_ADDRESS_REQUEST_CODE;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;
import ua.fenromex.taxi.Elements.MyButton;
import ua.fenromex.taxi.Elements.Order_Point;
import ua.fenromex.taxi.Elements.SearchResultAdapter;
import ua.fenromex.taxi.Fragments.HomeFragment;

/**
 * The activity is its own click listener for the clear and done icons. All mode-dependent
 * behaviour branches on the requestCode field, which setRequestCode can change while the screen
 * stays open.
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One adapter serves every kind of row. The place-id slot of each row holds one of the ACTION_
     * tags below, a Places id, or an empty string for a plain street suggestion, and the item
     * click listener branches on that slot.
     */
    protected SearchResultAdapter placeAdapter;
    Toolbar mActionBarToolbar;

    /**
     * Tags stored in the place-id slot of list rows. The click listener compares them with equals,
     * so any row whose id equals one of these strings is handled as that action.
     */
    public static final String ACTION_DELETE = "11001";
    public static final String ACTION_GO_MAP = "11002";
    public static final String ACTION_RETURN_ANSWER = "11003";
    public static final String ACTION_WITHOUT_ADDRESS = "11004";
    public static final String ACTION_HOME = "11005";
    public static final String ACTION_WORK = "11006";

    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 126;
    private PlacesClient placesClient;
    private EditText text = null;
    private EditText ed_search_porch = null;
    private TextView searchTvHint = null;
    private LinearLayout la_search_porch = null;
    private ListView ls = null;
    /**
     * A separator is appended after a street chosen from the suggestions. The street queries
     * search only the text before the first separator.
     */
    private String houseSeporator = AppPrefs.HOUSE_SEPARATOR;
    /**
     * Reset to false whenever the field is emptied or shortened to text without the separator.
     * While it is false, every text change runs a street lookup.
     */
    private boolean house = false;

    Map<String, String> houses = new HashMap<String, String>();
    private ImageView img_address_done;
    private LinearLayout la_searchbar;
    private androidx.cardview.widget.CardView cv_search;

    /**
     * Coordinates of the chosen address, which returnAsnwer passes to the order; 0,0 means none is
     * chosen. They are reset whenever the field is cleared, or edited back to text without the
     * separator.
     */
    private double POINT_LAT = 0, POINT_LON = 0;
    /**
     * -1 until onCreate reads the extra. The three HomeFragment codes select from mode (writes
     * from data), to mode (writes to data) and point mode (writes P1 data or ORDER_POINTS).
     */
    private int requestCode = -1;
    /**
     * Static, so it holds the value from whichever intent last created this activity. returnAsnwer
     * uses it only when none of the three mode branches ran.
     */
    public static boolean RETURNING_VALUE = false;

    /**
     * Recent finished orders listed as rows while the field is empty. In from mode onCreate does
     * not load them, so emptying the field there lists none until setRequestCode loads them.
     */
    List<Order> finished_orders = new ArrayList<Order>();


    /**
     * Reads isReturning and requestCode from the intent, styles the toolbar and status bar for the
     * mode, prefills the field from the current order and adds the default rows. The text watcher
     * is attached only at the end, so the prefill setText calls here start no street search and do
     * not clear the rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout);
        AppPrefs.TIME_LAST_LOCATION_CENTER = 0;
        MainActivity.MainActivityHandler.sendEmptyMessage(11);

        placesClient = Places.createClient(this);

        // Overwritten on every create, so a later launch without the extra sets it back to false.
        RETURNING_VALUE = getIntent().getBooleanExtra("isReturning", false);
        requestCode = getIntent().getIntExtra("requestCode", -1);

        Logs.m("Search activity got requestCode #" + requestCode);

        la_searchbar = (LinearLayout) findViewById(R.id.la_searchbar);
        cv_search = findViewById(R.id.cv_search);

        mActionBarToolbar = findViewById(R.id.search_bar);
        mActionBarToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        // Any other code, including -1, leaves the layout's default title and colours.
        if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE) {
            mActionBarToolbar.setTitle("г. " + AppPrefs.getCityName(this).toUpperCase());
            findViewById(R.id.tv_set_point_b).setVisibility(View.GONE);
            la_searchbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.from_address_color))));
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.from_address_color_dark));
        } else if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
            mActionBarToolbar.setTitle(getText(R.string.text_address_to).toString());
            findViewById(R.id.tv_set_point_b).setVisibility(View.VISIBLE);
            la_searchbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.toolbar_red_color))));
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.toolbar_red_color_dark));
        } else if (requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE) {
            mActionBarToolbar.setTitle(getText(R.string.text_address_to_p1).toString());
            findViewById(R.id.tv_set_point_b).setVisibility(View.GONE);
            la_searchbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.half_green))));
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.half_green));
        }

        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the arrow drops any pending save-as-template flag.
                AppPrefs.SAVE_AS_TEMPLETE = 0;
                // In to mode with no destination yet (location 0,0), the screen sends message 9 to
                // HomeFragment and closes instead of running the normal back handling.
                if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE && AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0, 0))) {
                    HomeFragment.HomeFragmentHandler.sendEmptyMessage(9);
                    SearchActivity.this.finish();
                } else {
                    onBackPressed();
                }
            }
        });

        POINT_LAT = 0;
        POINT_LON = 0;
        ls = (ListView) findViewById(R.id.search_results);
        text = (EditText) this.findViewById(R.id.search_field);
        ed_search_porch = (EditText) this.findViewById(R.id.ed_search_porch);
        searchTvHint = (TextView) findViewById(R.id.search_tv_hint);
        searchTvHint.setVisibility(View.VISIBLE);
        la_search_porch = (LinearLayout) findViewById(R.id.la_search_porch);
        // The porch field appears only in from mode, and only once the field has text or a from
        // address is prefilled.
        la_search_porch.setVisibility(View.GONE);
        findViewById(R.id.img_clear_search_string).setOnClickListener(this);

        img_address_done = (ImageView) findViewById(R.id.img_address_done);
        img_address_done.setOnClickListener(this);

        // From-mode prefill is skipped when the street is empty or is the not-found placeholder.
        // Street and building are joined with a comma: street Park Road and building 12 give Park
        // Road,12, and an empty building gives just the street. The porch field then gets the
        // stored entrance.
        if (!AppPrefs.NEW_ORDER.getFromStreet().equals("") && !AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) && requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE) {
            String tmp_txt = AppPrefs.NEW_ORDER.getFromStreet();
            if (!AppPrefs.NEW_ORDER.getFromBuilding().equals("")) {
                tmp_txt += "," + AppPrefs.NEW_ORDER.getFromBuilding();
            }
            text.setText(tmp_txt);
            if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE) {
                la_search_porch.setVisibility(View.VISIBLE);
                ed_search_porch.setText(AppPrefs.NEW_ORDER.getFromEntrance());
            }
        }

        // In to mode a pending save-as-template (flag not 0) starts from an empty field instead of
        // the current destination.
        if (!AppPrefs.NEW_ORDER.getToStreet().equals("") && !AppPrefs.NEW_ORDER.getToStreet().equals(getString(R.string.address_not_found)) && requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
            /*Если делаем выбор адреса Куда*/
            String tmp_txt = AppPrefs.NEW_ORDER.getToStreet();
            if (!AppPrefs.NEW_ORDER.getToBuilding().equals(""))
                tmp_txt += "," + AppPrefs.NEW_ORDER.getToBuilding();

            Logs.m("[STMPL] SAVE_AS_TEMPLETE: " + AppPrefs.SAVE_AS_TEMPLETE);

            if (AppPrefs.SAVE_AS_TEMPLETE == 0)
                text.setText(tmp_txt);
            else
                text.setText("");
        }

        // -1 means a new point is being added. A non-negative index prefills the field with that
        // point's street and building, so the index must lie inside ORDER_POINTS.
        int point = AppPrefs.NEW_ORDER.getEditOrderPoint();
        if (point > -1 && requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE) {
            String tmp_txt = AppPrefs.NEW_ORDER.ORDER_POINTS.get(point).getP_STREET();
            if (!AppPrefs.NEW_ORDER.ORDER_POINTS.get(point).getP_BUILDING().equals(""))
                tmp_txt += "," + AppPrefs.NEW_ORDER.ORDER_POINTS.get(point).getP_BUILDING();
            text.setText(tmp_txt);
        }

        // The adapter is created only after the prefill. The listeners below, attached after this,
        // all rely on it.
        placeAdapter = new SearchResultAdapter(this);
        ls.setAdapter(placeAdapter);

        // From mode adds no rows here beyond what getCurrientPlace adds. The other modes load the
        // recent orders; to and point modes list the home, work and map rows before them.
        if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE)
            getCurrientPlace();
        else {
            finished_orders = AppPrefs.getLastFinishedOrders(getApplicationContext());

            if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
                try {
                    // Reading the templates is wrapped so that a failure is only logged and the
                    // map row and recent orders are still added. A template is listed only when
                    // its address is neither empty nor the not-found placeholder.
                    if (!AppPrefs.getHomeTempleteAddress(this).equals("") && !AppPrefs.getHomeTempleteAddress(this).equals(getString(R.string.address_not_found))) {
                        placeAdapter.addItem("Дом", AppPrefs.getHomeTempleteAddress(this), ACTION_HOME, AppPrefs.getHomeTempleteLocation(this));
                    }
                    if (!AppPrefs.getWorkTempleteAddress(this).equals("") && !AppPrefs.getWorkTempleteAddress(this).equals(getString(R.string.address_not_found)))
                        placeAdapter.addItem(getString(R.string.address_work), AppPrefs.getWorkTempleteAddress(this), ACTION_WORK, AppPrefs.getWorkTempleteLocation(this));
                } catch (Exception e) {
                    Logs.m(e.toString());
                }

                placeAdapter.addItem(getString(R.string.address_on_map), "", ACTION_GO_MAP, new LatLng(0, 0));
            }

            if (requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE) {
                try {
                    if (!AppPrefs.getHomeTempleteAddress(this).equals("") && !AppPrefs.getHomeTempleteAddress(this).equals(getString(R.string.address_not_found))) {
                        placeAdapter.addItem("Дом", AppPrefs.getHomeTempleteAddress(this), ACTION_HOME, AppPrefs.getHomeTempleteLocation(this));
                    }
                    if (!AppPrefs.getWorkTempleteAddress(this).equals("") && !AppPrefs.getWorkTempleteAddress(this).equals(getString(R.string.address_not_found)))
                        placeAdapter.addItem(getString(R.string.address_work), AppPrefs.getWorkTempleteAddress(this), ACTION_WORK, AppPrefs.getWorkTempleteLocation(this));
                } catch (Exception e) {
                    Logs.m(e.toString());
                }

                placeAdapter.addItem(getString(R.string.address_on_map), "", ACTION_GO_MAP, new LatLng(0, 0));
            }

            // Each recent order becomes a row with its address line as title, its formatted car
            // time as subtitle and its from-location, which a tap later copies into
            // POINT_LAT/POINT_LON.
            for (int i = 0; i < finished_orders.size(); i++)
                placeAdapter.addItem(finished_orders.get(i).setAddressLine(getApplicationContext()), AppPrefs.getDate(finished_orders.get(i).getCarTime()), ACTION_RETURN_ANSWER, finished_orders.get(i).getFromLocation());
        }

        // Checks the row's place-id slot in this order: home, work, map, recent order, the two
        // clearing tags, any other non-empty id as a Places row, and last an empty id as a plain
        // street row.
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                String primaryText = placeAdapter.getPrimaryText(i);
                String secondaryText = placeAdapter.getSecondaryText(i);
                String placeId = placeAdapter.getPlaceId(i);
                LatLng restoredLatLng = placeAdapter.getLatLnds(i);

                if (placeId.equals(ACTION_HOME)) {
                    // setText runs the text watcher synchronously. The watcher zeroes
                    // POINT_LAT/POINT_LON when the new text lacks the separator and is shorter
                    // than the old text, so the coordinates are set after setText, just before
                    // returnAsnwer reads them. Commas are stripped from the template address
                    // first.
                    text.setText(AppPrefs.getHomeTempleteAddress(SearchActivity.this).replaceAll(",", ""));
                    POINT_LAT = AppPrefs.getHomeTempleteLocation(SearchActivity.this).latitude;
                    POINT_LON = AppPrefs.getHomeTempleteLocation(SearchActivity.this).longitude;
                    returnAsnwer();
                    return;
                }

                if (placeId.equals(ACTION_WORK)) {
                    text.setText(AppPrefs.getWorkTempleteAddress(SearchActivity.this).replaceAll(",", ""));
                    POINT_LAT = AppPrefs.getWorkTempleteLocation(SearchActivity.this).latitude;
                    POINT_LON = AppPrefs.getWorkTempleteLocation(SearchActivity.this).longitude;
                    returnAsnwer();
                    return;
                }

                // What the map row does depends on the mode; addressOnMap always closes the
                // screen.
                if (placeId.equals(ACTION_GO_MAP)) {
                    addressOnMap();
                    return;
                }
                // A recent-order row returns the order's address line with its stored
                // from-location.
                if (placeId.equals(ACTION_RETURN_ANSWER)) {
                    text.setText(primaryText);
                    POINT_LAT = restoredLatLng.latitude;
                    POINT_LON = restoredLatLng.longitude;
                    returnAsnwer();
                    return;
                }
                // CREATE_ROUTE is set before anything is cleared. To mode drops the destination,
                // the P1 point and the route; point mode drops only the P1 point; from mode clears
                // nothing and just closes the screen.
                if (placeId.equals(ACTION_DELETE) || placeId.equals(ACTION_WITHOUT_ADDRESS)) {

                    AppPrefs.NEW_ORDER.CREATE_ROUTE = true;

                    if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
                        AppPrefs.NEW_ORDER.clearAddressToLocation();
                        AppPrefs.NEW_ORDER.clearAddressToP1Location();
                        AppPrefs.NEW_ORDER.ROUTE.clear();
                    }
                    if (requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE) {
                        AppPrefs.NEW_ORDER.clearAddressToP1Location();
                    }
                    SearchActivity.this.finish();
                    return;
                }


                // A non-empty id that matches no tag marks a Places row. Its subtitle is split on
                // commas and every piece except the last four is joined with no separator: A, B,
                // C, D, E, F gives six pieces, so pieces 0 and 1 make A B, each piece keeping its
                // leading space. With four pieces or fewer the brackets stay empty, as in Cafe ().
                // All commas are then removed from the field text.
                if (!placeId.equals("")) {
                    // Выбор адреса из спсика подсказок (не из БД)
                    String street_space_city = "";

                    String place_to_array[] = secondaryText.split(",");
                    if (place_to_array.length > 4) {
                        for (int cnt = 0; cnt < place_to_array.length - 4; cnt++)
                            street_space_city += place_to_array[cnt];
                    }

                    text.setText((primaryText + " (" + street_space_city + ")").replaceAll(",", ""));
                    POINT_LAT = restoredLatLng.latitude;
                    POINT_LON = restoredLatLng.longitude;
                    returnAsnwer();
                    return;
                }

                // A plain street row, with an empty id, completes the field instead of returning
                // an answer. The field gets the street followed by the separator, and the cursor
                // moves to the end so a house number can be typed.
                if (text != null) {

                    String textValue = text.getText().toString();

                    // The row is skipped only when the field already holds exactly this street and
                    // the street contains the separator. In every other case, such as tapping Park
                    // Road while Par is typed, the field becomes Park Road followed by the
                    // separator.
                    if (!primaryText.equals(textValue) || primaryText.equals(textValue) && !primaryText.contains(houseSeporator)) {
                        text.setText(primaryText + houseSeporator);
                        text.setSelection(text.length());

                        // The setText above ran the watcher, which refilled the list with matching
                        // streets. Clearing the list afterwards leaves the chosen street as the
                        // only row.
                        emptyList();
                        addToBottom(primaryText, secondaryText, placeId, restoredLatLng);
                    }
                }
            }
        });

        // Runs on every edit of the search field, including each setText this class makes after
        // the watcher is attached. Only onTextChanged acts; the other two callbacks only log.
        final TextWatcher tW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Logs.m("[TChanged] CharSequence: " + charSequence + " start: " + i + " after: " + i3 + " count: " + i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                Logs.m("[TChanged] CharSequence: " + charSequence + " start: " + start + " before: " + before + " count: " + count);

                // Removing more characters than are inserted, leaving text without the separator,
                // forgets the chosen coordinates. Erasing the separator after Park Road is such a
                // case.
                if (!charSequence.toString().contains(houseSeporator)) {
                    if (before > count) {
                        house = false;
                        POINT_LON = 0;
                        POINT_LAT = 0;
                    }
                }

                searchTvHint.setVisibility(View.GONE);

                // An empty field shows the hint, hides and clears the porch field, hides the done
                // icon, resets the coordinates and rebuilds the default rows. The rebuild adds the
                // home, work and map rows only in to mode, then the recent orders.
                if (text.getText().length() == 0) {
                    searchTvHint.setVisibility(View.VISIBLE);
                    la_search_porch.setVisibility(View.GONE);
                    ed_search_porch.setText("");
                    img_address_done.setVisibility(View.GONE);
                    house = false;
                    POINT_LON = 0;
                    POINT_LAT = 0;

                    placeAdapter.deleteAllItem();
                    if (placeAdapter != null) {
                        if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
                            try {
                                if (!AppPrefs.getHomeTempleteAddress(SearchActivity.this).equals("") && !AppPrefs.getHomeTempleteAddress(SearchActivity.this).equals(getString(R.string.address_not_found))) {
                                    placeAdapter.addItem("Дом", AppPrefs.getHomeTempleteAddress(SearchActivity.this), ACTION_HOME, AppPrefs.getHomeTempleteLocation(SearchActivity.this));
                                }
                                if (!AppPrefs.getWorkTempleteAddress(SearchActivity.this).equals("") && !AppPrefs.getWorkTempleteAddress(SearchActivity.this).equals(getString(R.string.address_not_found)))
                                    placeAdapter.addItem(getString(R.string.address_work), AppPrefs.getWorkTempleteAddress(SearchActivity.this), ACTION_WORK, AppPrefs.getWorkTempleteLocation(SearchActivity.this));
                            } catch (Exception e) {
                                Logs.m(e.toString());
                            }

                            placeAdapter.addItem(getString(R.string.address_on_map), "", ACTION_GO_MAP, new LatLng(0, 0));
                        }
                        for (int i = 0; i < finished_orders.size(); i++)
                            placeAdapter.addItem(finished_orders.get(i).setAddressLine(getApplicationContext()), AppPrefs.getDate(finished_orders.get(i).getCarTime()), ACTION_RETURN_ANSWER, finished_orders.get(i).getFromLocation());
                    }
                } else {
                    // A non-empty field clears the old rows before the lookup below adds matches.
                    // It also shows the done icon, and in from mode the porch field.
                    placeAdapter.deleteAllItem();
                    img_address_done.setVisibility(View.VISIBLE);
                    if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE)
                        la_search_porch.setVisibility(View.VISIBLE);
                }

                // Created on the main thread, where onTextChanged runs, so messages from the
                // download thread are handled there and the adapter is only changed on that
                // thread. what 1 adds a street row; what 2 is only logged. A new handler is made
                // for every change, so streets from an earlier download still arrive after the
                // list has been rebuilt.
                Handler streetHandler = new Handler() {
                    public void handleMessage(android.os.Message msg) {
                        super.handleMessage(msg);
                        Logs.m("streetHandler " + msg.what);
                        if (msg.what == 1) {
                            String street = (String) msg.obj;
                            placeAdapter.addItem(street, "", "", new LatLng(0, 0));
                        }
                    }
                };

                if (!house) {

                    try {
                        // Emptying the field in from mode calls getCurrientPlace again.
                        if (text.getText().length() == 0 && requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE)
                            getCurrientPlace();

                        //----Подсказки ----
                        List<String> street_list = new ArrayList<String>();
                        // street_list is the main street directory. While it has any rows, the
                        // per-letter cache in street_temp_list is not read.
                        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
                        Cursor c = db.query("street_list", null, null, null, null, null, null);

                        if (c.getCount() > 0) {
                            Logs.m("::::: Работает главный справочник улиц");
                            // Three or more characters match anywhere in the street name; one or
                            // two characters match only at its start. Both use the text before the
                            // first separator: Pa searches Pa% and Par searches %Par%. Empty text
                            // closes the cursor, so the check below finds no rows.
                            if (text.getText().toString().length() > 2) {
                                c = db.query("street_list", new String[]{"street", "_id"}, "street LIKE ?", new String[]{"%" + text.getText().toString().split(houseSeporator)[0] + "%"}, null, null, null);
                            } else if (!text.getText().toString().equals("")) {
                                c = db.query("street_list", new String[]{"street", "_id"}, "street LIKE ?", new String[]{text.getText().toString().split(houseSeporator)[0] + "%"}, null, null, null);
                            } else {
                                c.close();
                            }
                        } else {
                            // With no main directory, the per-letter cache filled by the server
                            // download is used.
                            c = db.query("street_temp_list", null, null, null, null, null, null);

                            // A download starts on the first typed character, or at any length
                            // when the cache is empty. Typing P fetches the list for P, and Pa
                            // then searches the cache that download filled.
                            if ((text.getText().toString().length() == 1 || c.getCount() == 0) && text.getText().toString().length() > 0) {

                                // Blocking network I/O runs on its own thread. Results reach the
                                // list only through streetHandler, and the cache is rewritten once
                                // every street is parsed.
                                new Thread(new Runnable() {
                                    public void run() {
                                        String answer = "";
                                        try {
                                            // Only the first character is sent as the street
                                            // filter. It goes with the user key and
                                            // AppPrefs.CITY_NAME, form-encoded by
                                            // AppPrefs.getEncodedData into the POST body.
                                            String letter = text.getText().toString().substring(0, 1);
                                            Map<String, String> dataToSend = new HashMap<String, String>();
                                            dataToSend.put("key", AppPrefs.getUserKey(SearchActivity.this));
                                            dataToSend.put("city", AppPrefs.CITY_NAME);
                                            dataToSend.put("street", letter);

                                            String encodedData = AppPrefs.getEncodedData(dataToSend);

                                            URL url = new URL(AppPrefs.API_STREET);
                                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                                            // A connect or read timeout throws. The outer catch
                                            // only logs it, and both the list and the cache stay
                                            // as they were.
                                            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                                            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                                            conn.setRequestMethod("POST");
                                            conn.setDoOutput(true);

                                            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                            wr.write(encodedData);
                                            wr.flush();

                                            StringBuilder sb = new StringBuilder();
                                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                                            String line = null;
                                            // Read Server Response
                                            while ((line = reader.readLine()) != null) {
                                                // Append server response in string
                                                sb.append(line).append("\n");
                                            }
                                            answer = sb.toString();
                                            Logs.m("response: " + answer);

                                            // Backslashes in the server answer are swapped for
                                            // carets before parsing so the JSON parser does not
                                            // read them as escape sequences; they are turned back
                                            // into backslashes below. For example a street sent
                                            // as A\B is parsed as A^B and added as A\B. A caret
                                            // that was already in the data also comes back as a
                                            // backslash.
                                            String modified_answer = answer.replaceAll("\\\\", "^");
                                            JSONObject jsonObject = new JSONObject(modified_answer);

                                            String full_list = "";
                                            try {
                                                // The value under current_list is itself JSON array
                                                // text and is parsed in a second step. If the key is
                                                // missing, full_list stays empty and new JSONArray
                                                // on it throws, so the cache is not replaced.
                                                full_list = jsonObject.getString("current_list");
                                                Logs.m("(S) full_list:" + full_list);
                                            } catch (JSONException e) {
                                                Logs.m("(S) " + e.toString());
                                            }
                                            JSONArray js_current_list = new JSONArray(full_list);
                                            for (int i = 0; i < js_current_list.length(); i++) {
                                                String street = js_current_list.getString(i).replaceAll("\\^", "\\\\");
                                                street_list.add(street);
                                                // Each street is added to the cache list and also
                                                // posted as its own message, so rows appear on the
                                                // main thread one at a time while parsing goes on.
                                                streetHandler.sendMessage(streetHandler.obtainMessage(1, 0, 0, street));
                                            }
                                            // Replaces the whole cache with this letter's streets.
                                            // This runs on the worker thread, so the database
                                            // writes stay off the main thread.
                                            saveStreetTempList(street_list);

                                        } catch (Exception e) {
                                            Logs.m(e.toString());
                                        }
                                    }
                                }).start();
                                // The server's answer lists this letter's streets; the cached
                                // ones belong to the letter before.
                                c.close();
                            } else {
                                if (text.getText().toString().length() > 2) {
                                    c = db.query("street_temp_list", new String[]{"street", "_id"}, "street LIKE ?", new String[]{"%" + text.getText().toString().split(houseSeporator)[0] + "%"}, null, null, null);
                                } else if (!text.getText().toString().equals("")) {
                                    c = db.query("street_temp_list", new String[]{"street", "_id"}, "street LIKE ?", new String[]{text.getText().toString().split(houseSeporator)[0] + "%"}, null, null, null);
                                } else {
                                    // An empty field wipes the cache, so the next typed letter
                                    // downloads a fresh list.
                                    saveStreetTempList(new ArrayList<String>());
                                    c.close();
                                }
                            }

                        }

                        // A closed cursor (empty text, or a download just started) or one with no
                        // rows sends message 2, which the handler only logs.
                        if (c.isClosed() || c.getCount() == 0) {
                            streetHandler.sendMessage(streetHandler.obtainMessage(2, 0, 0, street_list));
                        } else {
                            // Streets that start with the typed text before the separator are
                            // listed first, then the rest. startsWith is case-sensitive but SQLite
                            // LIKE ignores ASCII case, so typing park matches Park Road in the
                            // query yet puts it in the second group.
                            if (c.moveToFirst()) {
                                List<String> a_list = new ArrayList<String>();
                                List<String> b_list = new ArrayList<String>();
                                do {
                                    String s_street = c.getString(c.getColumnIndex("street"));
                                    if (s_street.startsWith(text.getText().toString().split(houseSeporator)[0])) {
                                        a_list.add(s_street);
                                        Logs.m("a_list.add: " + s_street);
                                    } else {
                                        b_list.add(s_street);
                                        Logs.m("b_list.add: " + s_street);
                                    }
                                } while (c.moveToNext());
                                for (int i = 0; i < a_list.size(); i++) {
                                    street_list.add(a_list.get(i));
                                    placeAdapter.addItem(a_list.get(i), "", "", new LatLng(0, 0));
                                    Logs.m("street_list.add(a_list): " + a_list.get(i) + "size: " + a_list.size());
                                }
                                for (int i = 0; i < b_list.size(); i++) {
                                    street_list.add(b_list.get(i));
                                    placeAdapter.addItem(b_list.get(i), "", "", new LatLng(0, 0));
                                    Logs.m("street_list.add(b_list): " + b_list.get(i) + "size: " + b_list.size());
                                }
                            }
                        }


                        c.close();

                    } catch (Exception e) {
                        // A database or parsing error is only logged; the list keeps whatever rows
                        // were added before it.
                        Logs.m(e.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logs.m("[TChanged] Editable: " + editable);
            }
        };

        text.addTextChangedListener(tW);

        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView textView,
                    int actionId,
                    KeyEvent keyEvent) {

                // Any of these keyboard actions submits the field text as typed through
                // returnAsnwer and consumes the event. Other action ids, such as IME_NULL from a
                // plain Enter key, return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    returnAsnwer();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Inflates the main_activity menu and hides its address_on_map item in from and to modes, so
     * the item shows only in point mode or with an unrecognised code. setRequestCode does not
     * rebuild the menu, so after a switch from from mode to to mode the item stays hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity, menu);

        if (requestCode != -1 && requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE)
            menu.findItem(R.id.address_on_map).setVisible(false);
        if (requestCode != -1 && requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE)
            menu.findItem(R.id.address_on_map).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In to mode the map item clears any destination and then sends message 6 with a null object,
     * so both branches send the same message before closing. In every other mode it returns a
     * find-my-location result through returnMyLoc.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.address_on_map) {

            if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
                if (AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0, 0))) {
                    HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(6, null));
                    SearchActivity.this.finish();
                } else {
                    AppPrefs.NEW_ORDER.clearAddressToLocation();
                    HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(6, null));
                    SearchActivity.this.finish();
                }
            } else
                returnMyLoc();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the contents of street_temp_list with street_list. The delete runs alone through
     * the shared DbHelper instance; the inserts run in one transaction on a second, newly made
     * DbHelper. If any insertOrThrow fails, the transaction ends without success and none of the
     * new rows stay, but the delete is not undone, so the cache is left empty. An empty list just
     * empties the table.
     */
    public void saveStreetTempList(List<String> street_list) {
        Logs.m("(S) saveTempStreetList");

        android.database.sqlite.SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        db.delete("street_temp_list", null, null);
        Logs.m("(S) Удаление временного списка улиц.");

        if ((street_list.size() == 0)) {
            return;
        }

        SQLiteDatabase mDb = new DbHelper(this).getWritableDatabase();
        mDb.beginTransaction();
        try {
            // One ContentValues is reused for every row; each put replaces its street value before
            // the next insert.
            ContentValues cv = new ContentValues();

            for (int i = 0; i < street_list.size(); i++) {
                cv.put("street", street_list.get(i));

                long id = mDb.insertOrThrow("street_temp_list", null, cv);
                Logs.m("(S) id = " + id + " " + street_list.get(i));
            }
            mDb.setTransactionSuccessful();
            Logs.m("(S) STREET TEMP LIST LOAD COMPLETE");

        } catch (Exception e) {
            Logs.m(e.toString());
        } finally {
            if (mDb != null) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Empties the field and resets house and the coordinates. setText runs the watcher, which
     * rebuilds the mode's default rows, and emptyList then removes them, leaving an empty list for
     * the caller to fill. If the field is already empty, the method returns at once and the list
     * keeps its rows.
     */
    public void clearInput(View v) {
        if (text.getText().toString().equals("")) {
            return;
        }

        text.setText("");

        house = false;
        POINT_LON = 0;
        POINT_LAT = 0;

        searchTvHint.setVisibility(View.VISIBLE);

        emptyList();
        text.requestFocus();
        text.setSelection(text.getText().length());

    }

    /**
     * Called after a setText whose watcher run has refilled the list.
     */
    public void emptyList() {
        placeAdapter.deleteAllItem();
    }

    /**
     * Null-safe append. The adapter is null only until onCreate creates it.
     */
    public void addToBottom(String title, String subTitle, String placeId, LatLng latLng) {

        if (placeAdapter != null) {
            placeAdapter.addItem(title, subTitle, placeId, latLng);
        }
    }

    /**
     * Turns the field text into an address for the current mode and does nothing if the field is
     * empty. The answer is the field text with backslashes changed to slashes, plus ,porch when
     * the porch field has text. _address is the same text with commas removed and without the
     * porch: Park Road,12 with porch 3 gives Park Road,12,3 and Park Road12. If the adapter's
     * getPrimaryText check on _address is false, the answer goes to locationFromServer and the
     * screen stays open.
     */
    public void returnAsnwer() {
        String currentAddress = getString(R.string.address_not_found),
                currentLocality = getString(R.string.address_not_found);

        if (!text.getText().toString().equals("")) {

            String answer_address = "", _address = "";
            String answer_house = "";

            answer_address = text.getText().toString().replaceAll("\\\\", "/");
            _address = answer_address.replace(",", "");

            if (!ed_search_porch.getText().toString().equals(""))
                answer_address += "," + ed_search_porch.getText().toString();

            Logs.m("[Asnwer] answer_address: " + answer_address + "\ngetPlaceId: " + placeAdapter.getPlaceId(answer_address));

            // The to, from and point branches run only while HomeFragmentHandler exists. Without
            // it, the call falls through to the RETURNING_VALUE branch.
            if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE && HomeFragment.HomeFragmentHandler != null) {
                // Nothing is written when the text equals the stored destination street or no
                // from-location is set (0,0). The screen closes in either case.
                if ((text.getText().toString().equals("") || !text.getText().toString().equals(AppPrefs.NEW_ORDER.getToStreet())) && !AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    Logs.m("[Asnwer] _address: " + _address);

                    if (!placeAdapter.getPrimaryText(_address)) {
                        locationFromServer(answer_address, answer_house, "to", "");
                        return;
                    }

                    AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                    // The place id is looked up with the full answer text, porch included.
                    AppPrefs.NEW_ORDER.setToAddressData(answer_address, new LatLng(POINT_LAT, POINT_LON), placeAdapter.getPlaceId(answer_address));

                    HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(8, false));

                    Logs.m("[Asnwer] SEARCH_SECOND_ADDRESS_REQUEST_CODE " + AppPrefs.NEW_ORDER.getFromStreet() + "; coords:[" + AppPrefs.NEW_ORDER.getFromLocation() + "]");
                }
                SearchActivity.this.finish();
            } else if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE && HomeFragment.HomeFragmentHandler != null) {

                Logs.m("[Asnwer] text: " + text.getText() + " getFromStreet: " + AppPrefs.NEW_ORDER.getFromStreet());

                // An unchanged from street just closes the screen.
                if (!text.getText().toString().equals("") && text.getText().toString().equals(AppPrefs.NEW_ORDER.getFromStreet()))
                    SearchActivity.this.finish();
                else {
                    if (!placeAdapter.getPrimaryText(_address)) {
                        locationFromServer(answer_address, answer_house, "from", "");
                        return;
                    }

                    AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                    AppPrefs.NEW_ORDER.setFromAddressData(answer_address, new LatLng(POINT_LAT, POINT_LON), placeAdapter.getPlaceId(answer_address));
                    HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(8, false));

                    Logs.m("[Asnwer] SEARCH_FIRST_ADDRESS_REQUEST_CODE " + AppPrefs.NEW_ORDER.getFromStreet() + "; coords:[" + AppPrefs.NEW_ORDER.getFromLocation() + "]");

                    // After the from address is stored, the screen closes if that address is empty
                    // or not found, or if a destination is already set. Otherwise it stays open
                    // and setRequestCode switches it to to mode so the destination can be chosen
                    // next.
                    if (AppPrefs.NEW_ORDER.getFromStreet().equals("") || AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) || (!AppPrefs.NEW_ORDER.getToStreet().equals("") && !AppPrefs.NEW_ORDER.getToStreet().equals(getString(R.string.address_not_found))))
                        SearchActivity.this.finish();
                    else
                        setRequestCode(SEARCH_SECOND_ADDRESS_REQUEST_CODE);
                }
            } else if (requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE && HomeFragment.HomeFragmentHandler != null) {
                // Compared with the stored P1 street. Unchanged text, or no from-location, closes
                // the screen without writing.
                if ((text.getText().toString().equals("") || !text.getText().toString().equals(AppPrefs.NEW_ORDER.getToP1Street())) && !AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(0, 0))) {
                    Logs.m("[Asnwer] _address: " + _address);

                    if (!placeAdapter.getPrimaryText(_address)) {
                        locationFromServer(answer_address, answer_house, "point", "");
                        return;
                    }

                    AppPrefs.NEW_ORDER.CREATE_ROUTE = true;

                    // When adding a new point (-1), the current destination is pushed onto
                    // ORDER_POINTS and the typed address becomes the new destination. With
                    // destination B and new address C, B becomes the newest point and C the
                    // destination. When editing a point, the address is stored with
                    // setToP1AddressData and an empty place id.
                    if (AppPrefs.NEW_ORDER.getEditOrderPoint() == -1) {
                        AppPrefs.NEW_ORDER.ORDER_POINTS.add(new Order_Point(AppPrefs.NEW_ORDER.getToStreet(), AppPrefs.NEW_ORDER.getToBuilding(), AppPrefs.NEW_ORDER.getToLocation(), false));
                        AppPrefs.NEW_ORDER.setToAddressData(answer_address, new LatLng(POINT_LAT, POINT_LON), placeAdapter.getPlaceId(answer_address));
                        HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(8, false)); //обновить данные в второй точке
                    } else {
                        AppPrefs.NEW_ORDER.setToP1AddressData(answer_address, new LatLng(POINT_LAT, POINT_LON), "");
                    }
                }
                SearchActivity.this.finish();
            } else if (RETURNING_VALUE) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("address", answer_address);
                returnIntent.putExtra("lat", POINT_LAT);
                returnIntent.putExtra("lon", POINT_LON);
                setResult(Activity.RESULT_OK, returnIntent);
                AppPrefs.NEW_ORDER.setFromAddressData(answer_address, new LatLng(POINT_LAT, POINT_LON), placeAdapter.getPlaceId(answer_address));
                Logs.m("[Asnwer] I'm returning address: " + answer_address + "; coords:[" + POINT_LAT + "," + POINT_LON + "]");
                SearchActivity.this.finish();
            }

        }
    }

    /**
     * Switches the open screen to a new mode without recreating it. Both callers in this class
     * pass SEARCH_SECOND_ADDRESS_REQUEST_CODE, and the styling applied is always that of to mode.
     * Recent orders are reloaded and the code is stored before the field is cleared, so the
     * watcher run by setText already sees the new mode and the loaded orders.
     */
    public void setRequestCode(int requestCode) {
        finished_orders = AppPrefs.getLastFinishedOrders(getApplicationContext());

        this.requestCode = requestCode;

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mActionBarToolbar.setTitle(getText(R.string.text_address_to).toString());
        findViewById(R.id.tv_set_point_b).setVisibility(View.VISIBLE);
        la_searchbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getString(R.color.toolbar_red_color))));
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.toolbar_red_color_dark));
        la_search_porch.setVisibility(View.GONE);

        POINT_LAT = 0;
        POINT_LON = 0;
        text.setText("");

        if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
            try {
                if (!AppPrefs.getHomeTempleteAddress(this).equals("") && !AppPrefs.getHomeTempleteAddress(this).equals(getString(R.string.address_not_found))) {
                    placeAdapter.addItem("Дом", AppPrefs.getHomeTempleteAddress(this), ACTION_HOME, AppPrefs.getHomeTempleteLocation(this));
                }
                if (!AppPrefs.getWorkTempleteAddress(this).equals("") && !AppPrefs.getWorkTempleteAddress(this).equals(getString(R.string.address_not_found)))
                    placeAdapter.addItem(getString(R.string.address_work), AppPrefs.getWorkTempleteAddress(this), ACTION_WORK, AppPrefs.getWorkTempleteLocation(this));
            } catch (Exception e) {
                Logs.m(e.toString());
            }

            placeAdapter.addItem(getString(R.string.address_on_map), "", ACTION_GO_MAP, new LatLng(0, 0));
        }

        for (int i = 0; i < finished_orders.size(); i++)
            placeAdapter.addItem(finished_orders.get(i).setAddressLine(getApplicationContext()), AppPrefs.getDate(finished_orders.get(i).getCarTime()), ACTION_RETURN_ANSWER, finished_orders.get(i).getFromLocation());


    }

    /**
     * Returns RESULT_OK with find_my_loc set to true and closes the screen. No address or
     * coordinates are included.
     */
    public void returnMyLoc() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("find_my_loc", true);
        setResult(Activity.RESULT_OK, returnIntent);
        SearchActivity.this.finish();
    }

    /**
     * The clear icon calls clearInput, which leaves an empty list, and then adds rows here: the
     * map row first in to mode, then the home and work templates in every mode, then the recent
     * orders. In from mode getCurrientPlace is called as well. The done icon submits the field in
     * the same way as the keyboard action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_clear_search_string:
                clearInput(view);
                if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE)
                    getCurrientPlace();

                if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE)
                    placeAdapter.addItem(getString(R.string.address_on_map), "", ACTION_GO_MAP, new LatLng(0, 0));
                try {
                    if (!AppPrefs.getHomeTempleteAddress(this).equals("") && !AppPrefs.getHomeTempleteAddress(this).equals(getString(R.string.address_not_found))) {
                        placeAdapter.addItem("Дом", AppPrefs.getHomeTempleteAddress(this), ACTION_HOME, AppPrefs.getHomeTempleteLocation(this));
                    }
                    if (!AppPrefs.getWorkTempleteAddress(this).equals("") && !AppPrefs.getWorkTempleteAddress(this).equals(getString(R.string.address_not_found)))
                        placeAdapter.addItem(getString(R.string.address_work), AppPrefs.getWorkTempleteAddress(this), ACTION_WORK, AppPrefs.getWorkTempleteLocation(this));
                } catch (Exception e) {
                    Logs.m(e.toString());
                }

                for (int i = 0; i < finished_orders.size(); i++)
                    placeAdapter.addItem(finished_orders.get(i).setAddressLine(getApplicationContext()), AppPrefs.getDate(finished_orders.get(i).getCarTime()), ACTION_RETURN_ANSWER, finished_orders.get(i).getFromLocation());

                break;

            case R.id.img_address_done:
                returnAsnwer();
                break;

        }
    }

    /**
     * Every pause, such as another app coming to the front or the screen turning off, runs the
     * back handling.
     */
    @Override
    public void onPause() {
        super.onPause();
        onBackPressed();
    }

    /**
     * Only writes log lines and adds no rows, so from mode starts with an empty list.
     */
    private void getCurrientPlace() {
        Logs.m("[PLACE] ---- ");
        Logs.m("[PLACE] временно отключили этот метод");
    }

    /**
     * On success, stores the response and the given location in AppPrefs.PlaceResponse and
     * PlaceResponseLocation and adds one row per likely place, with the place id in the id slot,
     * so a tap on it takes the Places branch of the click listener. On failure, only an
     * ApiException is logged, with its status code; other exceptions are ignored.
     */
    private void onCurrentPlaceComplete(LatLng location, Task<FindCurrentPlaceResponse> task) {

        if (task.isSuccessful()) {
            Logs.m("[PLACE] task.isSuccessful +++");
            FindCurrentPlaceResponse response = task.getResult();
            AppPrefs.PlaceResponse = response;
            AppPrefs.PlaceResponseLocation = location;

            for (PlaceLikelihood placeLikelihood : AppPrefs.PlaceResponse.getPlaceLikelihoods()) {

                Logs.m("[PLACE] NewPlace:  " + placeLikelihood.getPlace().getName()
                        + " Address: " + placeLikelihood.getPlace().getAddress() + " "
                        + placeLikelihood.getPlace().getLatLng());

                placeAdapter.addItem(placeLikelihood.getPlace().getName(), placeLikelihood.getPlace().getAddress(), placeLikelihood.getPlace().getId(), placeLikelihood.getPlace().getLatLng());
            }


        } else {
            Exception exception = task.getException();
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                Logs.m("Place not found: " + apiException.getStatusCode());
            }
        }
    }

    /**
     * Returns whether the permission is granted right now. If it is not, a request with code 0
     * starts and false is returned at once, without waiting for the user's answer.
     */
    private boolean checkPermission(String permission) {
        boolean granted = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        if (!granted) ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        return granted;
    }

    /**
     * Asks the Places client for likely places around the device, requesting only the NAME field.
     * The listeners only log success or the failure; no rows are added and nothing is stored.
     */
    private void findCurrentPlaceWithPermissions() {

        // Use fields to define the data types to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME);

        // Use the builder to create a FindCurrentPlaceRequest.
        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);


        // Get the likely places - that is, the businesses and other points of interest that
        // are the best match for the device's current location.
        Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);
        placeResponse.addOnSuccessListener((response) -> {Logs.m("[Place] YES!");});

        placeResponse.addOnFailureListener((exception) -> {
            exception.printStackTrace();
            Logs.m("[Place] NO! " + exception.toString());
        });
    }

    /**
     * Messages HomeFragment and closes the screen. In to mode, message 6 carries the current
     * destination, or null when none is set. In point mode, message 23 carries the location of the
     * point being edited; for a new point it carries the current destination after that
     * destination has been pushed onto ORDER_POINTS. Any other mode returns a find-my-location
     * result. Always returns true.
     */
    private boolean addressOnMap() {
        if (requestCode != -1 && requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
            if (AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0, 0))) {
                HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(6, null));
                SearchActivity.this.finish();
            } else {
                HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(6, AppPrefs.NEW_ORDER.getToLocation()));
                SearchActivity.this.finish();
            }
        } else if (requestCode != -1 && requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE) {
            int editItem = AppPrefs.NEW_ORDER.getEditOrderPoint();
            if (editItem > -1) {
                Logs.m("[OPA] edit_item " + editItem);
                HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(23, AppPrefs.NEW_ORDER.ORDER_POINTS.get(editItem).getP_LOCATION()));
            } else {
                AppPrefs.NEW_ORDER.ORDER_POINTS.add(new Order_Point(AppPrefs.NEW_ORDER.getToStreet(), AppPrefs.NEW_ORDER.getToBuilding(), AppPrefs.NEW_ORDER.getToLocation(), false));
                HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(23, AppPrefs.NEW_ORDER.getToLocation()));
            }
            SearchActivity.this.finish();
        } else
            returnMyLoc();

        return true;
    }

    /**
     * Shown by locationFromServer when the server gives no usable coordinates for message, the
     * text the user submitted. The first button stores that text as TAXI_DELIVERY_POINT and closes
     * the screen: after message 9 in from mode, after clearing any destination and sending message
     * 6 with null in to mode, and through addressOnMap in point mode. The other two buttons only
     * close the dialog, leaving the search screen open so the text can be changed.
     */
    public void confirmCorrectAddress(String message) {

        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.confirm_dialog);
        alert.show();

        LinearLayout la_message_dialog = (LinearLayout) alert.findViewById(R.id.la_message_dialog);
        TextView tv_message_title = (TextView) alert.findViewById(R.id.tv_message_title);
        MyButton btn_ok_message_dlg = (MyButton) alert.findViewById(R.id.btn_ok_message_dlg);
        MyButton btn_cancel_message_dlg = (MyButton) alert.findViewById(R.id.btn_cancel_message_dlg);
        MyButton btn_close_message_dlg = (MyButton) alert.findViewById(R.id.btn_close_message_dlg);

        btn_cancel_message_dlg.setVisibility(View.VISIBLE);

        btn_ok_message_dlg.setText(getString(R.string.rout_on_map_nocaps).toUpperCase());
        btn_cancel_message_dlg.setText(getString(R.string.change_adr).toUpperCase());
        btn_close_message_dlg.setText(getString(R.string.close).toUpperCase());

        // The submitted text sits between the two correct-address strings, followed by a line
        // break.
        tv_message_title.setText(getString(R.string.str_correct_address_) + ": " + message + ".\n" + getString(R.string.str_correct_address_2) + ".");

        btn_ok_message_dlg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                AppPrefs.NEW_ORDER.TAXI_DELIVERY_POINT = message;
                if (requestCode == SEARCH_FIRST_ADDRESS_REQUEST_CODE) {
                    HomeFragment.HomeFragmentHandler.sendEmptyMessage(9);
                    SearchActivity.this.finish();
                } else if (requestCode == SEARCH_SECOND_ADDRESS_REQUEST_CODE) {
                    if (AppPrefs.NEW_ORDER.getToLocation().equals(new LatLng(0, 0))) {
                        HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(6, null));
                    } else {
                        AppPrefs.NEW_ORDER.clearAddressToLocation();
                        HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(6, null));
                    }
                    SearchActivity.this.finish();
                } else if (requestCode == SEARCH_P1_ADDRESS_REQUEST_CODE) {
                    addressOnMap();
                    SearchActivity.this.finish();
                }
            }
        });

        btn_cancel_message_dlg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        btn_close_message_dlg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        tv_message_title.setTextColor(getResources().getColor(R.color.layout_light_panel_text_color));
        btn_close_message_dlg.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.gray, false, R.drawable.button_nocolor, R.drawable.button_nocolor_normal, 10, 10);
        btn_ok_message_dlg.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.gray, false, R.drawable.button_nocolor, R.drawable.button_nocolor_normal, 10, 10);
        btn_cancel_message_dlg.setParam(true, 0, 0, 0, R.color.from_address_color, R.color.gray, false, R.drawable.button_nocolor_pressed, R.drawable.button_nocolor_normal, 10, 10);
    }

    /**
     * Geocodes a submitted address on a worker thread while a wait dialog is shown. ID chooses how
     * the answer is applied: from, to and point map to messages 1, 2 and 3 for h_result, and any
     * other ID sends nothing. Callers in this class pass an empty house and city, and the city
     * sent is always AppPrefs.CITY_NAME. Always returns false, because the result is applied later
     * on the main thread.
     */
    protected boolean locationFromServer(final String street, final String house, final String ID, final String city) {
        final Dialog alertWaitDlg = new Dialog(this);
        alertWaitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertWaitDlg.setContentView(R.layout.my_location_dialog);

        TextView tv_result_location = (TextView) alertWaitDlg.findViewById(R.id.tv_result_location);
        ImageView img_cancel_wait = (ImageView) alertWaitDlg.findViewById(R.id.img_cancel_wait);
        // Back cannot dismiss the wait dialog; only the cancel icon closes it. Cancelling does not
        // stop the request, so an answer that arrives later is still applied and can still close
        // the screen.
        alertWaitDlg.setCancelable(false);

        tv_result_location.setText(getString(R.string.address_search));

        img_cancel_wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logs.m("[OOO] ----------");
                alertWaitDlg.dismiss();
            }
        });

        alertWaitDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertWaitDlg.show();

        /* Ответ сервера */
        final Handler h_result = new Handler() {
            // h_result is created on the main thread, so these cases run there even though the
            // worker thread sends the messages. Each case first dismisses the wait dialog if it is
            // still showing, and any exception a case does not catch is only logged.
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                try {
                    String answer = "";
                    LatLng location3;
                    switch (msg.what) {
                        case 0:
                            if (alertWaitDlg != null && alertWaitDlg.isShowing())
                                alertWaitDlg.dismiss();
                            break;
                        // Point answer. It follows the point branch of returnAsnwer but uses the
                        // server's coordinates and street, with ,house added when the house is
                        // non-empty: street Park Road and house 12 give Park Road,12.
                        case 3:
                            if (alertWaitDlg != null && alertWaitDlg.isShowing())
                                alertWaitDlg.dismiss();

                            answer = (String) msg.obj;
                            String house3 = "", street3 = "";
                            location3 = null;
                            try {
                                JSONObject jObject = new JSONObject(answer);
                                // An answer is used only when lat, lon and street are all
                                // non-empty. A missing key, malformed JSON or any empty field
                                // leaves location3 null and opens the confirm dialog with the text the
                                // user typed. A non-numeric lat or lon throws outside the inner
                                // catch and is only logged by the outer one.
                                if (!jObject.getString("lat").equals("") && !jObject.getString("lon").equals("") && !jObject.getString("street").equals("")) {
                                    location3 = new LatLng(Double.parseDouble(jObject.getString("lat")), Double.parseDouble(jObject.getString("lon")));
                                    street3 = jObject.getString("street");
                                    house3 = jObject.getString("house");
                                }
                            } catch (JSONException e) {
                            }

                            if ((location3 == null) || street3.equals("")) {
                                confirmCorrectAddress(street);
                                break;
                            }

                            Logs.m("[ADDR] street: " + street + " house: " + house + " city: " + AppPrefs.CITY_NAME);
                            AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                            if (!house3.equals("")) {
                                street3 += "," + house3;
                            }

                            // A new point pushes the current destination onto ORDER_POINTS and the
                            // answer becomes the destination; an edited point gets the answer
                            // through setToP1AddressData.
                            if (AppPrefs.NEW_ORDER.getEditOrderPoint() == -1) {
                                AppPrefs.NEW_ORDER.ORDER_POINTS.add(new Order_Point(AppPrefs.NEW_ORDER.getToStreet(), AppPrefs.NEW_ORDER.getToBuilding(), AppPrefs.NEW_ORDER.getToLocation(), false));
                                AppPrefs.NEW_ORDER.setToAddressData(street3, location3, "");
                                HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(8, false)); //обновить данные в второй точке
                            } else {
                                AppPrefs.NEW_ORDER.setToP1AddressData(street3, location3, "");
                            }

                            SearchActivity.this.finish();
                            break;
                        // From answer. It also sets the from address and sends message 8, then
                        // decides between closing and switching to to mode.
                        case 1:
                            if (alertWaitDlg != null && alertWaitDlg.isShowing())
                                alertWaitDlg.dismiss();

                            answer = (String) msg.obj;
                            String street2 = "";
                            String house2 = "";
                            String current_street = "";
                            LatLng location2 = null;
                            try {
                                JSONObject jObject2 = new JSONObject(answer);
                                if (!jObject2.getString("lat").equals("") && !jObject2.getString("lon").equals("") && !jObject2.getString("street").equals("")) {
                                    location2 = new LatLng(Double.parseDouble(jObject2.getString("lat")), Double.parseDouble(jObject2.getString("lon")));
                                    street2 = jObject2.getString("street");
                                    house2 = jObject2.getString("house");
                                    // The trimmed third comma-separated part of the submitted text
                                    // is carried over. returnAsnwer adds the porch after a comma,
                                    // so Park Road,12,3 keeps 3, and with server street Park Road
                                    // and house 12 the stored street becomes Park Road,12,3. Park
                                    // Road,3 has only two parts, so its porch is dropped.
                                    current_street = street.split(",").length > 2 ? street.split(",")[2].trim() : "";
                                }
                            } catch (JSONException e) {
                            }

                            if ((location2 == null) || street2.equals("")) {
                                confirmCorrectAddress(street);
                                break;
                            }

                            Logs.m("[ADDR] street: " + street + " house: " + house + " city: " + AppPrefs.CITY_NAME);
                            AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                            if (!house2.equals("")) {
                                street2 += "," + house2;
                            }
                            if (!current_street.equals("")) {
                                street2 += "," + current_street;
                            }
                            AppPrefs.NEW_ORDER.setFromAddressData(street2, location2, "");
                            HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(8, false));

                            Logs.m("[Asnwer] SEARCH_FIRST_ADDRESS_REQUEST_CODE " + AppPrefs.NEW_ORDER.getFromStreet() + "; coords:[" + AppPrefs.NEW_ORDER.getFromLocation() + "]");

                            // Same follow-up as the from branch of returnAsnwer: close, or switch
                            // to to mode when no destination is set yet.
                            if (AppPrefs.NEW_ORDER.getFromStreet().equals("") || AppPrefs.NEW_ORDER.getFromStreet().equals(getString(R.string.address_not_found)) || (!AppPrefs.NEW_ORDER.getToStreet().equals("") && !AppPrefs.NEW_ORDER.getToStreet().equals(getString(R.string.address_not_found))))
                                SearchActivity.this.finish();
                            else
                                setRequestCode(SEARCH_SECOND_ADDRESS_REQUEST_CODE);
                            break;
                        // To answer. It stores the destination, sends message 8 with false and
                        // closes the screen.
                        case 2:
                            if (alertWaitDlg != null && alertWaitDlg.isShowing())
                                alertWaitDlg.dismiss();

                            answer = (String) msg.obj;
                            String street1 = "";
                            String house1 = "";
                            LatLng location1 = null;
                            try {
                                JSONObject jObject1 = new JSONObject(answer);
                                if (!jObject1.getString("lat").equals("") && !jObject1.getString("lon").equals("") && !jObject1.getString("street").equals(""))  {
                                    location1 = new LatLng(Double.parseDouble(jObject1.getString("lat")), Double.parseDouble(jObject1.getString("lon")));
                                    street1 = jObject1.getString("street");
                                    house1 = jObject1.getString("house");
                                }
                            } catch (JSONException e) {
                            }

                            if ((location1 == null) || street1.equals("")) {
                                confirmCorrectAddress(street);
                                break;
                            }

                            Logs.m("[ADDR] street: " + street + " house: " + house + " city: " + AppPrefs.CITY_NAME);
                            AppPrefs.NEW_ORDER.CREATE_ROUTE = true;
                            if (!house1.equals("")) {
                                street1 += "," + house1;
                            }
                            AppPrefs.NEW_ORDER.setToAddressData(street1, location1, "");
                            HomeFragment.HomeFragmentHandler.sendMessage(HomeFragment.HomeFragmentHandler.obtainMessage(8, false));

                            Logs.m("[Asnwer] SEARCH_SECOND_ADDRESS_REQUEST_CODE " + AppPrefs.NEW_ORDER.getFromStreet() + "; coords:[" + AppPrefs.NEW_ORDER.getFromLocation() + "]");
                            SearchActivity.this.finish();
                            break;
                    }
                } catch (Exception e) {
                    Logs.m(e.toString());
                }
            }
        };

        // Blocking POST to AppPrefs.API_COORDINATES with form fields key, street, house and city,
        // and lat and lon fixed at 0.0. A network error, or an HTTP error status that makes
        // getInputStream throw, is logged and sends no message, so the wait dialog stays until the
        // user cancels it.
        new Thread(new Runnable() {
            public void run() {
                String answer = "";
                try {
                    Logs.m("[ADDR] street: " + street + " house: " + house + " city: " + AppPrefs.CITY_NAME);
                    Map<String, String> dataToSend = new HashMap<String, String>();
                    dataToSend.put("key", AppPrefs.USERKEY);
                    dataToSend.put("street", street);
                    dataToSend.put("house", house);
                    dataToSend.put("city", AppPrefs.CITY_NAME);
                    dataToSend.put("lat", "0.0");
                    dataToSend.put("lon", "0.0");
                    String encodedData = AppPrefs.getEncodedData(dataToSend);
                    // The user key is left out of the log
                    Map<String, String> loggedData = new HashMap<String, String>(dataToSend);
                    loggedData.remove("key");
                    Logs.m("[ADDR] dataToSend: " + loggedData);

                    URL url = new URL(AppPrefs.API_COORDINATES);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(encodedData);
                    wr.flush();

                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line = null;
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line + "\n");
                    }
                    answer = sb.toString();
                    Logs.m("[ADDR] response: " + answer);

                    // The answer text goes unparsed as the message object; h_result parses it.
                    if (ID.equals("from")) {
                        h_result.sendMessage(h_result.obtainMessage(1, 0, 0, answer));
                    }

                    if (ID.equals("to"))
                        h_result.sendMessage(h_result.obtainMessage(2, 0, 0, answer));

                    if (ID.equals("point"))
                        h_result.sendMessage(h_result.obtainMessage(3, 0, 0, answer));

                } catch (Exception e) {
                    Logs.m(e.toString());
                }
            }
        }).start();

        return false;
    }
}
