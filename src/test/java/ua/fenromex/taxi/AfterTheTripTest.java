package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import ua.fenromex.taxi.Common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AfterTheTripTest {

    /** The client's order followed by the poll until the driver stand-in has driven and finished it. */
    private static MainActivity finishedTrip(String phone) throws Exception {
        String id = AppDriver.activeOrder(phone);
        MainActivity activity = AppDriver.launch();
        AppDriver.driver("assign", id);
        AppDriver.driver("arrive", id);
        AppDriver.driver("ride", id, "lat", "46.9754", "lon", "31.996");
        AppDriver.driver("finish", id);
        AppDriver.waitFor(() -> "performed".equals(AppDriver.historyValue(id, "status")));
        return activity;
    }

    @Test
    public void theRatingOfAFinishedTripIsSentToRatingPhp() throws Exception {
        MainActivity activity = finishedTrip("0671000501");
        // The service asks for a rating; its notification opens SetRatingActivity.
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification[] ask = new Notification[1];
        AppDriver.waitFor(() -> (ask[0] = shadowOf(manager).getNotification(11)) != null);
        SetRatingActivity rating = Robolectric.buildActivity(SetRatingActivity.class,
                shadowOf(ask[0].contentIntent).getSavedIntent()).setup().get();
        AppDriver.waitForText(rating.getWindow(), "Соборная, д. 10");

        ((RatingBar) rating.findViewById(R.id.ratBar)).setRating(5);
        rating.findViewById(R.id.btn_save_rating).performClick();
        String id = AppPrefs.getLastActualOrder(activity).getOrderNumber();
        AppDriver.waitFor(() -> "send".equals(AppDriver.historyValue(id, "status")));
        assertEquals("5", AppDriver.historyValue(id, "rating"));
    }

    @Test
    public void theRouteOfAPastTripComesFromTrackPhp() throws Exception {
        MainActivity activity = finishedTrip("0671000502");
        MainActivity.MainActivityHandler.obtainMessage(8, 4).sendToTarget();
        AppDriver.waitForText(activity.getWindow(), "Соборная, д. 10");
        ListView history = activity.findViewById(R.id.lv_history);
        history.getChildAt(0).findViewById(R.id.img_order_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(activity.getString(R.string.rout_on_map_nocaps))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        AppDriver.waitFor(() -> AppPrefs.LOCATION_ORDER.ROUTE.size() == 2);
        assertEquals(new LatLng(46.9725, 31.9947), AppPrefs.LOCATION_ORDER.ROUTE.get(0));
        assertEquals(new LatLng(46.9754, 31.996), AppPrefs.LOCATION_ORDER.ROUTE.get(1));
        assertTrue(AppPrefs.LOCATION_ORDER.getSource(), AppPrefs.LOCATION_ORDER.getSource().contains("Стандарт, 0.3 км., 0 мин."));
    }
}
