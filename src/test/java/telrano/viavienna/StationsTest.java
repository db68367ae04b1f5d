/*
 * Robolectric tests of the station screens: the departure monitor on the main screen, and
 * StationsActivity with its full list, search, favourites, nearby list and back button. Each test
 * drives the activities through AppTest helpers and reads results both from the adapters' Item
 * objects and from freshly built row views, so it checks the data a list holds as well as what a
 * row shows. The favourite test marks a station in one StationsActivity and reads it back in a new
 * one, so it relies on the mark outliving the destroyed screen.
 */
package telrano.viavienna;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.activities.StationsActivity;
import telrano.viavienna.ui.adapters.MonitorAdapter;
import telrano.viavienna.ui.adapters.StationAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    /**
     * setClass fills in the target, so callers pass only extras, as the nearby test does with
     * Latitude and Longitude.
     */
    private static StationsActivity openStations(Intent intent) throws Exception {
        return AppTest.open(intent.setClass(AppTest.app(), StationsActivity.class));
    }

    /**
     * Casts the row at that station's position to StationAdapter.Item, so a row of another type
     * there would throw ClassCastException.
     */
    private static StationAdapter.Item item(ListView list, String name) {
        return (StationAdapter.Item) list.getItemAtPosition(AppTest.stationPosition(list, name));
    }

    @Test
    public void monitorShowsPlannedDeparturesOfTheChosenStation() throws Exception {
        MainActivity activity = AppTest.startMain(true);
        AppTest.click(activity, R.id.monitorStationLabel);
        AppTest.pickStation(activity, AppTest.started(activity), "Schwedenplatz");
        assertEquals("Schwedenplatz", AppTest.text(activity, R.id.monitorStationLabel));

        ListView monitor = activity.findViewById(R.id.monitorList);
        // The monitor list may fill only after the pick returns, so the test waits until the
        // adapter has rows before it reads them.
        AppTest.await(() -> monitor.getAdapter().getCount() > 0);
        MonitorAdapter.Item first = (MonitorAdapter.Item) monitor.getAdapter().getItem(0);
        assertEquals("U1", first.lineName);
        assertEquals("Praterstern", first.lineDestination);
        // Only the HH:MM shape of both times is checked, not their values.
        assertTrue(first.info1.matches("\\d\\d:\\d\\d") && first.info2.matches("\\d\\d:\\d\\d"));
        // Row 2 is the 2A bus, so rows 0 and 2 give one U1 row and one bus row for the colour
        // check below.
        MonitorAdapter.Item bus = (MonitorAdapter.Item) monitor.getAdapter().getItem(2);
        assertEquals("2A", bus.lineName);
        assertEquals("Burgring", bus.lineDestination);

        // Each row keeps its own line colour.
        View row0 = monitor.getAdapter().getView(0, null, monitor);
        View row2 = monitor.getAdapter().getView(2, null, monitor);
        // Each row is built with a null convertView, so neither can reuse the other's view; each
        // icon background must still report its own line colour.
        int color0 = ((GradientDrawable) row0.findViewById(R.id.itemMonitorIconBackground).getBackground()).getColor().getDefaultColor();
        int color2 = ((GradientDrawable) row2.findViewById(R.id.itemMonitorIconBackground).getBackground()).getColor().getDefaultColor();
        assertEquals(AppTest.color(R.color.lineU1), color0);
        assertEquals(AppTest.color(R.color.lineBus), color2);
    }

    @Test
    public void monitorLoopEndsWhenTheScreenIsDestroyedWhilePaused() throws Exception {
        ActivityController<MainActivity> controller = AppTest.startMainController(true);
        // Reads the private monitorLoop thread by reflection, so renaming that field in
        // MainActivity breaks this test.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("monitorLoop");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(controller.get());
        controller.pause().stop();
        // Waits until the loop is parked in WAITING after pause and stop, so destroy is tested on
        // a blocked thread rather than one in the middle of a pass.
        AppTest.await(() -> loop.getState() == Thread.State.WAITING);
        controller.destroy();
        // join waits at most two seconds; a loop still alive after that fails the test.
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void listsEveryStationOnceAndSearches() throws Exception {
        StationsActivity stations = openStations(new Intent());
        ListView list = stations.findViewById(R.id.stationsList);
        int count = AppTest.app().network.stationCount - 1; // the two Stephansplatz platforms are one
        // One row more than the station count, for the header row at position 0, which the nearby
        // test also skips by starting at 1.
        assertEquals(count + 1, list.getCount());
        assertEquals(count + " stations", ((TextView) stations.findViewById(R.id.itemHeader)).getText().toString());
        assertEquals("U1, 2A, N25", item(list, "Schwedenplatz").connections);

        ((EditText) stations.findViewById(R.id.stationsSearch)).setText("PLATZ");
        // The search runs once the main looper is idle; upper-case "PLATZ" still matches names
        // spelled with "platz", so matching ignores case.
        AppTest.idle();
        assertEquals("11 results", ((TextView) stations.findViewById(R.id.itemHeader)).getText().toString());
        int position = AppTest.stationPosition(list, "Rathausplatz/Burgtheater");
        TextView name = list.getAdapter().getView(position, null, list).findViewById(R.id.itemStationName);
        Spanned spanned = (Spanned) name.getText();
        // Takes the first ForegroundColorSpan, so the name must carry a highlight for the match.
        ForegroundColorSpan span = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        // In "Rathausplatz/Burgtheater" the match "platz" starts at index 7 and ends before 12, so
        // the span must cover exactly those five characters.
        assertEquals(7, spanned.getSpanStart(span));
        assertEquals(12, spanned.getSpanEnd(span));
    }

    @Test
    public void favouriteStaysMarkedAndIsListed() throws Exception {
        // Built here rather than through openStations, so the controller can take this screen
        // through pause, stop and destroy before a second one opens.
        ActivityController<StationsActivity> controller = Robolectric.buildActivity(StationsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.stationsList);
        int position = AppTest.stationPosition(list, "Karlsplatz");
        ImageView star = list.getAdapter().getView(position, null, list).findViewById(R.id.itemStationFavoriteBtn);
        star.performClick();
        // The star must switch to ic_star1 on the click itself, without the list being rebuilt.
        assertEquals(R.drawable.ic_star1, shadowOf(star.getDrawable()).getCreatedFromResId());
        controller.pause().stop().destroy();

        // A new activity must still show Karlsplatz as a favourite after the first one was
        // destroyed.
        StationsActivity again = openStations(new Intent());
        ListView list2 = again.findViewById(R.id.stationsList);
        assertTrue(item(list2, "Karlsplatz").favorite);
        assertFalse(item(list2, "Praterstern").favorite);
        AppTest.click(again, R.id.stationsFavoritesBtn);
        // Two rows with the favourites filter on: the header and Karlsplatz, which matches "1
        // favorite".
        assertEquals(2, list2.getCount());
        assertEquals("1 favorite", ((TextView) again.findViewById(R.id.itemHeader)).getText().toString());
    }

    @Test
    public void nearbyListsStationsWithin750mNearestFirst() throws Exception {
        // Without the Latitude and Longitude extras the nearby button is hidden.
        assertEquals(View.GONE, openStations(new Intent()).findViewById(R.id.stationsNearbyBtn).getVisibility());
        // With these coordinates Stephansplatz must be the nearest station, the first row after
        // the header.
        StationsActivity stations = openStations(new Intent().putExtra("Latitude", 48.2085).putExtra("Longitude", 16.3722));
        AppTest.click(stations, R.id.stationsNearbyBtn);
        ListView list = stations.findViewById(R.id.stationsList);
        assertEquals("Stephansplatz", ((StationAdapter.Item) list.getItemAtPosition(1)).name);
        int previous = -1;
        // From position 1, past the header, proximity must never fall and never exceed 750, so the
        // list is nearest-first and within range.
        for (int i = 1; i < list.getCount(); i++) {
            int proximity = ((StationAdapter.Item) list.getItemAtPosition(i)).proximity;
            assertTrue(previous <= proximity && proximity <= 750);
            previous = proximity;
        }
        assertEquals((list.getCount() - 1) + " stations nearby", ((TextView) stations.findViewById(R.id.itemHeader)).getText().toString());
    }

    @Test
    public void backReturnsNothing() throws Exception {
        StationsActivity stations = openStations(new Intent());
        AppTest.click(stations, R.id.stationsBackBtn);
        assertTrue(stations.isFinishing());
        // Back finishes the screen with RESULT_CANCELED and no result intent, so the caller
        // receives no station.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stations).getResultCode());
        assertNull(shadowOf(stations).getResultIntent());
    }
}
