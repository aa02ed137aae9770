package ua.fenromex.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ua.fenromex.taxi.Fragments.HomeFragment;

/**
 * Runs the app as the start does: stubs/server once per JVM, then LoginActivity until it opens MainActivity.
 */
public final class AppDriver {
    private static Process server;
    private static Application app;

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

    /** Runs the main looper until the condition holds (worker threads answer meanwhile), at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's database, as in a new process for each test: DbHelper's singleton would keep the
     * previous test's database, and HomeFragment's stage is static.
     */
    public static SQLiteDatabase db() throws Exception {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            java.lang.reflect.Field instance = DbHelper.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            HomeFragment.current_state = null;
            HomeFragment.EDIT_TEMPLATE = false;
        }
        return DbHelper.getInstance(app).getWritableDatabase();
    }

    /** LoginActivity from the launcher, then the MainActivity that it opens. */
    public static MainActivity launch() throws Exception {
        startServer();
        // A device has an ANDROID_ID (sent as gadget_id by bonus.php and wfp.php requests); Robolectric leaves it null.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        db();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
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
}
