/*
 * Walks a new client from the phone dialog through picking pickup and destination, options, time
 * and price to a created order, asserting on AppPrefs statics, HomeFragment's static state, the
 * local database and visible texts. Tests start with start, which launches and registers, or with
 * startAt, which also runs LocationService with a simulated GPS fix before registering; the gps
 * field keeps that service so tests can send it further start commands. chooseRoute is the shared
 * path to a complete route, driving a SearchActivity built from the intent MainActivity started.
 * dialogOf returns the dialog a click opens by comparing it with the one that was latest before.
 */
package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Fragments.HomeFragment;

/**
 * Registration and order creation as a new client goes through them (geography of stubs/server/geo.txt, Николаев).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCreationTest {
    private static final String PHONE = "+380501110001";
    /**
     * Set only by startAt; stays null in tests that use start.
     */
    private ServiceController<LocationService> gps;

    @Before
    public void locationAllowed() {
        // Grants both location permissions before each test, so the app's permission checks pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppPrefs.location = null; // no fix yet, as in a new process
        AppPrefs.route = null;
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = AppDriver.launch();
        AppDriver.register(activity, PHONE);
        return activity;
    }

    /**
     * The LocationService that MainActivity starts (Robolectric runs none itself) has a fix at lat, lon while the
     * phone dialog is open; registration then redraws the map screen.
     */
    private MainActivity startAt(double lat, double lon) throws Exception {
        MainActivity activity = AppDriver.launch();
        gps = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The current time and a 10 m accuracy make the fix fresh and precise.
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(10);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Registers only once the service has stored the fix in AppPrefs.location.
        AppDriver.waitFor(() -> AppPrefs.location != null);
        AppDriver.register(activity, PHONE);
        return activity;
    }

    private static Intent started(MainActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each call consumes recorded starts and returns the first one found.
        AppDriver.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static SearchActivity search(MainActivity activity, int mode) throws InterruptedException {
        Intent started = started(activity);
        // The request code extra tells which search MainActivity opened; callers pass 10001 for
        // the pickup line and 10003 for the add-point button.
        assertEquals(mode, started.getIntExtra("requestCode", 0));
        // Robolectric does not start the activity itself, so it is built from the captured intent.
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    private static void type(SearchActivity search, String address) {
        ((EditText) search.findViewById(R.id.search_field)).setText(address);
        // Done confirms the typed address; the search resolves it and then goes on or finishes.
        search.findViewById(R.id.img_address_done).performClick();
    }

    /**
     * In the search that the pickup line opens: the pickup's street among the suggestions for "С" and its house
     * typed after it, then the destination typed; waits for the route.
     */
    private static void chooseRoute(MainActivity activity) throws Exception {
        activity.findViewById(R.id.state_one_geotv).performClick();
        SearchActivity search = search(activity, 10001);
        EditText field = search.findViewById(R.id.search_field);
        ListView streets = search.findViewById(R.id.search_results);
        field.setText("Н"); // another first letter before it: its cached streets are not listed for "С"
        // Waits until the street cache table has rows from the first letter before typing the
        // second.
        AppDriver.waitFor(() -> DatabaseUtils.queryNumEntries(DbHelper.getInstance(search).getReadableDatabase(), "street_temp_list") > 0);
        field.setText("С");
        // Suggestions for the second letter must list its streets and leave out the cached streets
        // of the first letter.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(streets).containsAll(Arrays.asList("Садовая", "Соборная")));
        assertFalse(AppDriver.visibleTexts(streets).contains("Никольская"));
        // The row position is the wanted street's index among the visible texts, so the test does
        // not fix the list order.
        streets.performItemClick(null, AppDriver.visibleTexts(streets).indexOf("Соборная"), 0);
        field.append("10"); // after the "Соборная, " that the suggestion leaves
        search.findViewById(R.id.img_address_done).performClick();
        AppDriver.waitFor(() -> field.getText().length() == 0); // the same screen goes on to the destination
        type(search, "Адмиральская, 20");
        // Done on the destination finishes the search and sets AppPrefs.route.
        AppDriver.waitFor(() -> search.isFinishing() && AppPrefs.route != null);
    }

    /** Clicks the view and returns the dialog that MainActivity opens for it. */
    private static AlertDialog dialogOf(View view) throws InterruptedException {
        // Keeps the latest dialog so that one left open by an earlier step is not taken for the
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> shown(Activity activity) {
        return AppDriver.visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void registrationStoresTheClientAndLoadsWhatTheServerKeeps() throws Exception {
        MainActivity activity = AppDriver.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("12345");
        // Five digits are refused with a toast, and the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "Неверный номер телефона".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        AppDriver.register(activity, PHONE);
        assertEquals(PHONE, AppPrefs.getUserPhone(activity));
        assertEquals(AppPrefs.USERKEY, AppPrefs.getUserKey(activity));
        assertEquals("Николаев", AppPrefs.getCityName(activity));
        assertTrue(shown(activity).contains("Такси\nНИКОЛАЕВ"));
        // Tariffs, comment choices and the callback number are loaded from the server at
        // registration.
        assertEquals(Arrays.asList("Стандарт", "Универсал", "Минивен", "Грузовой"), AppPrefs.TARIF_LIST);
        assertTrue(AppPrefs.COMMENT_LIST.contains("Багаж"));
        assertEquals("+380930000994", AppPrefs.CALLBACK);

        // Settings' "change the phone" (12): another number, another key
        String key = AppPrefs.USERKEY;
        MainActivity.MainActivityHandler.obtainMessage(12, 0, 0, null).sendToTarget();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AppDriver.register(activity, "+380501110002");
        assertEquals("+380501110002", AppPrefs.getUserPhone(activity));
        // A new phone registers under a new user key.
        assertNotEquals(key, AppPrefs.USERKEY);

        // the next start asks nothing and loads the tariffs again
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // A registered client's next launch opens no phone dialog, so the latest dialog is still
        // the one kept before.
        MainActivity next = AppDriver.launch();
        RecyclerView tariffs = next.findViewById(R.id.rv_tariffs);
        // The four tariffs are loaded into the list again.
        AppDriver.waitFor(() -> tariffs.getAdapter().getItemCount() == 4);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickupOnTheMapGetsItsAddress() throws Exception {
        MainActivity activity = startAt(46.97262, 31.99468); // by Соборная, 10
        // the screen asks for a fix (37 with CHECK_GPS), the service reports it and the map centres on it
        AppPrefs.CHECK_GPS = true;
        MainActivity.MainActivityHandler.sendEmptyMessage(37);
        AppDriver.waitFor(() -> true);
        gps.startCommand(0, 2); // the start that 37 asked for
        TextView address = activity.findViewById(R.id.state_one_geotv);
        AppDriver.waitFor(() -> address.getText().toString().equals("Соборная, д. 10"));
        // The pickup is stored at the house's point from the geography, not at the raw fix.
        assertEquals(new LatLng(46.9725, 31.9947), AppPrefs.NEW_ORDER.getFromLocation()); // the house's point
        assertEquals("Николаев", AppPrefs.CITY_NAME);
        // The destination panel appears once the pickup has an address.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.la_to_address_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_accuracy).getVisibility()); // a 10 m fix is accurate
    }

    @Test
    public void pointOutsideEveryCityCannotBeOrdered() throws Exception {
        MainActivity activity = startAt(50.45, 30.52);
        // "my location" returned by the search screen
        activity.findViewById(R.id.state_one_geotv).performClick();
        // Answers the search screen as if the client chose their own location; the service start
        // that follows delivers the fix.
        shadowOf(activity).receiveResult(started(activity), Activity.RESULT_OK,
                new Intent().putExtra("find_my_loc", true));
        gps.startCommand(0, 2);
        AppDriver.waitFor(() -> AppPrefs.CITY_NAME.equals("Регион не обслуживается"));
        assertTrue(shown(activity).contains("Адрес не найден"));
        // Outside every city the destination panel is hidden but keeps its layout space, being
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.la_to_address_panel).getVisibility());

        // the order button's message: the server refuses, the screen stays
        MainActivity.MainActivityHandler.obtainMessage(13, 0, 0, AppPrefs.NEW_ORDER).sendToTarget();
        AppDriver.waitFor(() -> "Город не обслуживается".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(HomeFragment.ORDER_CREATE_STATE.CREATE_FIRST_STATE, HomeFragment.current_state);
        // No order row is written when the server refuses.
        assertEquals(0, DatabaseUtils.queryNumEntries(DbHelper.getInstance(activity).getReadableDatabase(), "T5_orders_history"));
    }

    @Test
    public void pickupAndDestinationAreChosenInTheSearch() throws Exception {
        MainActivity activity = start();
        chooseRoute(activity);
        // The pickup taken from a suggestion is stored in lower case, the typed destination as
        // typed.
        assertEquals("соборная", AppPrefs.NEW_ORDER.getFromStreet());
        assertEquals("Адмиральская", AppPrefs.NEW_ORDER.getToStreet());
        assertEquals(new LatLng(46.9725, 31.9947), AppPrefs.NEW_ORDER.getFromLocation());
        assertEquals(new LatLng(46.9754, 31.996), AppPrefs.NEW_ORDER.getToLocation());
        // A complete route moves the screen to the second creation state.
        assertEquals(HomeFragment.ORDER_CREATE_STATE.CREATE_SECOND_STATE, HomeFragment.current_state);
        assertTrue(shown(activity).containsAll(Arrays.asList("соборная, д. 10", "Адмиральская, д. 20")));
    }

    @Test
    public void routeIsDrawnWithPricesPerTariff() throws Exception {
        MainActivity activity = start();
        chooseRoute(activity);
        // Waits until the route has at least two points before reading its distance.
        AppDriver.waitFor(() -> AppPrefs.NEW_ORDER.ROUTE.size() > 1);
        // Стандарт in Николаев: 30 ₴ and 9 ₴ a km; Минивен: 50 ₴ and 13 ₴ a km
        double metres = Double.parseDouble(AppPrefs.NEW_ORDER.getDistanceRoute());
        List<String> tariffs = AppDriver.visibleTexts(activity.findViewById(R.id.rv_tariffs));
        // Prices are worked out in hundredths: for 2500 m, round(2500 × 900 / 1000) = 2250, plus
        // 3000 gives 5250, and long division by 100 gives 52, so the row reads ₴ 52, with the
        // fraction dropped, not rounded.
        assertTrue(tariffs.contains("₴ " + (Math.round(metres * 900 / 1000) + 3000) / 100));
        assertTrue(tariffs.contains("₴ " + (Math.round(metres * 1300 / 1000) + 5000) / 100));
    }

    @Test
    public void routePointsAreEdited() throws Exception {
        MainActivity activity = start();
        chooseRoute(activity);
        activity.findViewById(R.id.la_add_p_address_popup).performClick();
        SearchActivity point = search(activity, 10003);
        type(point, "Никольская, 15");
        AppDriver.waitFor(point::isFinishing);
        // Adding a point makes the typed street the destination and moves the former destination
        // into ORDER_POINTS at index 0.
        assertEquals("Никольская", AppPrefs.NEW_ORDER.getToStreet());
        assertEquals("Адмиральская", AppPrefs.NEW_ORDER.ORDER_POINTS.get(0).getP_STREET());

        // with a point, the destination popup opens the points editor
        activity.findViewById(R.id.la_to_address_popup).performClick();
        // With a point present, the popup starts OrderPointsActivity instead of the search.
        OrderPointsActivity editor = Robolectric.buildActivity(OrderPointsActivity.class, started(activity)).setup().get();
        ListView rows = editor.findViewById(R.id.lv_order_points);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.img_p_delete).performClick();
        // Deleting the only point empties the list and keeps the new destination.
        assertEquals(0, AppPrefs.NEW_ORDER.ORDER_POINTS.size());
        assertEquals("Никольская", AppPrefs.NEW_ORDER.getToStreet());
    }

    @Test
    public void optionsAndTimeAreSet() throws Exception {
        MainActivity activity = start();
        chooseRoute(activity);
        AlertDialog options = dialogOf(activity.findViewById(R.id.state_two_comment_btn_new));
        ListView list = options.findViewById(R.id.lv_items);
        // Item 1 of the options list is expected to be the luggage comment; the shown text ends
        // with a space.
        shadowOf(list).performItemClick(1);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView comment = activity.findViewById(R.id.state_two_comment_new);
        AppDriver.waitFor(() -> comment.getText().toString().equals("Багаж "));

        TextView time = activity.findViewById(R.id.txt_two_time_value_new);
        // A preorder is a time of today (MainActivity.showTimeDialog): 23:59 lies ahead and 0:00 behind, but for
        // the day's last minute and first seconds, which are waited out.
        while (LocalTime.now().isAfter(LocalTime.of(23, 58, 50)) || LocalTime.now().isBefore(LocalTime.of(0, 0, 2))) {
            Thread.sleep(500);
        }
        pickTime(activity, 23, 59);
        AppDriver.waitFor(() -> time.getText().toString().equals("23:59"));
        // a time already past: the order stays for now
        pickTime(activity, 0, 0);
        AppDriver.waitFor(() -> time.getVisibility() == View.GONE);
        // A past time leaves no preorder: the time text is hidden and getTimePredvar returns 0.
        assertEquals(0, AppPrefs.NEW_ORDER.getTimePredvar());
    }

    private static void pickTime(MainActivity activity, int hour, int minute) throws InterruptedException {
        TimePickerDialog dialog = (TimePickerDialog) dialogOf(activity.findViewById(R.id.la_make_order_time_new));
        // updateTime sets the picker directly; the positive button hands the time to MainActivity.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void orderIsCreatedWithTheClientsPriceAndShownAsSearching() throws Exception {
        MainActivity activity = start();
        chooseRoute(activity);
        AlertDialog price = dialogOf(activity.findViewById(R.id.la_state_two_price_new));
        ((EditText) shadowOf(price).getView()).setText("150");
        // The client's own price of 150 later appears as the price on the raise button of the
        // search screen.
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.la_make_order_new).performClick();
        AppDriver.waitFor(() -> HomeFragment.current_state == HomeFragment.ORDER_CREATE_STATE.CONTROL_CAR_SEACH_STATE);
        List<String> texts = shown(activity);
        assertTrue(texts.contains("Ищем автомобиль"));
        assertTrue(texts.contains("150 ₴  Поднять цену"));
        // the row that OrderControlService polls
        String first = AppPrefs.ACTIVE_ORDER.getOrderNumber();
        // The active order must be the history row that is active with finish_time '0';
        // stringForQuery reads the first matching row's number.
        assertEquals(first, DatabaseUtils.stringForQuery(
                DbHelper.getInstance(activity).getReadableDatabase(),
                "SELECT number FROM T5_orders_history WHERE status = 'active' AND finish_time = '0'", null));
        // the order went with the tariff that the screen shows selected: the first poll sees no change
        AppDriver.waitFor(() -> AppDriver.historyValue(first, "driver_status") != null);
        assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Тариф поездки изменен"));

        // the next order of the session counts its search time from its creation
        MainActivity.MainActivityHandler.obtainMessage(13, 0, 0, AppPrefs.NEW_ORDER).sendToTarget();
        // Creating again replaces AppPrefs.ACTIVE_ORDER; its create time must fall within the last
        // minute rather than carry over from the first order.
        AppDriver.waitFor(() -> !AppPrefs.ACTIVE_ORDER.getOrderNumber().equals(first));
        assertTrue(System.currentTimeMillis() - AppPrefs.ACTIVE_ORDER.getCreateTime() < 60000);
    }
}
