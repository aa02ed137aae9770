/*
 * Robolectric tests that drive the profile, settings and info pages through the drawer against the
 * server that AppDriver talks to. Each test first registers a new phone and launches the app
 * through launchRegistered. It then reaches a screen with showPage or openProfile, acts on views,
 * and checks shown texts, shared preferences, the static AppPrefs fields and the intents the app
 * starts. saveEmail works on the latest dialog, so it must come after the click that opens the
 * e-mail dialog. profileReloads counts log lines so that a test can show the profile does not keep
 * reloading.
 */
package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Fragments.CallUsFragment;
import ua.fenromex.taxi.Fragments.HelpFragment;
import ua.fenromex.taxi.Fragments.InfoFragment;
import ua.fenromex.taxi.Fragments.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsInfoTest {

    /** A user registered at client.php and stored in T5_client (AppDriver.register), then the start. */
    private static MainActivity launchRegistered(String phone) throws Exception {
        // Registration comes before launch, so the launched activity starts with the user already
        // stored.
        AppDriver.register(phone);
        return AppDriver.launch();
    }

    /**
     * Clicks the drawer row at index drawerItem, giving it as both position and id, and waits
     * until the main container holds a fragment of the class screen before returning that
     * fragment's view. The tests use 5 for SettingsFragment and 6 for InfoFragment.
     */
    private static View showPage(MainActivity main, Class<? extends Fragment> screen, int drawerItem) throws Exception {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, drawerItem, drawerItem);
        // Without this wait the lookup below could still find the page that was shown before the
        // click.
        AppDriver.waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_container)));
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    /**
     * Drawer row 8 only asks for ProfileActivity through an intent, which Robolectric records but
     * does not start. The activity is therefore built from that recorded intent, and setup brings
     * it to the resumed state.
     */
    private static ActivityController<ProfileActivity> openProfile(MainActivity main) throws Exception {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 8, 8);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The condition is true at once, so the call is made only for the work AppDriver.waitFor
        // does around its check.
        AppDriver.waitFor(() -> true);
        return profile;
    }

    private static String text(View screen, int id) {
        // Throws if the id is not found in screen or if its view is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The add_email dialog of Settings or the profile: the address typed and saved. */
    private static Dialog saveEmail(String email) {
        // Takes whichever dialog opened last, so the caller must click the e-mail row or field
        // just before this. The dialog is returned so that a caller can check it stays open when
        // the address is refused.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_email)).setText(email);
        dialog.findViewById(R.id.bt_add_email_save).performClick();
        return dialog;
    }

    private static long profileReloads() {
        // Each verbose line on the myLogs tag that ends with "[MA] message 42" counts as one
        // profile reload. Comparing two counts taken across a wait shows whether reloads kept
        // happening.
        return ShadowLog.getLogsForTag("myLogs").stream().filter(l -> l.type == Log.VERBOSE && l.msg.endsWith("[MA] message 42")).count();
    }

    @Test
    public void profileKeepsNameSurnameAndPhotoAfterARestart() throws Exception {
        MainActivity main = launchRegistered("0501110001");
        ActivityController<ProfileActivity> profile = openProfile(main);
        ((EditText) profile.get().findViewById(R.id.profile_name)).setText("иван");
        ((EditText) profile.get().findViewById(R.id.profile_surname)).setText("петров");
        // A 300×200 PNG is registered under a content URI, so the app can read it when the picker
        // answers with that URI.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://photos.example/1");
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        profile.get().findViewById(R.id.select_profile_image_btn).performClick();
        // Answers the picker intent that the image button started with RESULT_OK and the photo
        // URI, as a gallery would.
        shadowOf(profile.get()).receiveResult(shadowOf(profile.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(photo));
        profile.pause().stop().destroy();
        AppDriver.waitFor(() -> true);

        // Clearing the static user info makes the next launch read the profile again instead of
        // reusing memory.
        AppPrefs.USER_INFO = null;
        ActivityController<ProfileActivity> again = openProfile(AppDriver.launch());
        // The header joins name and surname with capitals, "иван" + "петров" → "Иван Петров",
        // while the surname field keeps the text as typed.
        assertEquals("Иван Петров", text(again.get().getWindow().getDecorView(), R.id.profile_fio));
        assertEquals("петров", text(again.get().getWindow().getDecorView(), R.id.profile_surname));
        // The stored picture is 256 wide, not the 300 of the source bitmap.
        assertEquals(256, AppPrefs.USER_INFO.getImg().getWidth());
    }

    @Test
    public void profileEmailStaysUnconfirmedUntilTheServerConfirmsItWithoutALoop() throws Exception {
        MainActivity main = launchRegistered("0501110002");
        ActivityController<ProfileActivity> profile = openProfile(main);
        View screen = profile.get().getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.profile_name)).setText("ольга");
        screen.findViewById(R.id.profile_email).performClick();
        saveEmail("olga@mail.example");
        AppDriver.waitFor(() -> text(screen, R.id.profile_email_title).equals(main.getString(R.string.email_not_confirmed)));
        // While the address is unconfirmed, the stored copy has '#' where the typed address had
        // '@'; after confirmation it holds the address as typed.
        assertEquals("olga#mail.example", AppPrefs.getUserInfo(main).getEmail());
        assertEquals("ольга", text(screen, R.id.profile_name)); // what is typed stays

        // The server marks the address confirmed for this user's key; pausing and resuming the
        // profile then makes it ask again.
        AppDriver.post("/client_ua/email.php", "type", "confirm", "key", AppPrefs.USERKEY);
        profile.pause().resume();
        AppDriver.waitFor(() -> text(screen, R.id.profile_email_title).equals(main.getString(R.string.email_confirmed)));
        assertEquals("olga@mail.example", text(screen, R.id.profile_email));
        assertEquals("olga@mail.example", AppPrefs.getUserInfo(main).getEmail());
        // Equal counts before and after a one-second pause show the confirmed state did not set
        // off repeated reloads.
        long reloads = profileReloads();
        Thread.sleep(1000);
        AppDriver.waitFor(() -> true);
        assertEquals(reloads, profileReloads());
    }

    @Test
    public void settingsRowsDoTheirWork() throws Exception {
        MainActivity main = launchRegistered("0501110003");
        View settings = showPage(main, SettingsFragment.class, 5);

        settings.findViewById(R.id.laNoSms).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items)).performItemClick(null, 1, 1);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("no_sms", ""));
        assertEquals(main.getString(R.string.notify_metod2), text(settings, R.id.tvNoSmsText));

        settings.findViewById(R.id.laEmail).performClick();
        saveEmail("petr@mail.example");
        AppDriver.waitFor(() -> text(settings, R.id.tvEmailText).equals(main.getString(R.string.email_not_confirmed)));
        assertEquals("E-mail: petr@mail.example", text(settings, R.id.tvEmailTitle));
        assertEquals("petr#mail.example", AppPrefs.getUserInfo(main).getEmail());

        settings.findViewById(R.id.laEmaiUs).performClick();
        AppDriver.waitFor(() -> true);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@taxi-service.example", mail.getDataString());

        // A message with what 1 and object false tells the page that location is off, so the city
        // row asks the user to turn it on.
        MainActivity.MainActivityHandler.obtainMessage(1, false).sendToTarget();
        AppDriver.waitFor(() -> text(settings, R.id.tvChangeCityText).equals(main.getString(R.string.push_to_enable_location)));
        settings.findViewById(R.id.laChangeCity).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // location turned on there; back in the app, the location service reads it again
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming the activity after the permission is granted makes it start
        // LocationService again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so the test creates the service and runs its
        // start command itself.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        AppDriver.waitFor(() -> text(settings, R.id.tvChangeCityText).equals(main.getString(R.string.push_to_change_city)));
        assertTrue(AppPrefs.LOCATION_STATE);
    }

    @Test
    public void anIncorrectEmailIsRefused() throws Exception {
        MainActivity main = launchRegistered("0501110004");
        View settings = showPage(main, SettingsFragment.class, 5);
        settings.findViewById(R.id.laEmail).performClick();
        // An address without '@' is refused inside the dialog, which stays open and shows the
        // reason.
        Dialog dialog = saveEmail("petr.mail.example");
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.email_incorrect), text(dialog.getWindow().getDecorView(), R.id.tv_email_reason));

        // "petr@mail" gets past the dialog's own check, but the server's refusal comes back as a
        // toast, and the stored e-mail stays empty.
        saveEmail("petr@mail");
        AppDriver.waitFor(() -> "Неверный адрес почты".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppPrefs.getUserInfo(main).getEmail());
        assertEquals(main.getString(R.string.email_add), text(settings, R.id.tvEmailText));
    }

    @Test
    public void infoRowsOpenWhatTheyName() throws Exception {
        MainActivity main = launchRegistered("0501110005");
        // The call-us numbers as client.php gives them at the start (issue 4 loads them).
        AppPrefs.KYIVSTAR = new JSONObject(AppDriver.post("/client_ua/client.php", "type", "info", "key", AppPrefs.USERKEY)).getString("kyivstar");
        View info = showPage(main, InfoFragment.class, 6);

        info.findViewById(R.id.laInfoItem1).performClick();
        AppDriver.waitFor(() -> true);
        assertEquals("mailto:support@taxi-service.example", shadowOf(main).getNextStartedActivity().getDataString());

        info.findViewById(R.id.laInfoItem3).performClick();
        // HelpFragment is built as an activity from the recorded intent, and the first child of
        // its content view is the WebView whose last loaded URL is checked.
        HelpFragment help = Robolectric.buildActivity(HelpFragment.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://app-server.example:15480/client_ua/help.html", shadowOf(page).getLastLoadedUrl());

        info.findViewById(R.id.laInfoItem4).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.taxi-service.example", site.getDataString());

        info.findViewById(R.id.laInfoItem5).performClick();
        assertEquals(AppInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        info.findViewById(R.id.laInfoItem2).performClick();
        // Row 2 replaces the info page in the main container with CallUsFragment rather than
        // starting an activity.
        AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CallUsFragment);
        View callUs = main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        // The number set in KYIVSTAR above is shown after "Тел.: ", and tapping the row dials it
        // as a tel: URI.
        assertEquals("Тел.: +380670000994", text(callUs, R.id.tvCallItem1Text));
        callUs.findViewById(R.id.laCallItem1).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380670000994", dial.getDataString());
    }
}
