package ua.fenromex.taxi;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): the app from its launcher against stubs/server; prints what the map screen shows.
 * Not a test: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.launch();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : AppDriver.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        // A dialog over the screen, such as the phone dialog of the first start.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            for (String text : AppDriver.visibleTexts(dialog.getWindow().getDecorView())) {
                System.out.println(text);
            }
        }
    }
}
