/*
 * Drives the bonus and bank-card screens of MainActivity against the test server through
 * AppDriver, checking both what the screens and toasts show and what AppPrefs and the server then
 * hold. Each test registers its own phone number, so the server keeps that client's balance, promo
 * codes and card apart from other tests. register and finishedOrder prepare server and database
 * state before the activity starts. bonusScreen and cardScreen then open a screen by handler
 * message or drawer click and block until its root view exists. Toasts are checked by polling for
 * the latest toast text, because replies from the server arrive asynchronously.
 */
package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Fragments.HistoryBonusesFragment;
import ua.fenromex.taxi.Fragments.HomeFragment;

/**
 * Bonuses (14, 24, 50, the journal) and the bank card (19, 20, 24, 15, 47) against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusesAndCardTest {
    /** A client of the server (AppDriver.register) with an e-mail. */
    private static String register(String phone) throws Exception {
        // The server's client key is returned so later calls, such as promo codes, card callbacks
        // and the wfp.php query, act as this same client.
        String key = AppDriver.register(phone);
        AppDriver.post("/client_ua/email.php", "key", key, "client_email", "client@example.com");
        return key;
    }

    /** A 45 UAH order that a driver finished, with its history row as the service writes it; returns the row _id. */
    private static long finishedOrder(String key) throws Exception {
        // The server gives the order its id, and that id ties the driver's assign and finish calls
        // to this history row.
        String id = new JSONObject(AppDriver.post("/client_ua/create.php", "key", key, "city", "Николаев",
                "order_street", "Соборная", "order_house", "5", "from_lat", "46.97420", "from_lon", "31.99460")).getString("order_id");
        AppDriver.driver("assign", id);
        AppDriver.driver("finish", id);
        ContentValues row = new ContentValues();
        // taxo_sum is 4500, which the screens show as 45 grn. car_time lies ten seconds before
        // now, and finish_time and date are now in seconds.
        for (String[] kv : new String[][]{{"number", id}, {"driver", "AA-17"}, {"status", "performed"}, {"taxo_sum", "4500"},
                {"finish_time", "" + System.currentTimeMillis() / 1000}, {"car_time", "" + (System.currentTimeMillis() - 10000)},
                {"from_street", "Соборная"}, {"from_building", "5"}, {"from_entrance", ""}, {"tariff_name", "Стандарт"},
                {"phone", ""}, {"options", ""}, {"car_model", ""}, {"source", ""}, {"no_bonus", "0"}, {"confirm", "1"},
                {"date", "" + System.currentTimeMillis() / 1000}, {"driver_status", "Заказ выполнен"}, {"rating", "0"},
                {"to_street", ""}, {"to_building", ""}, {"order_false", "0"}, {"car_arrived", "1"}}) {
            row.put(kv[0], kv[1]);
        }
        // The row goes straight into the app database, so the app sees a finished 45 grn order
        // without running its own order service.
        return AppDriver.db().insert("T5_orders_history", null, row);
    }

    private static void toast(String text) throws InterruptedException {
        // Polls until the newest toast has exactly this text, so an older toast with the same text
        // cannot satisfy a later check.
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MainActivity bonusScreen() throws Exception {
        MainActivity activity = AppDriver.launch();
        // Message 8 with 10 as its object opens the page that holds la_bonuses. The wait returns
        // once that view is inflated.
        MainActivity.MainActivityHandler.obtainMessage(8, 10).sendToTarget();
        AppDriver.waitFor(() -> activity.findViewById(R.id.la_bonuses) != null);
        return activity;
    }

    /** The card screen from the menu, as a new fragment. */
    private static MainActivity cardScreen(MainActivity activity) throws Exception {
        MainActivity.MainActivityHandler.sendEmptyMessage(26);
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
        AppDriver.waitFor(() -> activity.findViewById(R.id.la_card) != null);
        return activity;
    }

    @Test
    public void bonusScreenShowsTheStateJoinsTheProgrammeAndInvitesFriends() throws Exception {
        register("0671000601");
        MainActivity activity = bonusScreen();
        // A client not yet in the programme sees la_add_partner and the general bonuses_info text.
        AppDriver.waitFor(() -> activity.findViewById(R.id.la_add_partner).isShown());
        assertEquals(activity.getString(R.string.bonuses_info), text(activity, R.id.tv_bonuses_info));

        activity.findViewById(R.id.la_add_partner).performClick();
        // After joining, the info line turns into a balance, 0.00 grn for a new client, and
        // AppPrefs.BONUS holds the same 0.00.
        AppDriver.waitFor(() -> text(activity, R.id.tv_bonuses_info).equals("На бонусном счёте 0.00 грн"));
        assertTrue(activity.findViewById(R.id.la_pay_order_bonuses).isShown());
        assertEquals("0.00", AppPrefs.BONUS);

        activity.findViewById(R.id.la_share_friend).performClick();
        // Sharing goes through a chooser, and the message to share is wrapped in its EXTRA_INTENT,
        // beginning with the send_friends text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.send_friends)));
    }

    @Test
    public void promoCodeCountsOnceAWrongOneSaysSoAndTheJournalShowsIt() throws Exception {
        register("0671000602");
        MainActivity activity = bonusScreen();
        EditText promo = activity.findViewById(R.id.et_promo);
        promo.setText("СТАРТ50");
        activity.findViewById(R.id.btn_promo).performClick();
        // СТАРТ50 credits 50.00 grn once and is kept in AppPrefs.PROMO_CODE. A second use and an
        // unknown code are each answered by their own toast.
        toast("Начислено 50.00 грн");
        AppDriver.waitFor(() -> text(activity, R.id.tv_bonuses_info).equals("На бонусном счёте 50.00 грн"));
        assertEquals("СТАРТ50", AppPrefs.PROMO_CODE);
        activity.findViewById(R.id.btn_promo).performClick();
        toast("Промокод уже использован");
        promo.setText("NOPE");
        activity.findViewById(R.id.btn_promo).performClick();
        toast("Промокод не найден");

        activity.findViewById(R.id.la_history_journal).performClick();
        // The journal opens in main_container and lists the promo code credit as "Промокод
        // СТАРТ50".
        AppDriver.waitFor(() -> activity.findViewById(R.id.main_container) != null
                && AppDriver.visibleTexts(activity.findViewById(R.id.main_container)).contains("Промокод СТАРТ50"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HistoryBonusesFragment);
    }

    @Test
    public void theJournalEndsItsProgressWhenTheServerRefusesIt() throws Exception {
        MainActivity activity = bonusScreen(); // no phone given: the server knows no such client
        activity.findViewById(R.id.la_history_journal).performClick();
        // The server refuses the journal request, so the fragment must still hide progress_history
        // rather than spin forever.
        AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HistoryBonusesFragment
                && !activity.findViewById(R.id.progress_history).isShown());
    }

    @Test
    public void bonusPaymentIsRefusedWhenTheBalanceIsShortAndPaysWhenItAllows() throws Exception {
        String key = register("0671000603");
        long row = finishedOrder(key);
        MainActivity activity = bonusScreen();
        AppDriver.waitFor(() -> activity.findViewById(R.id.la_add_partner).isShown());
        activity.findViewById(R.id.la_add_partner).performClick();
        AppDriver.waitFor(() -> activity.findViewById(R.id.la_pay_order_bonuses).isShown());
        activity.findViewById(R.id.la_pay_order_bonuses).performClick();
        // With a balance of 0.00, paying the 45 grn order is refused.
        toast("Недостаточно бонусов");

        // a short balance pays a part; later only what is still owed, then nothing
        AppDriver.post("/client_ua/promo.php", "key", key, "promo_code", "OSEN30");
        // Message 14 carries the history row _id of the order to pay. With 30 grn credited, all 30
        // is paid and 15 of the 45 is still owed.
        MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, row).sendToTarget();
        toast("Оплачено бонусами: 30.00 грн");
        AppDriver.post("/client_ua/promo.php", "key", key, "promo_code", "СТАРТ50");
        // After 50 more, only the 15 still owed is taken, which leaves 50 − 15 = 35.00 on the
        // account.
        MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, row).sendToTarget();
        toast("Оплачено бонусами: 15.00 грн");
        AppDriver.waitFor(() -> text(activity, R.id.tv_bonuses_info).equals("На бонусном счёте 35.00 грн"));
        // The order is now paid in full, so a third request pays nothing.
        MainActivity.MainActivityHandler.obtainMessage(14, 0, 0, row).sendToTarget();
        toast("Заказ уже оплачен");
    }

    @Test
    public void cardIsBoundOnlyByAnApprovedCallbackAndIsRemovedAfterAConfirmation() throws Exception {
        String key = register("0671000604");
        MainActivity activity = cardScreen(AppDriver.launch());
        // Before any card is bound, the name line shows not_found_cards, and tapping la_add_card
        // starts CardView.
        assertEquals(activity.getString(R.string.not_found_cards), text(activity, R.id.tv_card_name));
        activity.findViewById(R.id.la_add_card).performClick();
        AppDriver.waitFor(() -> true);
        Intent addCard = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardView.class.getName(), addCard.getComponent().getClassName());

        ActivityController<CardView> cardView = Robolectric.buildActivity(CardView.class, addCard).setup();
        // The callbacks are sent only once the payment page view is visible, so CardView is
        // already listening for the result.
        AppDriver.waitFor(() -> cardView.get().findViewById(R.id.wv_pay_side).getVisibility() == View.VISIBLE);
        AppDriver.wayForPayCallback(key, "Declined", "1a5b0c2d-3e4f-5a6b-7c8d-9e0f1a2b3c4d", "Visa", "41****1111");
        // Waits six seconds so that a Declined callback has time to act if it would. No token and
        // no card name may appear.
        long end = System.currentTimeMillis() + 6000;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("", AppPrefs.getCardParam(activity).recToken);
        assertEquals(activity.getString(R.string.not_found_cards), text(activity, R.id.tv_card_name));

        AppDriver.wayForPayCallback(key, "Approved", "1a5b0c2d-3e4f-5a6b-7c8d-9e0f1a2b3c4d", "Visa", "41****1111");
        // Only the Approved callback binds the card. The toast, the name line and the stored
        // recToken all take the callback's values.
        toast("Visa 41****1111  привязана");
        assertEquals("Привязана карта Visa 41****1111", text(activity, R.id.tv_card_name));
        assertEquals("1a5b0c2d-3e4f-5a6b-7c8d-9e0f1a2b3c4d", AppPrefs.getCardParam(activity).recToken);
        cardView.destroy();

        // With a card bound, the same button asks for confirmation. Confirming clears the card in
        // the app and clears recToken at the server.
        activity.findViewById(R.id.la_add_card).performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Карта отвязана.\nПривяжите карту ещё раз.");
        assertEquals(activity.getString(R.string.not_found_cards), text(activity, R.id.tv_card_name));
        assertEquals("", new JSONObject(AppDriver.post("/client_ua/wfp.php", "key", key)).getString("recToken"));
    }

    @Test
    public void cardPaymentAndTheHoldAnswerUnpaidAndTheNewOrderFallsBackToCash() throws Exception {
        String key = register("0671000605");
        finishedOrder(key);
        MainActivity activity = cardScreen(AppDriver.launch());
        // The finished order makes the card screen offer push_pay_order, and la_pay_for_site opens
        // a payment page for the last actual order.
        AppDriver.waitFor(() -> text(activity, R.id.tv_bonuses_info).contains(activity.getString(R.string.push_pay_order)));
        String number = AppPrefs.getLastActualOrder(activity).getOrderNumber();
        activity.findViewById(R.id.la_pay_for_site).performClick();
        // The URL must carry a 32-character lowercase hex key and exactly that order number.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().matches(
                "https://payments\\.example/pay/client\\.php\\?key=[0-9a-f]{32}&order_id=" + number));
        // Without a bound card, card payment first sends the user to CardView to bind one.
        activity.findViewById(R.id.la_pay_card).performClick();
        AppDriver.waitFor(() -> true);
        assertEquals(CardView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppDriver.wayForPayCallback(key, "Approved", "1a5b0c2d-3e4f-5a6b-7c8d-9e0f1a2b3c4d", "Visa", "41****1111");
        cardScreen(activity);
        AppDriver.waitFor(() -> !AppPrefs.getCardParam(activity).recToken.isEmpty());
        activity.findViewById(R.id.la_pay_card).performClick();
        // With a card bound, the server still refuses card payment, and the app shows that as a
        // toast.
        toast("Оплата картой сейчас недоступна");

        MainActivity.MainActivityHandler.obtainMessage(8, 0).sendToTarget();
        AppDriver.waitFor(() -> HomeFragment.HomeFragmentHandler != null && activity.findViewById(R.id.state_two_paytype_btn_new) != null);
        activity.findViewById(R.id.state_two_paytype_btn_new).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the pay-type menu item whose order is 3. The next assertion expects it to set the
        // card pay type on the new order.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getOrder() == 3) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        assertEquals(Order.PAY_TYPE.CARD, AppPrefs.NEW_ORDER.getOrderPaytype());
        // The card choice is first accepted, then switched back to cash once the refusal arrives,
        // with the same refusal toast.
        AppDriver.waitFor(() -> AppPrefs.NEW_ORDER.getOrderPaytype() == Order.PAY_TYPE.CASH);
        assertEquals("Оплата картой сейчас недоступна", ShadowToast.getTextOfLatestToast());
    }
}
