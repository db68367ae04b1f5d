/*
 * Covers the Map tab. A tapped point appears on a place card whose name and details are filled in
 * by a hand-run address service, and the card then sends its place to the route arrival. Other
 * tests cover the install prompt without Play services, the device location filling the departure,
 * a found route drawn as markers, lines and circles, and a place returned by the autocomplete
 * picker. openMapTab reaches the tab by clicking its indicator, which exists because RealTabHost
 * lets the real TabHost build its tab widget.
 */
package telrano.viavienna;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import telrano.viavienna.geocoder.FetchAddressIntentService;
import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.adapters.LocationAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Clicks the fourth tab indicator and idles so the tab's content is laid out before the caller
     * asserts.
     */
    private static MainActivity openMapTab(boolean playServices) {
        MainActivity activity = AppTest.startMain(playServices);
        ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(3).performClick();
        AppTest.idle();
        return activity;
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mapTapShowsAPlaceThatBecomesTheArrival() {
        MainActivity activity = openMapTab(true);
        assertTrue(shown(activity, R.id.mapSearchBtn));
        // Tapping at 48.21, 16.37 shows the card before any address is known: a placeholder name
        // and the coordinates with five decimals, "48.21000, 16.37000".
        AppTest.map(activity).click(new LatLng(48.21, 16.37));
        assertTrue(shown(activity, R.id.mapPlaceCard));
        assertEquals("Unknown place", AppTest.text(activity, R.id.mapPlaceName));
        assertEquals("48.21000, 16.37000", AppTest.text(activity, R.id.mapPlaceDetails));

        // The tap also started the address-fetch service. Run with one three-line address, it
        // makes the first line the name and joins the other two with ", ".
        Intent fetch = shadowOf(activity.getApplication()).getNextStartedService();
        DeviceGeocoder.addresses = Arrays.asList(DeviceGeocoder.address(48.2101, 16.3702, "Graben 1", "1010 Wien", "Austria"));
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).handleIntent();
        AppTest.idle();
        assertEquals("Graben 1", AppTest.text(activity, R.id.mapPlaceName));
        assertEquals("1010 Wien, Austria", AppTest.text(activity, R.id.mapPlaceDetails));

        // Tapping the card switches to the Route tab and puts its place into the arrival label.
        AppTest.click(activity, R.id.mapPlaceCard);
        assertEquals("Route", ((TabHost) activity.findViewById(R.id.tabHost)).getCurrentTabTag());
        assertEquals("Graben 1", AppTest.text(activity, R.id.routeArrivalLabel));
    }

    @Test
    public void withoutPlayServicesTheMapTabOffersTheInstall() {
        // Passing false skips installing Play services, so the tab shows the install prompt, whose
        // button opens the Play Store page of the services package.
        MainActivity activity = openMapTab(false);
        assertEquals("The map needs Google Play services. Please install them.", AppTest.text(activity, R.id.mapInstallMessage));
        assertEquals("Install", AppTest.text(activity, R.id.mapInstallBtn));
        AppTest.click(activity, R.id.mapInstallBtn);
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms",
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deviceLocationFillsTheDeparture() {
        // The permission and the enabled GPS provider are set before openMapTab starts the
        // activity.
        shadowOf(AppTest.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) AppTest.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = openMapTab(true);
        // The my-location button stays hidden until the first fix arrives through giveLocation.
        assertTrue(!shown(activity, R.id.mapMyLocationBtn));
        AppTest.giveLocation(48.2085, 16.3725);
        assertEquals("My Location", AppTest.text(activity, R.id.routeDepartureLabel));
        assertTrue(shown(activity, R.id.mapMyLocationBtn));
        AppTest.click(activity, R.id.routeDepartureLabel);
        // Once a fix exists, the departure popup leads with My Location; RouteTest sees only three
        // items when no location is known.
        assertEquals("My Location", ((LocationAdapter.Item) AppTest.popupList().getItemAtPosition(0)).label);
    }

    @Test
    public void routeShowsOnTheMap() throws Exception {
        MainActivity activity = AppTest.startMain(true);
        AppTest.chooseStation(activity, R.id.routeDepartureLabel, "Praterstern");
        AppTest.chooseStation(activity, R.id.routeArrivalLabel, "Volkstheater");
        AppTest.click(activity, R.id.routeDateLabel);
        AppTest.clickItem(AppTest.popupList(), 1); // tomorrow, 8:00
        AppTest.click(activity, R.id.routeFindBtn);
        ListView routes = activity.findViewById(R.id.routeList);
        // The route search finishes off the main looper, so await polls until rows appear.
        AppTest.await(() -> routes.getAdapter().getCount() > 0);
        AppTest.clickItem(routes, 0);
        // Tapping a route opens its dialog, and the dialog's map button switches to the Map tab.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogRouteMapBtn).performClick();
        AppTest.idle();

        assertEquals("Map", ((TabHost) activity.findViewById(R.id.tabHost)).getCurrentTabTag());
        GoogleMap map = AppTest.map(activity);
        // Expected: two markers, the first at latitude 48.2183 within 1e-4, at least two
        // polylines, and at least two circles per polyline.
        assertEquals(2, map.markers.size());
        assertEquals(48.2183, map.markers.get(0).getPosition().latitude, 1e-4);
        assertTrue(map.polylines.size() >= 2);
        assertTrue(map.circles.size() >= map.polylines.size() * 2);
        assertTrue(shown(activity, R.id.mapRouteCard));
        // While a route is shown, the route card is visible and the search button is hidden.
        assertTrue(!shown(activity, R.id.mapSearchBtn));
    }

    @Test
    public void placeFromThePickerShowsOnTheCard() throws Exception {
        MainActivity activity = openMapTab(true);
        AppTest.click(activity, R.id.mapSearchBtn);
        Intent request = AppTest.started(activity);
        // The picker request restricts results to Austria.
        assertEquals("AT", request.getStringExtra(PlaceAutocomplete.EXTRA_COUNTRY));
        Intent result = new Intent()
            .putExtra(PlaceAutocomplete.EXTRA_NAME, "Albertina")
            .putExtra(PlaceAutocomplete.EXTRA_ADDRESS, "Albertina, Albertinaplatz 1, 1010 Wien")
            .putExtra(PlaceAutocomplete.EXTRA_LATLNG, new LatLng(48.2046, 16.3681));
        // Hands back a picker result by hand. The card drops the leading name from the address, so
        // "Albertina, Albertinaplatz 1, 1010 Wien" becomes "Albertinaplatz 1, 1010 Wien".
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_OK, result);
        AppTest.idle();
        assertEquals("Albertina", AppTest.text(activity, R.id.mapPlaceName));
        assertEquals("Albertinaplatz 1, 1010 Wien", AppTest.text(activity, R.id.mapPlaceDetails));
    }
}
