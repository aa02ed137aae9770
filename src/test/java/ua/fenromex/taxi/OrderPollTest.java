package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.Window;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ua.fenromex.taxi.Common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class OrderPollTest {

    /** The client's active order as the poll first shows it: the search for a car. */
    private static MainActivity searching() throws Exception {
        MainActivity activity = AppDriver.launch();
        AppDriver.waitForText(activity.getWindow(), "Ищем автомобиль");
        return activity;
    }

    @Test
    public void thePollShowsEachStepOfTheDriver() throws Exception {
        String id = AppDriver.activeOrder("0671000401");
        MainActivity activity = searching();
        Window screen = activity.getWindow();

        AppDriver.driver("assign", id, "driver", "31");
        AppDriver.waitForText(screen, "Водитель едет к вам");
        AppDriver.waitForText(screen, "BE 3131 CE");
        AppDriver.waitForText(screen, "Renault Logan");

        AppDriver.driver("arrive", id);
        AppDriver.waitForText(screen, "Автомобиль подан");

        AppDriver.driver("confirm", id);
        AppDriver.waitForText(screen, "Подтвердите, что вы в автомобиле");
        AppDriver.driver("ride", id, "lat", "46.9754", "lon", "31.996", "waiting", "2");
        // The client confirms (MainActivity 3) and the history row keeps it; written until the poll has read
        // it, since a pass under way writes its own copy of the row back.
        ContentValues confirmed = new ContentValues();
        confirmed.put("confirm", "1");
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        AppDriver.waitFor(() -> db.update("T5_orders_history", confirmed, "number=?", new String[]{id}) > 0
                && activity.getString(R.string.nice_trip).equals(AppPrefs.ACTIVE_ORDER.getDriverStatus()));
        AppDriver.waitForText(screen, "Приятной поездки!");
        AppDriver.waitForText(screen, "0.33 км.");
        AppDriver.waitForText(screen, "36 " + activity.getString(R.string.grn_symbol));

        AppDriver.driver("finish", id);
        AppDriver.waitFor(() -> "performed".equals(AppDriver.historyValue(id, "status")));
        AppDriver.waitFor(() -> activity.findViewById(R.id.state_one_layout).isShown());
        assertEquals("31", AppDriver.historyValue(id, "driver"));
    }

    @Test
    public void bidsMessagesTariffChangesAndCancelReachTheClient() throws Exception {
        String id = AppDriver.activeOrder("0671000402");
        MainActivity activity = searching();
        Window screen = activity.getWindow();

        AppDriver.driver("bid", id, "sign", "23", "price", "2000");
        AppDriver.waitForText(screen, "Позывной: 23");
        AppDriver.waitForText(screen, "Toyota Corolla");

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        AppDriver.driver("message", id, "text", "Машина будет через 5 минут");
        AppDriver.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "Машина будет через 5 минут".equals(shadowOf(n).getContentText())));

        AppDriver.driver("tariff", id, "tarif", "Универсал");
        AppDriver.waitFor(() -> "Универсал".equals(AppDriver.historyValue(id, "tariff_name")));
        assertEquals("Универсал", AppPrefs.ACTIVE_ORDER.getTarifName());

        AppDriver.driver("cancel", id);
        AppDriver.waitFor(() -> "ignore".equals(AppDriver.historyValue(id, "status")));
        AppDriver.waitFor(() -> activity.findViewById(R.id.state_one_layout).isShown());
    }

    @Test
    public void theChatCarriesLinesBothWays() throws Exception {
        String id = AppDriver.activeOrder("0671000403");
        MainActivity activity = searching();
        AppDriver.driver("assign", id);
        AppDriver.waitForText(activity.getWindow(), "Водитель едет к вам");

        AppDriver.driver("say", id, "text", "Подъезжаю к дому");
        activity.findViewById(R.id.order_control_mess_btn).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        AppDriver.waitForText(chat.getWindow(), "Подъезжаю к дому");

        ((EditText) chat.findViewById(R.id.ed_chat_message)).setText("Уже выхожу");
        chat.findViewById(R.id.btn_send_message).performClick();
        // The service sends it; chat_get then returns it under its stamp with the server's number.
        AppDriver.waitFor(() -> {
            for (int i = 0; i < AppPrefs.chatOrder.getSize(); i++) {
                if (AppPrefs.chatOrder.getYTEXT(i).equals("Уже выхожу")) return AppPrefs.isDigit(AppPrefs.chatOrder.getYID(i));
            }
            return false;
        });
        AppDriver.waitForText(chat.getWindow(), "Уже выхожу");
    }
}
