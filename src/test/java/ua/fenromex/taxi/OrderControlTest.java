/*
 * Covers an active order from search to finish. Each test seeds an order through
 * AppDriver.activeOrder, launches MainActivity, then sends driver steps with AppDriver.driver and
 * waits until the screen, the local order history read by AppDriver.historyValue, or the recorded
 * activity starts reflect them. Small helpers carry the checks: shows and waitShows scan every
 * visible text under the decor view, nextStarted consumes recorded starts until one matches, and
 * history opens the history list through the activity's handler. Expectations after a driver step
 * are polled with AppDriver.waitFor rather than asserted at once, since the app picks changes up
 * on its own poll.
 */
package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.OrderControlService;
import ua.fenromex.taxi.Fragments.HomeFragment;

/**
 * Following an active order: the order is created at stubs/server and kept in the history as the app keeps its
 * active order; the driver stand-in is told each step and the service's poll shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderControlTest {
    private static final String PHONE = "380501234567";
    /**
     * Set by start or by the test itself; every helper reads it, so it must be set before any of
     * them is called.
     */
    private MainActivity activity;

    /** The app started with one active order (AppDriver.activeOrder). */
    private String start() throws Exception {
        String order = AppDriver.activeOrder(PHONE);
        activity = AppDriver.launch();
        return order;
    }


    private boolean shows(String part) {
        // Matches substrings, so a part such as a price finds its line even when other text
        // surrounds it.
        for (String text : AppDriver.visibleTexts(activity.getWindow().getDecorView())) if (text.contains(part)) return true;
        return false;
    }

    private void waitShows(String part) throws Exception {
        try {
            AppDriver.waitFor(() -> shows(part));
        } catch (AssertionError e) {
            throw new AssertionError(part + " not in " + AppDriver.visibleTexts(activity.getWindow().getDecorView()));
        }
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppDriver.waitFor(() -> true);
    }

    private Intent nextStarted(Predicate<Intent> wanted) throws Exception {
        // A one-element array lets the lambda keep the intent it drew; each poll consumes one
        // recorded start, so starts that do not match are dropped for good.
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && wanted.test(next[0]));
        return next[0];
    }

    private Intent nextStarted(Class<?> screen) throws Exception {
        return nextStarted(i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
    }

    private String nextDial() throws Exception {
        return nextStarted(i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString();
    }

    private ListView history() throws Exception {
        // Code 8 with 4 in obj opens the history screen, as the wait for its list shows; the
        // adapter fills later, hence the second wait.
        MainActivity.MainActivityHandler.obtainMessage(8, 4).sendToTarget();
        AppDriver.waitFor(() -> activity.findViewById(R.id.lv_history) != null);
        ListView list = activity.findViewById(R.id.lv_history);
        AppDriver.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void searchRaisesThePriceAndAcceptingABidAssignsItsDriver() throws Exception {
        String order = start();
        waitShows("Ищем автомобиль");
        // The expected price is taken from the server's status: taxo_sum is divided by 100 and
        // rounded, e.g. 4550 gives 45.5 and Math.round gives 46.
        int shown = Math.round(new JSONObject(AppDriver.post("/client_ua/status.php", "key", AppPrefs.USERKEY, "order_id", order))
                .getInt("taxo_sum") / 100f);
        waitShows(shown + " ₴  Поднять цену");

        click(R.id.la_order_control_pay);
        // Item 1 of the raise dialog adds 10 to the shown price, as the next wait expects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitShows((shown + 10) + " ₴  Поднять цену");

        AppDriver.driver("bid", order, "sign", "23", "price", "2000");
        ListView bids = activity.findViewById(R.id.lv_order_bid);
        AppDriver.waitFor(() -> bids.getAdapter().getCount() == 1);
        View bid = bids.getAdapter().getView(0, null, bids);
        assertEquals("Позывной: 23", ((TextView) bid.findViewById(R.id.bid_sign)).getText().toString());
        // The expected bid text is built from the search price plus 30, not from the posted price
        // value.
        assertEquals((shown + 30) + " ₴", ((TextView) bid.findViewById(R.id.bid_price)).getText().toString());
        // Clicking the bid row accepts it; the screen moves to the assigned state with that
        // driver's plate and sign.
        bid.performClick();
        waitShows("Водитель едет к вам");
        assertTrue(shows("BE 2323 BB") && shows("Позывной: 23"));
    }

    @Test
    public void eachStateFromAssignedToFinishedIsShown() throws Exception {
        String order = start();
        waitShows("Ищем автомобиль");
        AppDriver.driver("assign", order, "driver", "17");
        waitShows("BE 1701 AA");
        assertTrue(shows("Водитель едет к вам") && shows("Skoda Octavia, белый") && shows("Позывной: 17"));
        AppDriver.driver("arrive", order);
        waitShows("Автомобиль подан");

        AppDriver.driver("confirm", order);
        waitShows("Подтвердите, что вы в автомобиле");
        // Declining returns to the arrived state, so the driver's confirm step is sent again to
        // bring the prompt back.
        click(R.id.la_order_Noconfirm);
        waitShows("Автомобиль подан");
        AppDriver.driver("confirm", order);
        waitShows("Подтвердите, что вы в автомобиле");
        click(R.id.la_order_confirm_ok);
        // Only the positive answer writes confirm 1 into the local history row.
        assertEquals("1", AppDriver.historyValue(order, "confirm"));

        // Distance goes in metres and waiting in minutes, as the shown texts read: 30 + 1.8 × 9 =
        // 46.2, plus 3 × 1.50 = 4.5, gives 50.7, shown as 51.
        AppDriver.driver("ride", order, "distance", "1800", "waiting", "3");
        waitShows("1.80 км."); // cut to two decimals, exactly
        waitShows("51 ₴"); // Стандарт: 30 ₴, 9 ₴ a km, 1.50 ₴ a minute of waiting
        assertTrue(shows("Приятной поездки!") && shows("3 мин."));
        click(R.id.la_car_work_pay);
        // The pay button starts PayOrderActivity carrying the active order's number.
        assertEquals(order, nextStarted(PayOrderActivity.class).getStringExtra("order_number"));

        AppDriver.driver("finish", order);
        // Finishing must update both history fields and reset HomeFragment's static state to the
        // first creation state before the ride text is gone.
        AppDriver.waitFor(() -> "Заказ выполнен".equals(AppDriver.historyValue(order, "driver_status"))
                && "performed".equals(AppDriver.historyValue(order, "status"))
                && HomeFragment.current_state == HomeFragment.ORDER_CREATE_STATE.CREATE_FIRST_STATE);
        assertFalse(shows("Приятной поездки!"));
    }

    @Test
    public void aFinishedOrderOpensItsPaymentUnlessFinishedOver20MinutesAgo() throws Exception {
        // Two active orders exist before launch; the older one is finished with an ago value and
        // must not open payment, the newer one must.
        String old = AppDriver.activeOrder(PHONE);
        String order = AppDriver.activeOrder(PHONE);
        activity = AppDriver.launch();
        AppDriver.driver("assign", old, "driver", "31");
        AppDriver.driver("finish", old, "ago", "1500");
        AppDriver.driver("assign", order, "driver", "44");
        // Waits for the assignment to reach history first, so the finish applies to an assigned
        // order.
        AppDriver.waitFor(() -> "44".equals(AppDriver.historyValue(order, "driver")));
        AppDriver.driver("finish", order);

        Intent pay = nextStarted(PayOrderActivity.class);
        assertEquals(order, pay.getStringExtra("order_number"));
        assertEquals("performed", AppDriver.historyValue(old, "status"));
        // Builds the payment screen from the captured intent, since Robolectric starts no activity
        // itself; it shows the order's pickup street.
        PayOrderActivity screen = Robolectric.buildActivity(PayOrderActivity.class, pay).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_list_text)).getText().toString().contains("Соборная"));
        ((ListView) screen.findViewById(R.id.lv_items)).performItemClick(null, 2, 2); // cash
        // Choosing a payment item closes the screen.
        assertTrue(screen.isFinishing());
        // Drains the remaining starts: any started screen must carry the newer order's number, so
        // the old order opened no payment of its own.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) assertEquals(order, i.getStringExtra("order_number"));
        }
    }

    @Test
    public void cancelAsksFirstAndACancelledOrderClearsTheScreen() throws Exception {
        String order = start();
        waitShows("Ищем автомобиль");
        click(R.id.la_order_info_refuse_order);
        // The refuse button asks first; answering no leaves the order active on the server.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Отменить заказ?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("active", new JSONObject(AppDriver.post("/client_ua/status.php", "key", AppPrefs.USERKEY, "order_id", order)).getString("status"));
        click(R.id.la_order_info_refuse_order);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed cancel marks the history row ignore and returns HomeFragment to its first
        // state.
        AppDriver.waitFor(() -> "ignore".equals(AppDriver.historyValue(order, "status"))
                && HomeFragment.current_state == HomeFragment.ORDER_CREATE_STATE.CREATE_FIRST_STATE);
        assertFalse(shows("Ищем автомобиль"));

        // from the history list
        String second = AppDriver.activeOrder(PHONE);
        // Waits until the running app shows the new order's search, without a relaunch.
        waitShows("Ищем автомобиль");
        ListView list = history();
        // Opens the row's popup menu; the refuse item is then found by its title, so its position
        // does not matter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_order_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem refuse = null;
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals("Отменить заказ")) refuse = menu.getMenu().getItem(i);
        // Calls the menu's listener directly, as a tap on that item would, then confirms the same
        // question dialog.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(refuse);
        AppDriver.waitFor(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling from history also brings the main container back to HomeFragment.
        AppDriver.waitFor(() -> "ignore".equals(AppDriver.historyValue(second, "status"))
                && activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment);
    }

    @Test
    public void callDialsTheDriverWithAChoiceAmongSeveralNumbers() throws Exception {
        String order = start();
        AppDriver.driver("assign", order, "driver", "17");
        waitShows("BE 1701 AA");
        click(R.id.order_control_call_drv_btn);
        // This driver has several numbers, so a choice list opens and item 1 is dialled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tel:+380501700017", nextDial());

        AppDriver.driver("assign", order, "driver", "23");
        waitShows("BE 2323 BB");
        click(R.id.order_control_call_drv_btn);
        // For driver 23 no list is clicked: the dial starts at once.
        assertEquals("tel:+380672300023", nextDial());
    }

    @Test
    public void chatWithTheDriverBothWaysWithAnUnreadMark() throws Exception {
        String order = start();
        AppDriver.driver("assign", order, "driver", "17");
        waitShows("BE 1701 AA");
        AppDriver.driver("say", order, "text", "Подъезжаю, белая шкода");
        ImageView mark = activity.findViewById(R.id.img_message_chat);
        // The unread state is read from the drawable's resource id: new_message_chat while unread,
        // message_chat once read.
        BooleanSupplier unread = () -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.new_message_chat;
        try {
            AppDriver.waitFor(unread);
        } catch (AssertionError slow) { // with its dialog closed the chat is fetched every 20 s
            AppDriver.waitFor(unread);
        }

        click(R.id.order_control_mess_btn);
        Dialog chat = ShadowDialog.getLatestDialog();
        ListView lines = chat.findViewById(R.id.lv_chat_items);
        // Waits until the driver's line is the first row of the chat list.
        AppDriver.waitFor(() -> lines.getAdapter().getCount() > 0 && ((TextView) lines.getAdapter().getView(0, null, lines)
                .findViewById(R.id.tv_message_client)).getText().toString().equals("Подъезжаю, белая шкода"));
        ((EditText) chat.findViewById(R.id.ed_chat_message)).setText("Выхожу");
        chat.findViewById(R.id.btn_send_message).performClick();
        // Checks that the client's line reached the server's chat with the self flag before
        // looking at the dialog.
        AppDriver.waitFor(() -> {
            try {
                return AppDriver.post("http://app-server.example/sandbox/chat/chat_api.php", "type", "chat_get", "key", AppPrefs.USERKEY, "order_id", order)
                        .contains("\"YSELF\":\"1\",\"YTEXT\":\"Выхожу\"");
            } catch (Exception e) {
                // waitFor takes a BooleanSupplier, which cannot throw checked exceptions, so they
                // are wrapped.
                throw new IllegalStateException(e);
            }
        });
        AppDriver.waitForText(chat.getWindow(), "Выхожу");
        // Opening the chat clears the unread mark.
        AppDriver.waitFor(() -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.message_chat);
    }

    @Test
    public void aRatingIsSavedAndSentAndALowOneNeedsAComment() throws Exception {
        String order = start();
        AppDriver.driver("assign", order, "driver", "23");
        AppDriver.driver("finish", order);
        // Finishing an assigned order sets confirm and keeps driver 23 in history.
        AppDriver.waitFor(() -> "1".equals(AppDriver.historyValue(order, "confirm")) && "23".equals(AppDriver.historyValue(order, "driver")));
        // the service asks for a rating of the trip; its notification opens the rating screen
        Notification[] ask = new Notification[1];
        // Polls for the notification with id 11; getNotification returns null until it is posted.
        AppDriver.waitFor(() -> (ask[0] = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(11)) != null);
        assertEquals("Соборная", shadowOf(ask[0]).getContentText());
        assertEquals(SetRatingActivity.class.getName(), shadowOf(ask[0].contentIntent).getSavedIntent().getComponent().getClassName());

        ListView list = history();
        // The row's rating area starts SetRatingActivity with the history row's _id, not with the
        // server's order number.
        list.getAdapter().getView(0, null, list).findViewById(R.id.la_rating).performClick();
        Intent rate = nextStarted(SetRatingActivity.class);
        assertEquals(AppDriver.historyValue(order, "_id"), rate.getStringExtra("order_number"));
        SetRatingActivity screen = Robolectric.buildActivity(SetRatingActivity.class, rate).setup().get();
        ((RatingBar) screen.findViewById(R.id.ratBar)).setRating(2);
        screen.findViewById(R.id.btn_save_rating).performClick();
        // A rating of 2 with no comment is refused: the screen stays open and history keeps rating
        // 0.
        assertFalse(screen.isFinishing());
        assertEquals("0", AppDriver.historyValue(order, "rating"));
        ((EditText) screen.findViewById(R.id.ed_decision)).setText("Долго ждал");
        screen.findViewById(R.id.btn_save_rating).performClick();
        assertTrue(screen.isFinishing());
        // With a comment the rating is saved locally at once; the status turns to send only later,
        // once it has gone out.
        assertEquals("2", AppDriver.historyValue(order, "rating"));
        AppDriver.waitFor(() -> "send".equals(AppDriver.historyValue(order, "status")));
    }

    /** The threads that run OrderControlService's code (its poll, and briefly a history write). */
    private static long serviceThreads() {
        // Counts threads with any stack frame in OrderControlService or its nested classes, whose
        // names start with the same prefix.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> Arrays.stream(t.getValue())
                .anyMatch(f -> f.getClassName().startsWith(OrderControlService.class.getName()))).count();
    }

    @Test
    public void aServiceStartedAgainKeepsOnePollThatEndsWithIt() throws Exception {
        start();
        ServiceController<OrderControlService> service = Robolectric.buildService(OrderControlService.class).create();
        // Two start commands on the same instance must still leave a single poll for it.
        service.startCommand(0, 1);
        service.startCommand(0, 2); // as when the app is opened again
        AppDriver.waitFor(() -> serviceThreads() == 2); // the launch's service and this one
        service.destroy();
        // Destroying this instance must end its poll, leaving only the launch's service running.
        AppDriver.waitFor(() -> serviceThreads() == 1);
    }

    @Test
    public void dispatcherMessagesAndTariffChangesAreShownOnceAndItsCancelEndsTheOrder() throws Exception {
        String order = start();
        waitShows("Ищем автомобиль");
        AppDriver.driver("message", order, "text", "Машина будет через 10 минут");
        AppDriver.driver("tariff", order, "tarif", "Универсал");
        // Waits eight seconds of wall time so both steps are polled, then collects every alert
        // shown, whatever their order.
        long later = System.currentTimeMillis() + 8000;
        AppDriver.waitFor(() -> System.currentTimeMillis() > later);
        List<String> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) shown.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        // Sorting removes any dependence on arrival order; the exact list also proves each message
        // appeared once.
        shown.sort(null);
        assertEquals(List.of("Машина будет через 10 минут", "Тариф поездки изменен на Универсал"), shown);
        assertEquals("Универсал", AppDriver.historyValue(order, "tariff_name"));
        // The dispatcher's message is also posted as a notification.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Машина будет через 10 минут".equals(shadowOf(n).getContentText())));

        // A cancel from the driver's side ends the order in the same way as the client's own
        // cancel.
        AppDriver.driver("cancel", order);
        AppDriver.waitFor(() -> "ignore".equals(AppDriver.historyValue(order, "status"))
                && HomeFragment.current_state == HomeFragment.ORDER_CREATE_STATE.CREATE_FIRST_STATE);
    }
}
