/*
 * Exercises order history, templates and the home and work shortcuts of MainActivity against the
 * test server and the app's own SQLite tables. launch registers a client and stores its key in a
 * static field that order then uses, so launch must come first in every test. order creates a
 * server order, moves it along a driver track and writes the matching history row, so each history
 * test starts from known rows. Screens are reached with handler message 8 plus a page number, and
 * list rows are driven through their popup menus by pick. The tests then check the visible texts,
 * AppPrefs.NEW_ORDER and the rows in T5_orders_history and T5_orders_favorites.
 */
package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.OrderControlService;
import ua.fenromex.taxi.Fragments.HistoryViewFragment;
import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.Fragments.OrdersFavoritesFragment;

/**
 * Order history and templates (messages 17, 25, 34, 39, 45, 46) against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTemplatesTest {
    /**
     * Holds the client key that launch sets and order sends with each create.php call. It is empty
     * until launch has run in the current test.
     */
    private static String key;

    /** A client registered at the server and stored as the app stores it, then the app started. */
    private static MainActivity launch() throws Exception {
        key = AppDriver.register("380671234567");
        return AppDriver.launch();
    }

    /**
     * An order of this client at the server, driven by the driver's stand-in along the track (lat, lon
     * pairs) and finished unless the status is "active", and its history row as the service writes it
     * (OrderControlService.addOrderHistory). Returns the row's _id.
     */
    private static long order(MainActivity a, String street, String house, LatLng from, String status, double... track) throws Exception {
        // The destination is always Пушкинская 14, and the server returns the order id that the
        // driver calls and the history row use.
        String id = new JSONObject(AppDriver.post("/client_ua/create.php", "key", key, "city", "Николаев", "order_street", street,
                "order_house", house, "from_lat", "" + from.latitude, "from_lon", "" + from.longitude,
                "order_to_street", "Пушкинская", "order_to_house", "14")).getString("order_id");
        AppDriver.driver("assign", id, "driver", "17");
        AppDriver.driver("ride", id);
        // The track arrives as lat, lon pairs, so its length must be even; an odd length reads
        // past the end. An empty track leaves only the pickup.
        for (int i = 0; i < track.length; i += 2) {
            AppDriver.driver("ride", id, "lat", "" + track[i], "lon", "" + track[i + 1]);
        }
        // Only the status "performed" finishes the order at the server; any other status leaves it
        // unfinished.
        if (status.equals("performed")) AppDriver.driver("finish", id);
        Order o = new Order(a);
        o.setOrderNumber(id);
        o.setFromAddress(street, house, "", from);
        o.setToAddress("Пушкинская", "14", "", new LatLng(0, 0));
        o.setTarifName("Стандарт");
        o.setOrderDriver("17");
        o.setCarModel("Skoda Octavia,белый,BE 1701 AA");
        // 7500 here is shown as "75 грн" in the history details.
        o.setTaxoSum("7500");
        o.setOrderArrived("1");
        o.setFinishTime(status.equals("performed") ? "" + System.currentTimeMillis() / 1000 : "0");
        o.setOrderStatus(status);
        // The service object is only built, not started, and its addOrderHistory writes the row
        // the way the service itself does.
        Robolectric.buildService(OrderControlService.class).get().addOrderHistory(o);
        // Waits until the stored status of this order matches, then reads the new row's _id back
        // by order number.
        AppDriver.waitFor(() -> AppPrefs.getOrderStatus(a, id).equals(status));
        return Long.parseLong(AppDriver.historyValue(id, "_id"));
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Opens the menu of the list row that shows this text (img_order_menu) and picks the item with this title. */
    private static void pick(MainActivity a, int list, String row, int title) throws Exception {
        ListView lv = shown(a).getView().findViewById(list);
        // A one-element array lets the polling lambda hand the found row out. If several rows
        // match, the last one is taken.
        View[] found = new View[1];
        AppDriver.waitFor(() -> {
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (AppDriver.visibleTexts(lv.getChildAt(i)).contains(row)) found[0] = lv.getChildAt(i);
            }
            return found[0] != null;
        });
        found[0].findViewById(R.id.img_order_menu).performClick();
        AppDriver.waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Clearing the latest popup makes the next pick wait for a new menu instead of reusing
        // this one.
        ShadowPopupMenu.setLatestPopupMenu(null);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Every item whose title equals the string resource is clicked through the menu's
            // click listener.
            if (item.getTitle().toString().equals(a.getString(title))) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        AppDriver.waitFor(() -> true);
    }

    private static List<String> screen(MainActivity a) {
        return AppDriver.visibleTexts(a.getWindow().getDecorView());
    }

    private static List<String> column(MainActivity a, String table) {
        List<String> values = new ArrayList<>();
        // Reads the status column of either table in _id order, which is insertion order for these
        // tests.
        Cursor c = DbHelper.getInstance(a).getReadableDatabase().rawQuery("SELECT status FROM " + table + " ORDER BY _id", null);
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    /** The names of the templates. */
    private static List<String> templateNames(MainActivity a) {
        // The templates' status column is where the home and work test expects "Дом" and "Работа".
        return column(a, "T5_orders_favorites");
    }

    /** The statuses of the history rows. */
    private static List<String> history(MainActivity a) {
        return column(a, "T5_orders_history");
    }

    private static void page(MainActivity a, int page, Class<?> screen) throws Exception {
        // Message 8 carries the page number, for example 4 for history and 2 for templates. The
        // wait also needs the fragment's view, because tests look up views in it next.
        MainActivity.MainActivityHandler.obtainMessage(8, page).sendToTarget();
        AppDriver.waitFor(() -> screen.isInstance(shown(a)) && shown(a).getView() != null);
    }

    @Test
    public void historyListsFinishedOrdersWithTheirDetails() throws Exception {
        MainActivity a = launch();
        order(a, "Соборная", "10", new LatLng(46.97250, 31.99470), "performed");
        page(a, 4, HistoryViewFragment.class);

        AppDriver.waitFor(() -> screen(a).contains("Соборная, д. 10"));
        ListView lv = shown(a).getView().findViewById(R.id.lv_history);
        View row = lv.getChildAt(0);
        // A performed order shows order_finished, and its destination, car and 75 grn sum stay
        // hidden until tv_more_details is tapped.
        assertTrue(AppDriver.visibleTexts(row).contains(a.getString(R.string.order_finished)));
        assertFalse(row.findViewById(R.id.la_order_details).isShown());
        row.findViewById(R.id.tv_more_details).performClick();
        List<String> details = AppDriver.visibleTexts(row);
        assertTrue(details.toString(), details.contains("Пушкинская, д. 14"));
        assertTrue(details.contains("Skoda Octavia,белый,BE 1701 AA"));
        assertTrue(details.contains("75 " + a.getString(R.string.grn)));
    }

    @Test
    public void orderAboutShowsTheActiveOrder() throws Exception {
        MainActivity a = launch();
        long row = order(a, "Садовая", "3", new LatLng(46.97150, 32.00370), "active");
        // The active order is loaded from its history row into ACTIVE_ORDER and sent with message
        // 6. The home screen must then enter one of its CONTROL_ states.
        AppPrefs.ACTIVE_ORDER.setOrderData(AppPrefs.getOrderByID(a, row));
        MainActivity.MainActivityHandler.obtainMessage(6, AppPrefs.ACTIVE_ORDER).sendToTarget();
        AppDriver.waitFor(() -> HomeFragment.current_state != null && HomeFragment.current_state.name().startsWith("CONTROL_"));

        shown(a).getView().findViewById(R.id.la_control_order_about_btn).performClick();
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderAbout.class.getName(), about.getComponent().getClassName());
        // OrderAbout is built from the intent the about button started and must show the pickup
        // and "driver_id 17".
        OrderAbout screen = Robolectric.buildActivity(OrderAbout.class, about).setup().get();
        List<String> texts = AppDriver.visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Садовая, д. 3"));
        assertTrue(texts.toString().contains(a.getString(R.string.driver_id) + " 17"));
    }

    @Test
    public void repeatOrderFromHistoryOpensTheMapWithItsAddress() throws Exception {
        MainActivity a = launch();
        order(a, "Никольская", "15", new LatLng(46.97320, 31.99700), "performed");
        page(a, 4, HistoryViewFragment.class);

        // Repeating an order copies its pickup into NEW_ORDER and opens the map in
        // CREATE_SECOND_STATE.
        pick(a, R.id.lv_history, "Никольская, д. 15", R.string.repeat_order);
        AppDriver.waitFor(() -> shown(a) instanceof HomeFragment);
        assertEquals("Никольская", AppPrefs.NEW_ORDER.getFromStreet());
        assertEquals(HomeFragment.ORDER_CREATE_STATE.CREATE_SECOND_STATE, HomeFragment.current_state);
    }

    @Test
    public void routeOnMapShowsTheTrackWhileAWaitDialogStands() throws Exception {
        MainActivity a = launch();
        // The first order has two track points after the pickup; the second has none, so its route
        // is the pickup alone.
        order(a, "Адмиральская", "20", new LatLng(46.97540, 31.99600), "performed", 46.9730, 32.0000, 46.9700, 32.0100);
        order(a, "Адмиральская", "31", new LatLng(46.97530, 32.00300), "performed");
        // route is cleared so that the wait below can only be ended by the route this pick loads.
        AppPrefs.route = null;
        page(a, 4, HistoryViewFragment.class);

        pick(a, R.id.lv_history, "Адмиральская, д. 20", R.string.rout_on_map_nocaps);
        AppDriver.waitFor(() -> shown(a) instanceof HomeFragment && AppPrefs.route != null);
        // The route is the pickup followed by the two track points, 46.97540 comparing equal to
        // 46.9754, and its source text ends with the tariff, distance and time.
        assertEquals(List.of(new LatLng(46.9754, 31.996), new LatLng(46.973, 32.0), new LatLng(46.97, 32.01)), AppPrefs.LOCATION_ORDER.ROUTE);
        assertTrue(AppPrefs.LOCATION_ORDER.getSource(), AppPrefs.LOCATION_ORDER.getSource().endsWith("Стандарт, 1.2 км., 0 мин."));
        assertEquals(HomeFragment.ORDER_CREATE_STATE.SHOW_ROUTE_STATE, HomeFragment.current_state);
        // The track_loading dialog was created while the track loaded and must be dismissed once
        // the route is shown.
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.track_loading), shadowOf(wait).getMessage().toString());
        assertFalse(wait.isShowing());

        // A track of one point (the pickup) is no route.
        page(a, 4, HistoryViewFragment.class);
        pick(a, R.id.lv_history, "Адмиральская, д. 31", R.string.rout_on_map_nocaps);
        AppDriver.waitFor(() -> ShadowToast.showedToast("Не удалось получить трек поездки."));
        assertEquals(1, AppPrefs.LOCATION_ORDER.ROUTE.size());
    }

    @Test
    public void deleteHistoryAsksFirstAndKeepsActiveOrders() throws Exception {
        MainActivity a = launch();
        order(a, "Садовая", "10", new LatLng(46.96900, 32.00360), "performed");
        order(a, "Садовая", "20", new LatLng(46.96300, 32.00340), "active");
        // The three rows are a performed order, an active order and an event row.
        AppPrefs.addHistory(a, "Начислено 5 грн", "event");
        AppDriver.waitFor(() -> history(a).size() == 3);
        page(a, 4, HistoryViewFragment.class);

        MainActivity.MainActivityHandler.sendEmptyMessage(34);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Declining the message 34 dialog keeps all three rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> true);
        assertEquals(3, history(a).size());

        MainActivity.MainActivityHandler.sendEmptyMessage(34);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.delete_history_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming deletes the performed order and the event, so the only status left is
        // "active" and only Садовая 20 stays on screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !screen(a).contains("Садовая, д. 10") && screen(a).contains("Садовая, д. 20"));
        assertEquals(List.of("active"), history(a));
    }

    /** A template saved as the map's "save template" button does (17 with arg2 0, then page 2). */
    private static void saveTemplate(MainActivity a) throws Exception {
        // Waits until la_save_template is both inflated and shown before clicking it, and returns
        // once the templates page is up again.
        AppDriver.waitFor(() -> shown(a) instanceof HomeFragment && shown(a).getView() != null
                && shown(a).getView().findViewById(R.id.la_save_template).isShown());
        shown(a).getView().findViewById(R.id.la_save_template).performClick();
        AppDriver.waitFor(() -> shown(a) instanceof OrdersFavoritesFragment && shown(a).getView() != null);
    }

    @Test
    public void newTemplateIsSavedAndListed() throws Exception {
        MainActivity a = launch();
        page(a, 2, OrdersFavoritesFragment.class);

        // The add button on the templates page leads to the map, where the pickup and destination
        // of the new template are set.
        shown(a).getView().findViewById(R.id.btn_favorites_aad_from_history).performClick();
        AppDriver.waitFor(() -> shown(a) instanceof HomeFragment);
        // The pickup as the map gives it, then a destination as the search screen returns it (HF 8).
        AppPrefs.NEW_ORDER.setFromAddress("Соборная", "5", "", new LatLng(46.97420, 31.99460));
        AppPrefs.NEW_ORDER.setToAddressData("Пушкинская, 14", new LatLng(46.97250, 32.01000), "");
        // Message 8 with false goes to the home screen's handler after NEW_ORDER has its
        // destination.
        HomeFragment.HomeFragmentHandler.obtainMessage(8, false).sendToTarget();
        saveTemplate(a);

        AppDriver.waitFor(() -> screen(a).contains("Соборная, д. 5"));
        assertTrue(screen(a).contains("Пушкинская, д. 14"));
        assertEquals(1, templateNames(a).size());
    }

    @Test
    public void templateFromHistoryIsSavedAsANewTemplate() throws Exception {
        MainActivity a = launch();
        order(a, "Большая Морская", "19", new LatLng(46.97060, 31.99500), "performed");
        templates(a, "Садовая", "1");

        // From the templates list, templete_from_history opens history, and history_as_favorites
        // then offers that order for saving as a template.
        pick(a, R.id.lv_favorites, "Садовая, д. 1", R.string.templete_from_history);
        AppDriver.waitFor(() -> shown(a) instanceof HistoryViewFragment);
        pick(a, R.id.lv_history, "Большая Морская, д. 19", R.string.history_as_favorites);
        saveTemplate(a);

        AppDriver.waitFor(() -> screen(a).contains("Большая Морская, д. 19"));
        assertTrue(screen(a).contains("Садовая, д. 1"));
        // The template from history is added beside Садовая 1, which makes two templates.
        assertEquals(2, templateNames(a).size());
    }

    private static Order templateOrder(MainActivity a, String street, String house) {
        Order o = new Order(a);
        // The current time in milliseconds gives each template its own number, so the save creates
        // a template instead of replacing one.
        o.setOrderNumber(String.valueOf(System.currentTimeMillis()));
        o.setFromAddress(street, house, "", new LatLng(46.97, 32.0));
        return o;
    }

    /** The templates page with one template saved (17 with arg2 0 and a new number). */
    private static void templates(MainActivity a, String street, String house) throws Exception {
        page(a, 2, OrdersFavoritesFragment.class);
        // Message 17 with arg2 0 saves the order as an ordinary template. The wait returns once
        // its address is listed.
        MainActivity.MainActivityHandler.obtainMessage(17, 0, 0, templateOrder(a, street, house)).sendToTarget();
        AppDriver.waitFor(() -> screen(a).contains(street + ", д. " + house));
    }

    @Test
    public void templateIsUsedForANewOrder() throws Exception {
        MainActivity a = launch();
        templates(a, "Пушкинская", "30");

        // Using a template copies its street and house into NEW_ORDER and opens the map in
        // CREATE_SECOND_STATE.
        pick(a, R.id.lv_favorites, "Пушкинская, д. 30", R.string.add_new_order);
        AppDriver.waitFor(() -> shown(a) instanceof HomeFragment);
        assertEquals("Пушкинская", AppPrefs.NEW_ORDER.getFromStreet());
        assertEquals("30", AppPrefs.NEW_ORDER.getFromBuilding());
        assertEquals(HomeFragment.ORDER_CREATE_STATE.CREATE_SECOND_STATE, HomeFragment.current_state);
    }

    @Test
    public void editedTemplateIsReplacedInPlace() throws Exception {
        MainActivity a = launch();
        templates(a, "Пушкинская", "52");

        pick(a, R.id.lv_favorites, "Пушкинская, д. 52", R.string.edit_templete);
        AppDriver.waitFor(() -> shown(a) instanceof HomeFragment);
        // Saving after edit_templete replaces the template in place: the old house 52 disappears
        // and the count stays at one.
        AppPrefs.NEW_ORDER.setFromAddress("Пушкинская", "2", "", new LatLng(46.97700, 32.01000));
        saveTemplate(a);

        AppDriver.waitFor(() -> screen(a).contains("Пушкинская, д. 2"));
        assertFalse(screen(a).contains("Пушкинская, д. 52"));
        assertEquals(1, templateNames(a).size());
    }

    @Test
    public void templateIsRenamedThenRemoved() throws Exception {
        MainActivity a = launch();
        templates(a, "Никольская", "3");

        pick(a, R.id.lv_favorites, "Никольская, д. 3", R.string.edit_title_templete);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's view is an EditText that starts at "Без названия". Its positive
        // button saves the new name into the list.
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("Без названия", name.getText().toString());
        name.setText("К маме");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> screen(a).contains("К маме"));

        pick(a, R.id.lv_favorites, "Никольская, д. 3", R.string.remove_templete);
        AppDriver.waitFor(() -> !screen(a).contains("К маме"));
        assertEquals(0, templateNames(a).size());
    }

    @Test
    public void homeAndWorkAreReplacedNotDoubledAndOfferedBySearch() throws Exception {
        MainActivity a = launch();
        // Looked up on the page shown right after launch; the same view is clicked again at the
        // end of the test.
        View home = shown(a).getView().findViewById(R.id.la_home_template);
        // No home yet: the block asks for a destination (27) and saves what the search returns as home.
        AppPrefs.NEW_ORDER.setFromAddress("Садовая", "3", "", new LatLng(46.97150, 32.00370));
        home.performClick();
        AppPrefs.NEW_ORDER.setToAddressData("Центральный проспект, 1", new LatLng(46.96700, 31.98650), "");
        // The search result "Центральный проспект, 1" is stored as the home address "центральный
        // проспект, д. 1".
        AppDriver.waitFor(() -> AppPrefs.getHomeTempleteAddress(a).equals("центральный проспект, д. 1"));
        // arg2 1 saves as home and arg2 2 as work. The second work template replaces the first, so
        // the table still has exactly Дом and Работа.
        MainActivity.MainActivityHandler.obtainMessage(17, 0, 1, templateOrder(a, "Центральный проспект", "25")).sendToTarget();
        MainActivity.MainActivityHandler.obtainMessage(17, 0, 2, templateOrder(a, "Соборная", "14")).sendToTarget();
        MainActivity.MainActivityHandler.obtainMessage(17, 0, 2, templateOrder(a, "Соборная", "2")).sendToTarget();
        AppDriver.waitFor(() -> true);
        assertEquals(List.of("Дом", "Работа"), templateNames(a));
        assertEquals("Центральный проспект, д. 25", AppPrefs.getHomeTempleteAddress(a));
        assertEquals("Соборная, д. 2", AppPrefs.getWorkTempleteAddress(a));

        // Started with request code 10002 and isReturning, the search screen offers both names
        // with their addresses.
        Intent search = new Intent(a, SearchActivity.class).putExtra("requestCode", 10002).putExtra("isReturning", true);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        AppDriver.waitFor(() -> true);
        List<String> offered = AppDriver.visibleTexts(s.getWindow().getDecorView());
        assertTrue(offered.toString(), offered.containsAll(List.of("Дом", "Центральный проспект, д. 25", "Работа", "Соборная, д. 2")));

        // With a home saved, the block takes it as the destination.
        AppPrefs.NEW_ORDER.clearOrderData();
        home.performClick();
        assertEquals("Центральный проспект", AppPrefs.NEW_ORDER.getToStreet());
    }
}
