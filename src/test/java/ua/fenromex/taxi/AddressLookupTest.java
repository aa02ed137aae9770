package ua.fenromex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.fenromex.taxi.Common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AddressLookupTest {

    @Test
    public void theMapCentreGetsItsAddressFromLocationPhp() throws Exception {
        AppDriver.register("0501000301");
        MainActivity activity = AppDriver.launch();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentById(R.id.gmap)).getMapAsync(m -> map[0] = m);
        AppDriver.waitFor(() -> map[0] != null);

        map[0].dragCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.97262, 31.99468), 17));
        AppDriver.waitForText(activity.getWindow(), "Соборная, д. 10");
        assertEquals(new LatLng(46.9725, 31.9947), AppPrefs.NEW_ORDER.getFromLocation());
        assertEquals("Николаев", AppPrefs.CITY_NAME);

        // Outside every city of the server: no address, and the region is not served.
        map[0].dragCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.0, 35.0), 17));
        AppDriver.waitFor(() -> AppPrefs.CITY_NAME.equals(activity.getString(R.string.not_support_area)));
        AppDriver.waitForText(activity.getWindow(), activity.getString(R.string.address_not_found));
    }

    @Test
    public void theSearchScreenSuggestsStreetsAndResolvesTypedAddresses() throws Exception {
        AppDriver.register("0501000302");
        AppDriver.launch();
        // As MainActivity opens it for the pickup (message 27, 10001).
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("requestCode", 10001)).setup().get();
        EditText field = search.findViewById(R.id.search_field);
        ListView list = search.findViewById(R.id.search_results);

        field.setText("С");
        AppDriver.waitForText(search.getWindow(), "Садовая");
        AppDriver.waitForText(search.getWindow(), "Соборная");
        list.performItemClick(null, AppDriver.visibleTexts(list).indexOf("Соборная"), 0);
        assertEquals("Соборная, ", field.getText().toString());
        field.append("10");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.waitFor(() -> AppPrefs.NEW_ORDER.getFromLocation().equals(new LatLng(46.9725, 31.9947)));
        assertEquals("соборная", AppPrefs.NEW_ORDER.getFromStreet());
        assertEquals("10", AppPrefs.NEW_ORDER.getFromBuilding());

        // The screen goes on to the destination: a typed address, resolved by coordinates.php.
        field.setText("Адмиральская, 20");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.waitFor(search::isFinishing);
        assertEquals(new LatLng(46.9754, 31.996), AppPrefs.NEW_ORDER.getToLocation());
        assertTrue(AppPrefs.NEW_ORDER.getToStreet().startsWith("Адмиральская"));
    }
}
