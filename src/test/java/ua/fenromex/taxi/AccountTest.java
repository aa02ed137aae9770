package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.fenromex.taxi.Common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void theBonusJournalComesFromBonusPhp() throws Exception {
        String key = AppDriver.register("0501000601");
        AppDriver.post("/client_ua/promo.php", "key", key, "promo_code", "СТАРТ50"); // as the bonus screen sends it
        MainActivity activity = AppDriver.launch();
        MainActivity.MainActivityHandler.obtainMessage(51, 1).sendToTarget();
        AppDriver.waitForText(activity.getWindow(), "Промокод СТАРТ50");
        AppDriver.waitForText(activity.getWindow(), "Начислено бонусов: 50.00");
    }

    @Test
    public void theCardScreenStoresTheCardThatWayForPayBound() throws Exception {
        String key = AppDriver.register("0501000602");
        AppDriver.post("/client_ua/email.php", "key", key, "client_email", "client@example.com"); // as the profile sends it
        AppDriver.cardApproved(key, "1a5e0c42-95d1-4f1b-8c15-2f7e61d0a915", "Visa", "411111******1111");

        MainActivity activity = AppDriver.launch();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
        AppDriver.waitForText(activity.getWindow(), "Привязана карта Visa 411111******1111");
        assertEquals("1a5e0c42-95d1-4f1b-8c15-2f7e61d0a915", AppPrefs.getCardParam(activity).recToken);
    }
}
