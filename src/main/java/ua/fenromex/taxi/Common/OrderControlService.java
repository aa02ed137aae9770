/*
 * Keeps the app's single active taxi order in step with the server from a background service.
 * onStartCommand starts one daemon thread that loops about once a second. The loop polls the order
 * status (every 3 s while AppPrefs.ACTIVE is true, otherwise every 14 s), refreshes search URLs,
 * nudges HomeFragment, and on the chat timeout resends unsent chat messages and then fetches the
 * chat. getActiveOrder reads the first active or confirm order from the local T5_orders_history
 * table, POSTs its number to the status API and copies the reply into the shared
 * AppPrefs.ACTIVE_ORDER. It then writes the order back to the table on a separate thread and
 * informs the UI through the static MainActivity and HomeFragment handlers. sendNotification posts
 * status, bid, chat and rating notifications, dropping any whose text repeats the previous one.
 */
package ua.fenromex.taxi.Common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.fenromex.taxi.Chat;
import ua.fenromex.taxi.DbHelper;
import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.MainActivity;
import ua.fenromex.taxi.Order;
import ua.fenromex.taxi.R;
import ua.fenromex.taxi.SetRatingActivity;

/**
 * Runs the poll loop and owns the notification manager; the order, chat and settings it works on
 * are AppPrefs statics shared with the UI.
 */
public class OrderControlService extends Service {

    /**
     * Passed as ticker and title to the status, bid and rating notifications built in
     * getActiveOrder.
     */
    private String NotificationTitle = "Идеальное такси 994";
    /**
     * Text of the last notification handled, which sendNotification compares against to skip a
     * repeat. It starts as the idle text that sendNotification never posts, so the first idle call
     * does nothing.
     */
    private String NotificationText = "Сервис быстрого заказа такси";

    /**
     * Driver status last shown in a notification; getActiveOrder posts a new one only when
     * ACTIVE_ORDER's driver status differs from it and there are no bids.
     */
    private String NotificationDriverStatus = "";

    /**
     * YIDs of the bids from the previous poll. getActiveOrder fills it just before clearing the
     * bid list, uses it to spot new bids and to cancel notifications of bids that vanished, then
     * clears it at the end of a successful pass.
     */
    public static ArrayList<String> old_yid_list = new ArrayList<String>();
    public static final int DEFAULT_NOTIFICATION_ID = 101;

    /**
     * Throttles the fallback message 6 in getActiveOrder to at most one per 5000 ms.
     */
    private Long lastConfirmOpenOrderControl = System.currentTimeMillis();
    /**
     * Set in onStartCommand, so it is null until the service is first started.
     */
    private NotificationManager notificationManager;

    private LatLng lastMyLocation = new LatLng(AppPrefs.MY_LAT, AppPrefs.MY_LON);

