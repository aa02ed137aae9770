package ua.fenromex.taxi;

import android.app.Application;

/**
 * The application of every Robolectric run (src/test/resources/robolectric.properties): Robolectric makes a
 * new one for each test, and each test then starts as a new process would (AppDriver.fresh).
 */
public class FreshApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppDriver.fresh(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
