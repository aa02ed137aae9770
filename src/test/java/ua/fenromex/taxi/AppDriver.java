package ua.fenromex.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ua.fenromex.taxi.Common.OrderControlService;
import ua.fenromex.taxi.Fragments.HomeFragment;



/**
 * Runs the app as the start does: stubs/server once per JVM, then LoginActivity until it opens MainActivity.
 */
public final class AppDriver {
    private static Process server;

    private AppDriver() {
    }

    public static synchronized void startServer() throws Exception {
        if (server != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/Server.java").directory(new File(System.getProperty("user.dir")))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line;
        while ((line = out.readLine()) != null && !line.contains("server ready")) {
            System.out.println(line);
        }
        if (line == null) throw new IllegalStateException("stubs/server did not start");
    }

    /** Runs the main looper until the condition holds (worker threads answer meanwhile), at most 60 s (the order poll runs every 3 s on a busy machine). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's database (the test's own: see fresh). */
    public static SQLiteDatabase db() {
        return DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** LoginActivity from the launcher, then the MainActivity that it opens, with the service it starts. */
    public static MainActivity launch() throws Exception {
        startServer();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The services MainActivity started run as Android would run them (OrderControlService's poll).
        Intent service;
        while ((service = shadowOf(activity).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        return activity;
    }

    /** The texts that the screen shows, in view-tree order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Enters the phone in MainActivity's phone dialog (first start, Settings) and waits until the tariffs are loaded. */
    public static void register(MainActivity activity, String phone) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView tariffs = activity.findViewById(R.id.rv_tariffs);
        waitFor(() -> !dialog.isShowing() && tariffs.getAdapter().getItemCount() > 0);
    }

    /**
     * Run by FreshApplication before each test, as a new process would start: the service threads of the
     * previous test stop, DbHelper's singleton (which would keep the previous test's database) is dropped,
     * the map screen has no state yet, and the device has the ANDROID_ID of a real device (Robolectric's is null).
     */
    static void fresh(Application application) throws Exception {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(OrderControlService.class.getName())) {
                    thread.getKey().interrupt();
                    thread.getKey().join(20000);
                    break;
                }
            }
        }
        Field db = DbHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        HomeFragment.current_state = null;
        HomeFragment.EDIT_TEMPLATE = false;
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c0d41b7f318");
    }

    /** A form POST to stubs/server (a path on port 15480: the app's endpoints, /admin/ steps; or a whole URL); one value is sent as the body. */
    public static String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder(keyValues.length == 1 ? keyValues[0] : "");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://app-server.example:15480" + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new String(conn.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A client registered at client.php and stored in T5_client as registration stores it (one row); returns the key. */
    public static String register(String phone) throws Exception {
        startServer();
        String key = new JSONObject(post("/client_ua/client.php", "type", "register", "phone", phone)).getString("key");
        ContentValues client = new ContentValues();
        client.put("phone", phone);
        client.put("user_key", key);
        client.put("city_name", "Николаев");
        if (db().update("T5_client", client, null, null) == 0) db().insert("T5_client", null, client);
        return key;
    }

    /** Idles until the window (an activity's or a dialog's) shows the text. */
    public static void waitForText(Window window, String text) throws InterruptedException {
        waitFor(() -> String.join("\n", visibleTexts(window.getDecorView())).contains(text));
    }

    /**
     * A client's order at create.php (Соборная, 10 → Адмиральская, 20) and the history row that order
     * creation leaves for it: status active, the server's number. Returns the number.
     */
    public static String activeOrder(String phone) throws Exception {
        String key = register(phone);
        String id = new JSONObject(post("/client_ua/create.php", "key", key, "city", "Николаев", "order_street", "Соборная",
                "order_house", "10", "from_lat", "46.9725", "from_lon", "31.9947", "order_to_street", "Адмиральская",
                "order_to_house", "20", "to_lat", "46.9754", "to_lon", "31.996", "order_tarif", "Стандарт")).getString("order_id");
        String[] values = {"number", id, "status", "active", "phone", phone, "from_street", "Соборная", "from_building", "10",
                "from_entrance", "", "address_lat", "46.9725", "address_lon", "31.9947", "to_street", "Адмиральская",
                "to_building", "20", "options", "", "tariff_name", "Стандарт", "driver", "", "car_model", "", "source", "",
                "no_bonus", "0", "taxo_sum", "0", "rating", "0", "confirm", "0", "finish_time", "0",
                "car_time", String.valueOf(System.currentTimeMillis())};
        ContentValues row = new ContentValues();
        for (int i = 0; i < values.length; i += 2) row.put(values[i], values[i + 1]);
        db().insert("T5_orders_history", null, row);
        return id;
    }

    /** A column of the order's history row, or null without the row. */
    public static String historyValue(String number, String column) {
        try (Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("T5_orders_history", new String[]{column}, "number=?", new String[]{number}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** One step of the driver stand-in (/admin/assign, arrive, confirm, ride, finish, cancel, bid, say, message, tariff). */
    public static void driver(String step, String orderId, String... params) throws Exception {
        String[] kv = new String[params.length + 2];
        kv[0] = "order_id";
        kv[1] = orderId;
        System.arraycopy(params, 0, kv, 2, params.length);
        post("/admin/" + step, kv);
    }

    /**
     * WayForPay's callback to wfp.php for a card binding, signed with the merchant's key as WayForPay
     * signs it. WayForPay is billing: only test code may post an approved callback.
     */
    public static void wayForPayCallback(String key, String status, String recToken, String cardType, String cardPan) throws Exception {
        JSONObject merchant = new JSONObject(post("/client_ua/wfp.php", "key", key));
        String ref = "add_card_" + key + "_" + System.currentTimeMillis();
        String[] signed = {merchant.getString("merchantAccount"), ref, "1", "UAH", "512345", cardPan, status, "1100"};
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(merchant.getString("merchantKey").getBytes("UTF-8"), "HmacMD5"));
        String signature = String.format("%032x", new BigInteger(1, mac.doFinal(String.join(";", signed).getBytes("UTF-8"))));
        post("/client_ua/wfp.php", new JSONObject().put("merchantAccount", signed[0]).put("orderReference", ref)
                .put("amount", 1).put("currency", "UAH").put("authCode", signed[4]).put("cardPan", cardPan)
                .put("cardType", cardType).put("transactionStatus", status).put("reasonCode", 1100)
                .put("recToken", recToken).put("merchantSignature", signature).toString());
    }
}
