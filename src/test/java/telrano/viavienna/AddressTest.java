/*
 * Drives the address screen from its recent-places list, through a geocoder search, to the chosen
 * place landing in the main screen's arrival label and in the saved recent places. A search starts
 * an intent service that the test runs by hand. DeviceGeocoder's static address list must
 * therefore be filled before handleIntent. The second test checks that empty text and a device
 * without a network start no service.
 */
package telrano.viavienna;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import telrano.viavienna.data.Place;
import telrano.viavienna.geocoder.SearchAddressIntentService;
import telrano.viavienna.ui.activities.AddressActivity;
import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.adapters.AddressAdapter;
import telrano.viavienna.ui.adapters.LocationAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to age the saved recent places.
     */
    private static final long DAY = 86400000L;

    /**
     * Types the text and fires the keyboard's search action as a user would; the idle lets posted
     * UI work finish before the caller asserts.
     */
    private static void search(AddressActivity activity, String text) {
        EditText search = activity.findViewById(R.id.addressSearch);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTest.idle();
    }

    /**
     * Entries start at position 1, below the header row.
     */
    private static AddressAdapter.Item item(AddressActivity activity, int position) {
        return (AddressAdapter.Item) ((ListView) activity.findViewById(R.id.addressList)).getItemAtPosition(position);
    }

    @Test
    public void searchedAddressBecomesTheArrivalAndARecentPlace() throws Exception {
        long now = System.currentTimeMillis();
        // One place is 2 days old and one is 40 days old. Only the newer one is listed below the
        // header, so the list counts 2 rows.
        ViaViennaApplication.saveRecentPlaces(AppTest.app(), new Place[] {
            new Place(null, "Prater", "1020 Wien", 48.2166, 16.3958, now - 2 * DAY),
            new Place(null, "Flughafen", "1300 Schwechat", 48.1103, 16.5697, now - 40 * DAY)});
        MainActivity main = AppTest.startMain(true);
        AppTest.giveLocation(48.2085, 16.3725);

        Intent request = AppTest.choose(main, R.id.routeArrivalLabel, LocationAdapter.Item.TYPE_ADDRESS);
        AddressActivity address = AppTest.open(request);
        ListView list = address.findViewById(R.id.addressList);
        assertEquals(2, list.getCount());
        assertEquals("Prater", item(address, 1).name);
        assertEquals("Recently searched", AppTest.text(address, R.id.itemHeader));

        search(address, "Graben");
        Intent service = shadowOf(AppTest.app()).getNextStartedService();
        // The typed text reaches the service with ", Vienna, Austria" appended.
        assertEquals("Graben, Vienna, Austria", service.getStringExtra("SearchText"));
        assertEquals("Searching…", AppTest.text(address, R.id.itemHeader));
        // Of three geocoder answers, two results are expected: the third address (1010 Wien) comes
        // first, the first (8020 Graz) comes second, and Grabenstraße at 47.07/15.44 is left out.
        DeviceGeocoder.addresses = Arrays.asList(
            DeviceGeocoder.address(48.2000, 16.3600, "Graben", "8020 Graz"),
            DeviceGeocoder.address(47.0707, 15.4395, "Grabenstraße", "8010 Graz"),
            DeviceGeocoder.address(48.2087, 16.3710, "Graben", "1010 Wien"));
        Robolectric.buildIntentService(SearchAddressIntentService.class, service).handleIntent();
        AppTest.idle();
        assertEquals("2 results", AppTest.text(address, R.id.itemHeader));
        assertEquals("1010 Wien", item(address, 1).details);
        assertEquals("8020 Graz", item(address, 2).details);

        AppTest.clickItem(list, 1);
        AppTest.handBack(main, request, address);
        assertEquals("Graben", AppTest.text(main, R.id.routeArrivalLabel));
        // The chosen place is stored first, next to both older ones, so the 40-day-old place stays
        // in storage although the list hid it.
        Place[] recent = ViaViennaApplication.readRecentPlaces(AppTest.app());
        assertEquals(3, recent.length);
        assertEquals("1010 Wien", recent[0].details);
    }

    @Test
    public void emptySearchStartsNothingAndOfflineSaysSo() throws Exception {
        AddressActivity address = AppTest.open(new Intent(AppTest.app(), AddressActivity.class));
        assertEquals("No recent places", AppTest.text(address, R.id.itemHeader));
        search(address, "");
        // getNextStartedService removes what it returns, so null here means the empty search
        // started nothing.
        assertNull(shadowOf(AppTest.app()).getNextStartedService());
        ConnectivityManager connectivity = (ConnectivityManager) AppTest.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search(address, "Graben");
        assertNull(shadowOf(AppTest.app()).getNextStartedService());
        assertEquals("The device is offline.", AppTest.text(address, R.id.itemHeader));
    }
}