    /**
     * Binding returns a LocalBinder, so bound callers in the same process can call this instance's
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Hands the service instance to bound clients
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OrderControlService getService() {
            return OrderControlService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched on each start; the poll thread reads this field, so it is set before the thread
        // is created.
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Each start replaces the shared chat with an empty one, even when the running poll thread
        // is kept.
        AppPrefs.chatOrder = new Chat();
        // One polling thread per service; a later start (a new MainActivity) keeps it.
        if (tick == null) startTickTimer();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which runs this method and the thread check again.
        return START_REDELIVER_INTENT;
    }

    private Thread tick;

    /**
     * Builds the poll loop. Its timers are locals of the thread: lastUpDate, lastSearchUpDate and
     * lastUpDateChat record when each job last ran, and a job runs once its interval has passed
     * since then, checked about once per second.
     */
    private void startTickTimer() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    long lastUpDate = System.currentTimeMillis();
                    long lastSearchUpDate = System.currentTimeMillis();
                    // Starting at minus the timeout makes the first check pass, so chat is resent
                    // and fetched on the first tick instead of after a full timeout.
                    long lastUpDateChat = -AppPrefs.UPDATE_CHAT_TIMEOUT;
                    while (true) {
                        Logs.m("[OST] Start AppPrefs.ACTIVE: " + AppPrefs.ACTIVE);


                        // While ACTIVE the order is polled every 3000 ms; otherwise the else
                        // branch allows it only after 14000 ms. When ACTIVE and under 3000 ms have
                        // passed, the else test fails as well, since 14000 ms cannot have passed
                        // either.
                        if (AppPrefs.ACTIVE && System.currentTimeMillis() - lastUpDate >= 3000) {
                            getActiveOrder();
                            lastUpDate = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - lastUpDate >= 14000) {
                            getActiveOrder();
                            lastUpDate = System.currentTimeMillis();
                        }


                        if (System.currentTimeMillis() - lastSearchUpDate >= 14000) {
                            AppPrefs.searchUrl(getApplicationContext());
                            lastSearchUpDate = System.currentTimeMillis();
                        }

                        // Sent on every tick, about once a second.
                        if (HomeFragment.HomeFragmentHandler != null) {
                            HomeFragment.HomeFragmentHandler.sendEmptyMessage(17);
                        }
                        try {
                            // Id 1 is the one getChat uses for driver messages, so that
                            // notification is removed once chatOrder.isViewedMessage() is true.
                            if (notificationManager != null && AppPrefs.chatOrder != null
                                    && AppPrefs.chatOrder.isViewedMessage())
                                notificationManager.cancel(1);
                            if (System.currentTimeMillis() - lastUpDateChat >= AppPrefs.UPDATE_CHAT_TIMEOUT) {
                                // Pending messages go out before the fetch within the same tick.
                                resendingChatMessage();
                                getChat();
                                lastUpDateChat = System.currentTimeMillis();
                            }

                        } catch (Exception e) {
                            Logs.m(e.toString());
                        }
                        // The interrupt from onDestroy ends the loop here as InterruptedException;
                        // if it arrives during a network call the interrupt flag stays set and
                        // this sleep throws at once.
                        Thread.sleep(1000);
                        Logs.m("[OST] Stop");
                    }
                } catch (InterruptedException e) {
                    Logs.m(e.toString());
                }
            }
        });
        // Daemon, so this thread alone does not keep the process's VM running.
        t.setDaemon(true);
        t.start();
        // Stored so onStartCommand does not start a second loop and onDestroy can interrupt this
        // one.
        tick = t;
    }

    @Override
    public void onDestroy() {
        // The poll ends with its service; a new start begins a new one.
        if (tick != null) tick.interrupt();
        try{
            this.stopSelf();
        } catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Clears every notification this app posted; a failure, such as the manager still being null
     * before the first start, is only logged.
     */
    public void cancelNotification(){
        try{
            notificationManager.cancelAll();
        } catch (Exception e){
            Logs.m(e.toString());
        }
    }
    /**
     * Posts one notification unless its text repeats the previous call's text. Type 11 is the
     * rating or idle case: it first clears all notifications and makes a tap open
     * SetRatingActivity; any other type opens MainActivity. notifyID picks which earlier
     * notification gets replaced: callers use 11, 10, 0 and 1 as fixed slots, a bid's YID per bid,
     * and the clock for one-off messages.
     */
    public void sendNotification(String titleTicker, String title, String NotificationText, int type, int notifyID) {

        Logs.m("[NOTIF] Title: " + title + '\n' +
                "NotificationText: " + NotificationText + '\n' +
                "status: " + type);

        // The check is on text only, so a call with a new title but the same text is dropped too.
        if (this.NotificationText.equals(NotificationText))
            return;

        // Stored before the idle check below, so after one idle call the next idle call returns at
        // the first check.
        this.NotificationText = NotificationText;

        // Prepare intent which is triggered if the
        // notification is selected

        if (type ==11) {
            try {
                notificationManager.cancelAll();
            } catch (Exception e){
                Logs.m(e.toString());
            }
        }
        // The idle text is never posted; with type 11 the cancelAll above has already run, so such
        // a call only clears notifications.
        if (NotificationText.equals("Сервис быстрого заказа такси"))
            return;

        // Channel id taxi_994 must match the channel created below on API level O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"taxi_994");

        Intent intent = new Intent(this, MainActivity.class);
        if (type == 11){
            intent = new Intent(this, SetRatingActivity.class);
        }


        // Request code 0 with FLAG_UPDATE_CURRENT: notifications that open the same activity share
        // one PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // From API level O a notification needs a channel, so the channel is created here on each
        // call before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// The id of the channel.
            String id = "taxi_994";
// The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);
// The user-visible description of the channel.
            String description = getString(R.string.app_name);
            int importance =  NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);


            builder.setSmallIcon(R.drawable.ic_local_taxi_white_24dp)
                    .setContentIntent(pIntent)
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentText(NotificationText);
            notificationManager.notify(notifyID, builder.build());
        } else {

            // Below API level O there are no channels; sound, vibration and lights come from
            // DEFAULT_ALL, and the notification is ongoing, so it cannot be swiped away but still
            // goes on tap through setAutoCancel.
            builder.setContentIntent(pIntent)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_local_taxi_white_24dp)
                    .setTicker(titleTicker)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(NotificationText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis());
            notificationManager.notify(notifyID, builder.build());
        }
    }


    // Haversine distance between two points, in metres
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // The absolute value does not change the result, since each difference enters only through
        // a squared sine.
        double dLat = Math.toRadians(Math.abs(lat1 - lat2));
        double dLon = Math.toRadians(Math.abs(lon1 - lon2));
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin(dLat / 2.0), 2.0)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(dLon / 2.0), 2.0);
        // Central angle times Earth's mean radius of 6371 km, then times 1000 for metres. Example:
        // points 1 degree of latitude apart on one meridian give dLat 0.017453 rad, h about
        // 7.615e-5, angle 0.017453 and a distance of about 111195 m.
        return Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h)) * 2.0 * 6371.0 * 1000.0;
    }


    /**
     * One status poll. With no local active or confirm order, it clears the chat and shows the
     * rating or idle notification. With one, it POSTs that order's number, reads every reply field
     * into locals, and only then copies them into ACTIVE_ORDER, so a request or parse failure
     * returns before those setters run.
     */
    private void getActiveOrder() {
        String status = "active";

        Cursor cursor = null;

        try {

            SQLiteDatabase db = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();


            // Sorted by car_time read as an integer, ascending, so moveToFirst picks the order
            // with the smallest car_time.
            cursor = db.query("T5_orders_history", new String[]{"number", "create_time", "car_time", "confirm", "status", "phone"},
                    "status = 'active' OR status = 'confirm'", null,
                    null,
                    null,
                    "CAST(car_time AS INTEGER)");

            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor == null || cursor.getCount() == 0) {
                    // Message 6 carries null here, while the fallback branch at the end sends 6
                    // with ACTIVE_ORDER.
                    if (MainActivity.MainActivityHandler != null)
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(6, null));
                    Logs.m("[OST] Нет активных заказов.");
                    // An empty street means no performed, unrated order in the past day. Either
                    // way type 11 clears all notifications first; the idle text is then not
                    // posted, and the repeat check makes later idle polls do nothing.
                    String ratingedOrder = getRatingOrder();
                    if (!ratingedOrder.equals("")) {
                        sendNotification(NotificationTitle,
                                "Пожалуйста, оцените поездку.", ratingedOrder, 11, 11);
                    } else {
                        sendNotification(NotificationTitle,
                                NotificationTitle, "Сервис быстрого заказа такси", 11, 11);
                    }
                    try {
                        AppPrefs.chatOrder.clearItems();
                    } catch (Exception e) {
                        Logs.m(e.toString());
                    }
                }
            } else if (cursor.moveToFirst()) {
                try {
                    // An order whose pickup street is still the address_not_found text is reloaded
                    // from local data by its number before the request.
                    if (AppPrefs.ACTIVE_ORDER.getFromStreet().equals(getString(R.string.address_not_found))) {
                        AppPrefs.ACTIVE_ORDER.setOrderData(AppPrefs.getOrderByNumber(getApplicationContext(),
                                cursor.getString(cursor.getColumnIndex("number"))));
                    }
                } catch (Exception e) {
                    Logs.m(e.toString());
                }
                // Start time for the 20000 ms limit that is checked after the history write.
                long now = System.currentTimeMillis();

                String message;
                String tarif_name;
                String source;
                String order_id;
                String car_model;
                String false_flag;
                String order_driver;
                String order_assigned;
                String order_arrived;
                String arrival_time;
                String driver_rating;
                String driver_months;
                String driver_orders;
                String order_lat;
                String order_lon;
                String order_street;
                String order_house;
                String order_pod;
                String order_time;
                String order_comment;
                String finish_time;
                String car_lat;
                String car_lon;
                String no_bonus;
                String order_to_street;
                String order_to_house;
                String taxo_stand;
                String taxo_distance;
                String taxo_sum;
                String taxo_ratio;
                String taxo_overpay;

                try {
                    Logs.m("[!A] order_id: " + cursor.getString(cursor.getColumnIndex("number")));
                    String response = "";
                    Map<String, String> dataToSend = new HashMap<String, String>();
                    // The request carries the user key and the local order number as form data.
                    dataToSend.put("key", AppPrefs.getUserKey(getApplicationContext()));
                    dataToSend.put("order_id", cursor.getString(cursor.getColumnIndex("number")));
                    String encodedData = AppPrefs.getEncodedData(dataToSend);

                    URL url = new URL(AppPrefs.API_ORDER_STATUS);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(encodedData);
                    wr.flush();

                    StringBuilder sb = new StringBuilder();
                    // Reads the whole body line by line; each line gets a newline back, which
                    // JSONObject skips as whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line = reader.readLine();
                    while (line != null) {
                        sb.append(line + "\n");
                        line = reader.readLine();
                    }


                    response = sb.toString();

                    Logs.m("[OST] response: " + response);
                    JSONObject orderObj = new JSONObject(response);

                    // getString throws JSONException on any missing key and returns numbers in
                    // their string form, so every listed field must be present or the whole update
                    // is skipped.
                    try {

                        status = orderObj.getString("status");
                        message = orderObj.getString("message");

                        tarif_name = orderObj.getString("order_tarif");
                        source = orderObj.getString("exch_flag");

                        order_id = orderObj.getString("order_id");
                        car_model = orderObj.getString("car_model");
                        false_flag = orderObj.getString("false_flag");
                        order_driver = orderObj.getString("order_driver");
                        order_assigned = orderObj.getString("order_assigned");
                        order_arrived = orderObj.getString("order_arrived");
                        // car_time must be present in the reply, although its value is not used
                        // here.
                        orderObj.getString("car_time");
                        arrival_time = orderObj.getString("arrival_time");
                        driver_rating = orderObj.getString("driver_rating");
                        driver_months = orderObj.getString("driver_months");
                        driver_orders = orderObj.getString("driver_orders");
                        order_lat = orderObj.getString("order_lat");
                        order_lon = orderObj.getString("order_lon");
                        order_street = orderObj.getString("order_street");
                        order_house = orderObj.getString("order_house");
                        order_pod = orderObj.getString("order_pod");
                        order_time = orderObj.getString("order_time");
                        finish_time = orderObj.getString("finish_time");
                        order_comment = orderObj.getString("order_comment");
                        car_lat = orderObj.getString("car_lat");
                        car_lon = orderObj.getString("car_lon");
                        no_bonus = orderObj.getString("no_bonus");

                        order_to_street = orderObj.getString("order_to_street");
                        order_to_house = orderObj.getString("order_to_house");
                        taxo_stand = orderObj.getString("taxo_stand");
                        taxo_distance = orderObj.getString("taxo_distance");
                        taxo_sum = orderObj.getString("taxo_sum");
                        taxo_ratio = orderObj.getString("taxo_ratio");
                        taxo_overpay = orderObj.getString("taxo_overpay");


                        // driver_tel is a string holding a JSON array, parsed in a second step;
                        // the phone list is rebuilt from scratch on each poll.
                        String driver_tel = orderObj.getString("driver_tel");

                        AppPrefs.ACTIVE_ORDER.clearDriverTelList();
                        JSONArray driver_tel_jArray = new JSONArray(driver_tel);
                        for (int i = 0; i < driver_tel_jArray.length(); i++) {
                            AppPrefs.ACTIVE_ORDER.addItemToDriverTelList(driver_tel_jArray.getString(i));
                            Logs.m(driver_tel_jArray.getString(i));
                        }

                            Logs.m("[BID] " + orderObj.getString("bid_request"));

                            // bid_request is likewise a JSON array inside a string, and each
                            // element is parsed again as an object.
                            JSONArray jArray = new JSONArray(orderObj.getString("bid_request"));
                        // The previous poll's bid YIDs are saved before the list is cleared, so
                        // the loop below can tell new bids from known ones.
                        for (int i = 0; i < AppPrefs.ACTIVE_ORDER.getDriverBidList().size(); i++) {
                            old_yid_list.add(AppPrefs.ACTIVE_ORDER.getDriverBidList().get(i).getYid());
                        }
                        AppPrefs.ACTIVE_ORDER.clearDriverBidList();

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject bid = new JSONObject(jArray.getString(i));

                            AppPrefs.ACTIVE_ORDER.addItemToDriverBidList(bid.getString("YID"),
                                    bid.getString("YSIGN"),
                                    bid.getString("YRATING"),
                                    bid.getString("YPAY_PERCENT"),
                                    bid.getString("YPAY_AMOUNT"),
                                    bid.getString("YCAR_MODEL"),
                                    bid.getString("YDID"),
                                    bid.getString("YTIMER"),
                                    bid.getString("YDISTANCE"),
                                    bid.getString("YTIME_FEED")
                            );
                            Logs.m("[BID] YSIGN: " + bid.getString("YSIGN") + '\n' +
                                    "YRATING: " + bid.getString("YRATING") + '\n' +
                                    "YTIMER: " + bid.getString("YTIMER") + '\n' +
                                    "YPAY_PERCENT: " + bid.getString("YPAY_PERCENT") + '\n' +
                                    "YCAR_MODEL: " + bid.getString("YCAR_MODEL") + '\n' +
                                    "YDID: " + bid.getString("YDID") + '\n' +
                                    "YID: " + bid.getString("YID") + '\n' +
                                    "driver_months: " + driver_months + '\n' +
                                    "driver_orders: " + driver_orders + '\n' +
                                    "YPAY_AMOUNT: " + bid.getString("YPAY_AMOUNT") + '\n');
                            // Only a bid whose YID was not in the previous poll produces a
                            // notification.
                            if (old_yid_list.indexOf(bid.getString("YID")) == -1) {
                                // The price uses the taxo sum stored on the previous poll, since
                                // setTaxoSum runs later. Example: taxo sum 12345 and YPAY_AMOUNT
                                // 250 give 123.45 + 2 (integer division drops the 50) = 125.45,
                                // rounded to 125.
                                String price = String.valueOf(Math.round(
                                        (Float.parseFloat(AppPrefs.ACTIVE_ORDER.getTaxoSum()) / 100)
                                                +
                                                Integer.parseInt(bid.getString("YPAY_AMOUNT")) / 100
                                ));
                                // Posted only while AppPrefs.ACTIVE is false. The YID doubles as
                                // the notification id, so a non-numeric YID throws into the outer
                                // catch, which ends the poll.
                                if (!AppPrefs.ACTIVE)
                                    sendNotification(NotificationTitle, price + " " + getString(R.string.grn_symbol),
                                            bid.getString("YCAR_MODEL"), 1, Integer.parseInt(bid.getString("YID")));
                            }
                        }
                        // An empty tarif_name from the server never counts as a change. The stored
                        // name compared here is the previous poll's, as setTarifName runs later.
                        if (!tarif_name.equals("") && !AppPrefs.ACTIVE_ORDER.getTarifName().equals(tarif_name)) {
                            sendNotification(NotificationTitle, "Внимание! Тариф поездки изменен.",
                                    AppPrefs.ACTIVE_ORDER.getTarifName() + " -> " + tarif_name, 10, 10);
                            if (MainActivity.MainActivityHandler != null)
                                MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(22, 0, 0, "Тариф поездки изменен на " + tarif_name));
                        }

                        // Notifications of bids seen last poll but gone now are cancelled by their
                        // YID id.
                        for (int i = 0; i < old_yid_list.size(); i++) {
                            if (!AppPrefs.ACTIVE_ORDER.isYid(old_yid_list.get(i))) {
                                notificationManager.cancel(Integer.parseInt(old_yid_list.get(i)));
                            }
                        }

                        old_yid_list.clear();
                    } catch (JSONException e) {
                        Logs.m(e.toString());
                        // On a missing field the phone list is emptied and the poll ends.
                        AppPrefs.ACTIVE_ORDER.clearDriverTelList();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logs.m(e.toString());
                    return;
                }

                // Writes the reply's status to the local row under the number ACTIVE_ORDER held
                // before this reply; setOrderNumber below then replaces that number.
                setOrderStatus(AppPrefs.ACTIVE_ORDER.getOrderNumber(), status);
                // (0, 0) is used when the server's pickup coordinates are not numeric.
                LatLng order_location = new LatLng(0, 0);
                if (AppPrefs.isDigit(order_lat) && AppPrefs.isDigit(order_lon)) {
                    order_location = new LatLng(Double.parseDouble(order_lat), Double.parseDouble(order_lon));
                }
                AppPrefs.ACTIVE_ORDER.setCreateTime(Order.setCreateTimeFromStr(cursor.getString(cursor.getColumnIndex("create_time"))));

                Logs.m("[OST] CONFIRM: " + cursor.getString(cursor.getColumnIndex("confirm")));
                Logs.m("[OST] ID: " + cursor.getString(cursor.getColumnIndex("number")));
                Logs.m("[OST] order_id: " + order_id);
                Logs.m("[OST] ROUTE: " + AppPrefs.ACTIVE_ORDER.ROUTE.toString());
                Logs.m("[OST] route: " + AppPrefs.route);
                AppPrefs.ACTIVE_ORDER.setConfirm(cursor.getString(cursor.getColumnIndex("confirm")));

                // Same order, still active, but the server reports a car model different from a
                // non-empty stored one: MainActivity gets message 4 with the old model and the
                // car_cant_make_order text, and the chat is cleared.
                if (AppPrefs.ACTIVE_ORDER.getOrderNumber().equals(order_id) && status.equals("active") &&
                        !AppPrefs.ACTIVE_ORDER.getCarModel().equals("") &&
                        !AppPrefs.ACTIVE_ORDER.getCarModel().equals(car_model)
                ) {
                    if (MainActivity.MainActivityHandler != null)
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(4, 0, 0,
                                AppPrefs.ACTIVE_ORDER.getCarModel() + getString(R.string.car_cant_make_order)));
                    try {
                        AppPrefs.chatOrder.clearItems();
                    } catch (Exception e) {
                        Logs.m(e.toString());
                    }
                }
                Logs.m("[setOrderPhone]");

                AppPrefs.ACTIVE_ORDER.setOrderPhone(cursor.getString(cursor.getColumnIndex("phone")));
                AppPrefs.ACTIVE_ORDER.setFalseFlag(false_flag);
                AppPrefs.ACTIVE_ORDER.setOrderNumber(order_id);
                AppPrefs.ACTIVE_ORDER.setOrderDriver(order_driver);
                AppPrefs.ACTIVE_ORDER.setDriverMonths(driver_months);
                AppPrefs.ACTIVE_ORDER.setDriverOrders(driver_orders);
                AppPrefs.ACTIVE_ORDER.setCarModel(car_model);
                AppPrefs.ACTIVE_ORDER.setOrderAssigned(order_assigned);
                AppPrefs.ACTIVE_ORDER.setOrderArrived(order_arrived);
                AppPrefs.ACTIVE_ORDER.setRating(driver_rating);
                if (AppPrefs.isDigit(arrival_time)) {
                    // Divided by 60 before storing: 600 becomes 10.
                    AppPrefs.ACTIVE_ORDER.setArrivalTime(Long.parseLong(arrival_time) / 60);
                }
                AppPrefs.ACTIVE_ORDER.setNoBonus(no_bonus);
                // Only the destination address line comes from the reply; the stored destination
                // location is passed back unchanged.
                AppPrefs.ACTIVE_ORDER.setToAddressData(Order.setAddresLine(order_to_street, order_to_house, "", this), AppPrefs.ACTIVE_ORDER.getToLocation(), "");
                AppPrefs.ACTIVE_ORDER.setTaxoDistance(taxo_distance);
                AppPrefs.ACTIVE_ORDER.setTaxoRatio(taxo_ratio);

                // Integer.parseInt throws on a non-numeric taxo_overpay; the outer catch then logs
                // it and every step below is skipped, including the history write.
                AppPrefs.ACTIVE_ORDER.setTaxoAmount(Integer.parseInt(taxo_overpay));
                AppPrefs.ACTIVE_ORDER.setTaxoStand(taxo_stand);
                AppPrefs.ACTIVE_ORDER.setTaxoSum(taxo_sum);
                AppPrefs.ACTIVE_ORDER.setTarifName(tarif_name);
                String tempCarTime = cursor.getString(cursor.getColumnIndex("car_time"));
                // With a driver assigned and status no longer active, or with no numeric local
                // car_time, car time becomes 10 s before now; otherwise the local car_time is
                // kept.
                if (!order_driver.equals("") && !status.equals("active")) {
                    AppPrefs.ACTIVE_ORDER.setCarTime(System.currentTimeMillis() - 10000);
                } else if (AppPrefs.isDigit(tempCarTime)) {
                    AppPrefs.ACTIVE_ORDER.setCarTime(Long.parseLong(tempCarTime));
                } else {
                    AppPrefs.ACTIVE_ORDER.setCarTime(System.currentTimeMillis() - 10000);
                }
                // An empty street keeps the stored pickup address. Otherwise each ^ in street,
                // house and entrance becomes a backslash: the regex escapes the caret and the
                // replacement escapes the backslash.
                if (!order_street.equals(""))
                    AppPrefs.ACTIVE_ORDER.setFromAddress(order_street.replaceAll("\\^", "\\\\"), order_house.replaceAll("\\^",
                            "\\\\"), order_pod.replaceAll("\\^", "\\\\"), order_location);
                if (AppPrefs.isDigit(order_time))
                    AppPrefs.ACTIVE_ORDER.setTimePredvar(Long.parseLong(order_time));
                if (AppPrefs.isDigit(finish_time))
                    AppPrefs.ACTIVE_ORDER.setFinishTime(finish_time);
                AppPrefs.ACTIVE_ORDER.updateOptions(order_comment);
                if (AppPrefs.isDigit(car_lat) && AppPrefs.isDigit(car_lon))
                    AppPrefs.ACTIVE_ORDER.setCarLocation(new LatLng(Double.parseDouble(car_lat), Double.parseDouble(car_lon)));
                else
                    AppPrefs.ACTIVE_ORDER.setCarLocation(new LatLng(0, 0));
                AppPrefs.ACTIVE_ORDER.setSource(source);
                // Marks the order confirmed when the server says ignore or performed, or when
                // finish_time is a nonzero number more than 1200 s in the past. Example:
                // finish_time 1500 s before now gives 1500 > 1200, so confirm becomes 1.
                if (status.equals("ignore") || status.equals("performed") ||
                        (!finish_time.equals("0") && AppPrefs.isDigit(finish_time) &&
                        System.currentTimeMillis() / 1000 - Long.parseLong(finish_time) > 60 * 20)) { // 20 minutes
                    AppPrefs.ACTIVE_ORDER.setConfirm("1");
                }


                AppPrefs.ACTIVE_ORDER.setOrderStatus(status);
                // Read before addOrderHistory's thread can clear a finished order's data.
                String confirm = AppPrefs.ACTIVE_ORDER.getConfirm();
                addOrderHistory(AppPrefs.ACTIVE_ORDER);
                // The UI follow-up runs only if the status is not empty and this pass, from before
                // the request to here, took under 20000 ms.
                if (!status.equals("") && System.currentTimeMillis() - now < 20000) {


                    if (status.equals("ignore")) {

                        if (MainActivity.MainActivityHandler != null)
                            MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(8, 0, 0, 0));
                        if (HomeFragment.HomeFragmentHandler != null)
                            HomeFragment.HomeFragmentHandler.sendEmptyMessage(11);
                    } else if (!finish_time.equals("0") && confirm.equals("1")) {
                        if ((!order_driver.equals("") && status.equals("performed"))
                                ||
                                (!order_driver.equals("") && status.equals("confirm"))) {
                            AppPrefs.ACTIVE_ORDER.setOrderStatus("performed");
                            if (AppPrefs.isDigit(finish_time) && System.currentTimeMillis() / 1000 - Long.parseLong(finish_time) < 60 * 20) { // 20 minutes
                                Logs.m("[PAY CARD] Confirm:" + confirm);
                                if (MainActivity.MainActivityHandler != null)
                                    MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(40, 0, 0, false));
                            }
                            if (HomeFragment.HomeFragmentHandler != null)
                                HomeFragment.HomeFragmentHandler.sendEmptyMessage(11);
                        }
                    } else if (status.equals("confirm")) {
                        AppPrefs.ACTIVE_ORDER.getConfirm().equals("0");
                    }
                }
                // Sent after every successful reply, whatever the status.
                if (HomeFragment.HomeFragmentHandler != null)
                    HomeFragment.HomeFragmentHandler.sendEmptyMessage(7);
                // The assignment inside the call records the new driver status, so the same status
                // is not notified twice; id 0 keeps a single status notification.
                if (!AppPrefs.ACTIVE_ORDER.getDriverStatus().equals(NotificationDriverStatus)
                        && AppPrefs.ACTIVE_ORDER.getDriverBidList().size() == 0) {
                    sendNotification(NotificationTitle, NotificationTitle, NotificationDriverStatus = AppPrefs.ACTIVE_ORDER.getDriverStatus(), 1, 0);
                }
                if (!message.equals("")) {
                    Logs.m("[OST] message: " + message);
                    // Server messages use the current time cast to int as id, so each one gets its
                    // own notification instead of replacing the last.
                    sendNotification(NotificationTitle, NotificationTitle, message, 2, (int) System.currentTimeMillis());
                    if (MainActivity.MainActivityHandler != null)
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(22, 0, 0, message));
                }
            }else{
                // Reached only if the cursor has rows but moveToFirst fails; message 6 then
                // carries ACTIVE_ORDER, at most once every 5000 ms.
                if (System.currentTimeMillis() - lastConfirmOpenOrderControl > 5000) {
                    lastConfirmOpenOrderControl = System.currentTimeMillis();
                    if (MainActivity.MainActivityHandler != null)
                        MainActivity.MainActivityHandler.sendMessage(MainActivity.MainActivityHandler.obtainMessage(6, AppPrefs.ACTIVE_ORDER));
                }
            }

        } catch (Exception e) {
            Logs.m(e.toString());
        } finally {
            // Also after the early returns of a failed request.
            if (cursor != null) try{cursor.close();}catch (Exception e){Logs.m(e.toString());}
        }
    }

    /**
     * Fetches the chat for the active order. It runs only when the driver status equals the
     * car_moved, car_is_ready or order_confirm_body string; for any other status the local chat is
     * emptied and no request is made.
     */
    public void  getChat(){
        Logs.m("[CHAT] ");
        if (!AppPrefs.ACTIVE_ORDER.getDriverStatus().equals(getResources().getString(R.string.car_moved))
                && !AppPrefs.ACTIVE_ORDER.getDriverStatus().equals(getResources().getString(R.string.car_is_ready))
                && !AppPrefs.ACTIVE_ORDER.getDriverStatus().equals(getResources().getString(R.string.order_confirm_body)) ){
            AppPrefs.chatOrder.clearItems();

            return;}
        try {
            Map<String, String> dataToSend = new HashMap<String, String>();
            dataToSend.put("type", "chat_get");
            dataToSend.put("key", AppPrefs.getUserKey(getApplicationContext()));
            dataToSend.put("order_id", AppPrefs.ACTIVE_ORDER.getOrderId());
            String encodedData = AppPrefs.getEncodedData(dataToSend);

            URL url = new URL(AppPrefs.CHAT_API);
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

            String line = reader.readLine();
            while(line!=null) {
                sb.append(line + "\n");
                line  = reader.readLine();
            }


            String response = sb.toString();

            Logs.m("[CHAT] response: "+response);

            JSONObject chatObj = null;
            JSONArray jArray;
            try {
                chatObj = new JSONObject(response);
                // A result other than ok leaves the local chat untouched.
                if (!(chatObj.getString("result").equals("ok")))
                    return;
                AppPrefs.chatOrder.setSIGN(chatObj.getString("sign"));
                jArray = chatObj.getJSONArray("data");
                Logs.m("[CHAT] jArray size: "+jArray.length());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject chat = new JSONObject(jArray.getString(i));
                    // A CHAT_ENABLE item only sets the enable flag and is not added as a message.
                    if (chat.getString("YTEXT").equals("CHAT_ENABLE")){
                        AppPrefs.chatOrder.setChatEnable(true);
                    } else
                    if (AppPrefs.chatOrder.addItem(chat.getString("YID"),
                            chat.getString("YDATE"),
                            chat.getString("YSELF"),
                            chat.getString("YTEXT"),
                            chat.getString("YSTAMP"))) {
                        sendNotification("Идеальное такси 994", "Сообщение от водителя такси",
                                chat.getString("YTEXT"), 1, 1);
                    }
                }
                // Until the fetched data holds a CHAT_ENABLE item, each fetch posts one with the
                // current time as stamp; sentChatMessage then calls getChat again on success.
                if (!AppPrefs.chatOrder.getChatEnable())
                    sentChatMessage("CHAT_ENABLE", String.valueOf(System.currentTimeMillis()));
            } catch (JSONException e) {
                Logs.m(e.toString());
            }
        } catch (Exception e){
            Logs.m(e.toString());
        }
    }

    /**
     * Resends each local item whose YID is still not_sent, with its original text and stamp; the
     * poll loop calls this right before getChat.
     */
    public void resendingChatMessage(){
        if (AppPrefs.chatOrder == null) return;

        for (int i = 0; i < AppPrefs.chatOrder.getSize(); i++){
            Logs.m("[CHAT] getYID: "+AppPrefs.chatOrder.getYID(i));
            if (AppPrefs.chatOrder.getYID(i).equals("not_sent"))
                sentChatMessage(AppPrefs.chatOrder.getYTEXT(i), AppPrefs.chatOrder.getYSTAMP(i));
        }

    }

    /**
     * Posts one chat message for ACTIVE_ORDER's order id, which must be non-empty and pass
     * isDigit, then refreshes the chat.
     */
    public void  sentChatMessage(String msg, String stamp){
        if (!AppPrefs.isDigit(AppPrefs.ACTIVE_ORDER.getOrderId())
                || AppPrefs.ACTIVE_ORDER.getOrderId().equals(""))
            return;
        try {
            Map<String, String> dataToSend = new HashMap<String, String>();
            dataToSend.put("type", "chat_put");
            dataToSend.put("key", AppPrefs.getUserKey(getApplicationContext()));
            dataToSend.put("order_id", AppPrefs.ACTIVE_ORDER.getOrderId());
            dataToSend.put("text", msg);
            dataToSend.put("stamp", stamp);
            String encodedData = AppPrefs.getEncodedData(dataToSend);
            Logs.m("[CHAT] dataToSend: "+dataToSend);
            URL url = new URL(AppPrefs.CHAT_API);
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

            String line = reader.readLine();
            while(line!=null) {
                sb.append(line + "\n");
                line  = reader.readLine();
            }


            String response = sb.toString();

            Logs.m("[CHAT] response: "+response);

            // This reply is checked under RESULT, while getChat checks result. Only a parsed
            // RESULT other than ok skips the refresh; a body that is not JSON or lacks RESULT is
            // logged and getChat still runs.
            try {
                if (!(new JSONObject(response).getString("RESULT").equals("ok")))
                    return;
            } catch (Exception e){
                Logs.m(e.toString());
            }

            getChat();
        } catch (Exception e){
            Logs.m(e.toString());
        }
    }

    /**
     * Updates only the status column of the row with this number; with no matching row nothing is
     * written. A null number becomes the text null through String.valueOf.
     */
    public void setOrderStatus(String number, String status) {
        SQLiteDatabase db = DbHelper.getInstance(this.getApplicationContext()).getWritableDatabase();

        try {

            ContentValues values = new ContentValues();
            values.put("status", status);

            int updCount = db.update("T5_orders_history", values, "number=?", new String[]{String.valueOf(number)});
            if (updCount > 0) {
                Logs.m("[OST] Status updated: " + status + " order_number: " + number);
            }


        } catch (Exception e) {
            Logs.m(e.toString());
        }

    }

    // Pickup street of the last performed, unrated order of the past 24 hours, or an empty string
    public String getRatingOrder(){
        Cursor cursor;
        String fromStreet = "";
        try {
            // The cut-off is now minus 24 hours, with now formatted in the device's default time
            // zone using the same pattern addOrderHistory writes to _sqltime.
            SimpleDateFormat df_sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();

            SQLiteDatabase db = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();
            String filter = "confirm='1' AND status='performed' AND rating=0 " +
                    "AND _sqltime >= datetime('"+df_sql.format(date)+"', '-24 hours') ";
            cursor = db.query("T5_orders_history", new String[]{"from_street", "from_building", "from_entrance", "driver", "confirm", "car_model", "date", "_id", "rating"},
                    filter, null, null, null, null);
            // No ORDER BY is given, so moveToLast takes the last row in the order SQLite returns
            // them; only its from_street is kept.
            if (cursor != null && cursor.moveToLast()) {
                cursor.getString(cursor.getColumnIndex("date"));
                String street = cursor.getString(cursor.getColumnIndex("from_street"));
                cursor.getString(cursor.getColumnIndex("from_building"));
                cursor.getString(cursor.getColumnIndex("from_entrance"));
                cursor.getString(cursor.getColumnIndex("driver"));
                cursor.getString(cursor.getColumnIndex("car_model"));
                fromStreet = street;
            }
            cursor.close();
        }catch (Exception e){
            Logs.m(e.toString());
        }
        return fromStreet;
    }

    /**
     * Writes the order to the local table on a new thread for each call, so the caller does not
     * wait; the order's fields are read on that thread, after the caller has moved on.
     */
    public void addOrderHistory(Order order) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    // A positive pre-order time, in seconds, sets date and _sqltime (times 1000
                    // for the Date); otherwise the current time in seconds is used.
                    if (order.getTimePredvar() > 0) {
                        values.put("date", order.getTimePredvar());
                        SimpleDateFormat df_sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(order.getTimePredvar()*1000);
                        values.put("_sqltime", df_sql.format(date));
                    } else {
                        values.put("date", System.currentTimeMillis() / 1000);
                        SimpleDateFormat df_sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        values.put("_sqltime", df_sql.format(date));
                    }
                    values.put("phone", order.getOrderPhone());
                    values.put("from_street", order.getFromStreet());
                    values.put("from_building", order.getFromBuilding());
                    values.put("from_entrance", order.getFromEntrance());

                    values.put("address_lat", order.getFromLocation().latitude);
                    values.put("address_lon", order.getFromLocation().longitude);

                    values.put("options", order.getOptions());
                    values.put("tariff_name", order.getTarifName());
                    values.put("driver", order.getOrderDriver());
                    values.put("car_model", order.getCarModel());
                    values.put("order_false", order.getFalseFlag());
                    values.put("car_arrived", order.getOrderArrived());
                    values.put("taxo_sum", order.getTaxoSum());
                    values.put("order_arrived", order.getOrderArrived());
                    values.put("finish_time", order.getFinishTime());
                    values.put("car_time", order.getCarTime());
                    values.put("source", order.getSource());
                    values.put("no_bonus", order.getNoBonus());
                    // rating is written as 0 on every insert or update of the row.
                    values.put("rating", 0);
                    values.put("number", order.getOrderNumber());
                    values.put("to_building", order.getToBuilding());
                    values.put("to_street", order.getToStreet());
                    values.put("confirm", order.getConfirm());

                    Logs.m("[CONFIRM]  CONFIRM: " + order.getConfirm());

                    // An empty status is left out, so an update keeps the stored one.
                    if (!order.getOrderStatus().equals("")) {
                        values.put("status", order.getOrderStatus());
                    }
                    values.put("driver_status", order.getDriverStatus());
                    // Updates by order number first; only when no row matches is a new row
                    // inserted, inside a transaction, and an insertOrThrow failure goes to the
                    // catch below.
                    int updCount = db.update("T5_orders_history", values, "number=?", new String[]{String.valueOf(order.getOrderNumber())});
                    if (updCount == 0) {
                        db.beginTransaction();
                        db.insertOrThrow("T5_orders_history", null, values);
                        db.setTransactionSuccessful();
                        if (db != null) db.endTransaction();
                    }

                    // A performed or ignore order is cleared after it is saved; when called from
                    // getActiveOrder, order and AppPrefs.ACTIVE_ORDER are the same object.
                    if (order.getOrderStatus().equals("performed") || order.getOrderStatus().equals("ignore")) {
                        order.clearOrderData();

                        AppPrefs.ACTIVE_ORDER.clearOrderData();
                    }


                    // Called after every write, whether or not the order was cleared.
                    AppPrefs.deleteHistory(getApplicationContext());
                } catch (Exception e) {
                    Logs.m(e.toString());
                }
            }
        });
        thread.start();
    }


}
