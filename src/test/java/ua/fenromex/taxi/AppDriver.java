package ua.fenromex.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ua.fenromex.taxi.Common.OrderControlService;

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
     * Ends the order polls of earlier launches, whose threads outlive their test under Robolectric, as a new
     * device has none: each ends at its next pause.
     */
    public static void stopPolls() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(OrderControlService.class.getName())) {
                    thread.getKey().interrupt();
                    thread.getKey().join(20000);
                    break;
                }
            }
        }
    }

    /** LoginActivity from the launcher, then the MainActivity that it opens, with the service it starts. */
    public static MainActivity launch() throws Exception {
        startServer();
        stopPolls();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Robolectric only records a started service: run the order poll as a device would.
        for (Intent service; (service = shadowOf(main).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(OrderControlService.class.getName()))
                Robolectric.buildService(OrderControlService.class, service).create().startCommand(0, 1);
        }
        return main;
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
}
