/*
 * Drives MainActivity under Robolectric and checks which fragment sits in the main container after
 * launch, after each drawer entry and after messages posted to the activity's static handler. Both
 * tests start from AppDriver.launch, and the shown helper reads the container anew on each call,
 * because every navigation replaces the fragment there.
 */
package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Fragments.BonusesFragment;
import ua.fenromex.taxi.Fragments.CallUsFragment;
import ua.fenromex.taxi.Fragments.CardFragment;
import ua.fenromex.taxi.Fragments.HistoryBonusesFragment;
import ua.fenromex.taxi.Fragments.HistoryViewFragment;
import ua.fenromex.taxi.Fragments.HomeFragment;
import ua.fenromex.taxi.Fragments.InfoFragment;
import ua.fenromex.taxi.Fragments.OrdersFavoritesFragment;
import ua.fenromex.taxi.Fragments.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void startReachesTheMapScreenWithTheCitiesOfTheServer() throws Exception {
        MainActivity activity = AppDriver.launch();

        assertTrue(shown(activity) instanceof HomeFragment);
        // The map is a child fragment of HomeFragment, so it is looked up in that fragment's own
        // manager, not in the activity's.
        assertTrue(shown(activity).getChildFragmentManager().findFragmentById(R.id.gmap) != null);
        assertTrue(AppPrefs.CITY_CENTER_LIST.getSize() > 0);
        assertEquals("Николаев", AppPrefs.CITY_CENTER_LIST.getCityName(0));
    }

    @Test
    public void drawerAndMessagesReachEachScreen() throws Exception {
        MainActivity activity = AppDriver.launch();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Array order matches drawer positions 0 to 7; position 8 is no fragment but starts
        // ProfileActivity, which is checked after the loop.
        Class<?>[] screens = {HomeFragment.class, OrdersFavoritesFragment.class, HistoryViewFragment.class,
                BonusesFragment.class, CardFragment.class, SettingsFragment.class, InfoFragment.class, CallUsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            MainActivity.MainActivityHandler.sendEmptyMessage(26);
            // An always-true wait, used as a pause between the posted message and the drawer
            // click.
            AppDriver.waitFor(() -> true);
            drawer.performItemClick(null, i, i);
            AppDriver.waitFor(() -> true);
            assertEquals(screens[i], shown(activity).getClass());
            assertTrue(shown(activity).getView().isShown());
        }
        drawer.performItemClick(null, 8, 8);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // obtainMessage(what, obj) puts the int into obj, not into arg1; the test expects 51 with
        // 2 to show the bonus history and 8 with 5 to show CallUsFragment.
        MainActivity.MainActivityHandler.obtainMessage(51, 2).sendToTarget();
        AppDriver.waitFor(() -> shown(activity) instanceof HistoryBonusesFragment);
        MainActivity.MainActivityHandler.obtainMessage(8, 5).sendToTarget();
        AppDriver.waitFor(() -> shown(activity) instanceof CallUsFragment);
        // Back from a screen opened by message must return to HomeFragment.
        activity.onBackPressed();
        AppDriver.waitFor(() -> shown(activity) instanceof HomeFragment);
    }
}
