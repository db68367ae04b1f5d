/*
 * Exercises the Route tab with real searches between Praterstern and Volkstheater. It covers date
 * and time choice, the list of found routes, the route dialog, input checks before a search, the
 * rate prompt, and state kept across recreation. Searches end off the main looper, so find waits
 * through AppTest.await for either rows or the no-route status. tripFound takes the activity
 * controller so one test can later recreate that same activity.
 */
package telrano.viavienna;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.util.Calendar;

import telrano.viavienna.data.Place;
import telrano.viavienna.ui.activities.AddressActivity;
import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.adapters.DateAdapter;
import telrano.viavienna.ui.adapters.RouteTitleAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** Picks the first weekday the date popup offers, then the time in the time dialog. */
    private static void chooseWeekday(MainActivity activity, int hour, int minute) {
        // The popup offers five dates, Today/Now and Tomorrow first. Items without a date are
        // skipped, and the first Monday-to-Friday date is taken.
        AppTest.click(activity, R.id.routeDateLabel);
        ListView dates = AppTest.popupList();
        assertEquals(5, dates.getCount());
        assertEquals("Today/Now", ((DateAdapter.Item) dates.getItemAtPosition(0)).label);
        assertEquals("Tomorrow", ((DateAdapter.Item) dates.getItemAtPosition(1)).label);
        AppTest.clickItem(dates, AppTest.position(dates, i -> {
            Calendar date = ((DateAdapter.Item) i).date;
            return date != null && date.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && date.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
        }));
        // After a date is picked, the time label reads 08:00, before the time dialog is used.
        assertEquals("08:00", AppTest.text(activity, R.id.routeTimeLabel));
        AppTest.click(activity, R.id.routeTimeLabel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialogTimeHour)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.dialogTimeMinute)).setValue(minute);
        dialog.findViewById(R.id.dialogTimeOKBtn).performClick();
        AppTest.idle();
        // The label is zero-padded: hour 8 and minute 15 give "08:15", and hour 2 and minute 0
        // give "02:00".
        assertEquals(String.format("%02d:%02d", hour, minute), AppTest.text(activity, R.id.routeTimeLabel));
    }

    private static ListView find(MainActivity activity) throws InterruptedException {
        AppTest.click(activity, R.id.routeFindBtn);
        ListView routes = activity.findViewById(R.id.routeList);
        // Waiting for either outcome lets a search that finds nothing end without failing on
        // await's 10 s timeout.
        AppTest.await(() -> routes.getAdapter().getCount() > 0 || AppTest.text(activity, R.id.routeStatus).equals("No route found."));
        return routes;
    }

    private static MainActivity tripFound(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        AppTest.chooseStation(activity, R.id.routeDepartureLabel, "Praterstern");
        AppTest.chooseStation(activity, R.id.routeArrivalLabel, "Volkstheater");
        // The trip is set to 08:15 on a weekday. find's list is not kept here; callers read
        // routeList themselves.
        chooseWeekday(activity, 8, 15);
        find(activity);
        return activity;
    }

    @Test
    public void findListsRoutesWithTimesChipsAndMinutes() throws Exception {
        MainActivity activity = tripFound(AppTest.startMainController(true));
        ListView routes = activity.findViewById(R.id.routeList);
        // One to three routes are expected. Times compare as strings because they are zero-padded
        // HH:mm, e.g. "08:21" >= "08:15".
        assertTrue(routes.getCount() >= 1 && routes.getCount() <= 3);
        View row = routes.getAdapter().getView(0, null, routes);
        String departure = ((TextView) row.findViewById(R.id.itemroutetitleDepartureTime)).getText().toString();
        assertTrue(departure.compareTo("08:15") >= 0);
        assertTrue(((TextView) row.findViewById(R.id.itemroutetitleArrivalTime)).getText().toString().compareTo(departure) > 0);
        // The title row holds line chips with an image between them: U1, image, U3.
        LinearLayout chips = row.findViewById(R.id.itemroutetitleTitle);
        assertEquals("U1", ((TextView) chips.getChildAt(0).findViewById(R.id.routeTitleLineText)).getText().toString());
        assertTrue(chips.getChildAt(1) instanceof ImageView);
        assertEquals("U3", ((TextView) chips.getChildAt(2).findViewById(R.id.routeTitleLineText)).getText().toString());
        RouteTitleAdapter.Item item = (RouteTitleAdapter.Item) routes.getItemAtPosition(0);
        assertEquals(String.valueOf(item.route.totalMinutes), ((TextView) row.findViewById(R.id.itemroutetitleMins)).getText().toString());

        // Swapping exchanges the two labels and empties the route list.
        AppTest.click(activity, R.id.routeSwapBtn);
        assertEquals("Volkstheater", AppTest.text(activity, R.id.routeDepartureLabel));
        assertEquals("Praterstern", AppTest.text(activity, R.id.routeArrivalLabel));
        assertEquals(0, routes.getCount());
    }

    @Test
    public void findChecksTheTripAndReportsNoRoute() throws Exception {
        MainActivity activity = AppTest.startMain(true);
        // With nothing chosen, the swap button is gone and Find only shows a toast about the
        // missing departure.
        assertEquals(View.GONE, activity.findViewById(R.id.routeSwapBtn).getVisibility());
        AppTest.click(activity, R.id.routeFindBtn);
        assertEquals("Please select a departure.", ShadowToast.getTextOfLatestToast());

        // A saved recent place at Salzburg's coordinates, far from Vienna.
        ViaViennaApplication.saveRecentPlaces(activity, new Place[] {
            new Place(null, "Salzburg", null, 47.8095, 13.0550, System.currentTimeMillis())});
        AppTest.click(activity, R.id.routeDepartureLabel);
        ListView popup = AppTest.popupList();
        // Without a known location, position 2 of the popup is the address item; on the address
        // screen, position 1 is Salzburg below the header.
        assertEquals(3, popup.getCount()); // no location yet: station, line, address
        AppTest.clickItem(popup, 2);
        Intent request = AppTest.started(activity);
        AddressActivity address = AppTest.open(request);
        AppTest.clickItem((ListView) address.findViewById(R.id.addressList), 1);
        AppTest.handBack(activity, request, address);
        assertEquals("Salzburg", AppTest.text(activity, R.id.routeDepartureLabel));
        AppTest.click(activity, R.id.routeFindBtn);
        // Find rejects the Salzburg departure with a distance toast, before the arrival is looked
        // at.
        assertEquals("The departure is more than 25 km from Vienna.", ShadowToast.getTextOfLatestToast());

        AppTest.chooseStation(activity, R.id.routeDepartureLabel, "Südtiroler Platz-Hauptbahnhof");
        AppTest.click(activity, R.id.routeFindBtn);
        assertEquals("Please select an arrival.", ShadowToast.getTextOfLatestToast());

        AppTest.chooseStation(activity, R.id.routeArrivalLabel, "Volkstheater");
        // A weekday at 02:00; this search is expected to end with "No route found."
        chooseWeekday(activity, 2, 0);
        find(activity);
        assertEquals("No route found.", AppTest.text(activity, R.id.routeStatus));
    }

    @Test
    public void routeDialogShowsStationsWalksAndRides() throws Exception {
        MainActivity activity = tripFound(AppTest.startMainController(true));
        ListView routes = activity.findViewById(R.id.routeList);
        RouteTitleAdapter.Item item = (RouteTitleAdapter.Item) routes.getItemAtPosition(0);
        AppTest.clickItem(routes, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(item.route.totalMinutes + " min", ((TextView) dialog.findViewById(R.id.dialogRouteMins)).getText().toString());
        ExpandableListView list = dialog.findViewById(R.id.dialogRouteList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Groups alternate stations and segments, starting and ending with a station: three
        // segments give 2 × 3 + 1 = 7 groups.
        assertEquals(2 * item.route.segments.length + 1, adapter.getGroupCount());

        View start = adapter.getGroupView(0, false, null, list);
        assertEquals("Praterstern", ((TextView) start.findViewById(R.id.itemRouteStationName)).getText().toString());
        // Group 1 is the first ride, U1 toward Südtiroler Platz-Hauptbahnhof over 3 stops. Its 2
        // children are the stops in between, Nestroyplatz first.
        View ride = adapter.getGroupView(1, false, null, list);
        assertEquals(View.VISIBLE, ride.findViewById(R.id.itemRouteLine).getVisibility());
        assertEquals("U1", ((TextView) ride.findViewById(R.id.itemRouteLineText)).getText().toString());
        assertEquals("Südtiroler Platz-Hauptbahnhof, 3 stops", ((TextView) ride.findViewById(R.id.itemRouteLineDestination)).getText().toString());
        assertEquals(2, adapter.getChildrenCount(1));
        View stop = adapter.getChildView(1, 0, false, null, list);
        assertEquals("Nestroyplatz", ((TextView) stop.findViewById(R.id.itemRouteTransitName)).getText().toString());
        // Group 3 is a walk, whose distance text ends in "m".
        View walk = adapter.getGroupView(3, false, null, list);
        assertEquals(View.VISIBLE, walk.findViewById(R.id.itemRouteWalk).getVisibility());
        assertTrue(((TextView) walk.findViewById(R.id.itemRouteWalkDistance)).getText().toString().endsWith("m"));
        View end = adapter.getGroupView(adapter.getGroupCount() - 1, false, null, list);
        assertEquals("Volkstheater", ((TextView) end.findViewById(R.id.itemRouteStationName)).getText().toString());

        dialog.findViewById(R.id.dialogRouteCloseBtn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateDialogComesOnceAfterSevenActiveDays() throws Exception {
        // Writes a version-2 globals file before the activity starts, filled so that the first
        // route tap shows the rate dialog. The third int is today's day number: milliseconds since
        // the epoch divided by 86,400,000.
        try (ObjectOutputStream out = new ObjectOutputStream(AppTest.app().openFileOutput(ViaViennaApplication.GLOBALS_FILENAME, 0))) {
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt((int) (System.currentTimeMillis() / 86400000L));
            out.writeInt(7);
            out.writeBoolean(false);
        }
        MainActivity activity = tripFound(AppTest.startMainController(true));
        ListView routes = activity.findViewById(R.id.routeList);
        AppTest.clickItem(routes, 0);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.dialogRateRateBtn));
        // The rate button opens the app's Play Store page. The next tap on the same route shows
        // the route dialog, so the prompt comes only once.
        rate.findViewById(R.id.dialogRateRateBtn).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=telrano.viavienna",
            shadowOf(activity).getNextStartedActivity().getDataString());
        AppTest.clickItem(routes, 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogRouteList));
    }

    @Test
    public void recreatingKeepsTheState() throws Exception {
        ActivityController<MainActivity> controller = AppTest.startMainController(true);
        MainActivity activity = tripFound(controller);
        AppTest.click(activity, R.id.monitorStationLabel);
        AppTest.pickStation(activity, AppTest.started(activity), "Karlsplatz");
        AppTest.click(activity, R.id.monitorRealtimeLabel);
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag("Monitor");
        String date = AppTest.text(activity, R.id.routeDateLabel);
        int routeCount = ((ListView) activity.findViewById(R.id.routeList)).getCount();

        // recreate on the same controller destroys and rebuilds the activity. The checks that
        // follow expect a new instance with the same tab, monitor station, realtime icon, date,
        // time, trip and route count.
        MainActivity recreated = controller.recreate().get();
        AppTest.idle();
        assertTrue(recreated != activity);
        assertEquals("Monitor", ((TabHost) recreated.findViewById(R.id.tabHost)).getCurrentTabTag());
        assertEquals("Karlsplatz", AppTest.text(recreated, R.id.monitorStationLabel));
        // The realtime icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_check1, shadowOf(((ImageView) recreated.findViewById(R.id.monitorRealtimeIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(date, AppTest.text(recreated, R.id.routeDateLabel));
        assertEquals("08:15", AppTest.text(recreated, R.id.routeTimeLabel));
        assertEquals("Praterstern", AppTest.text(recreated, R.id.routeDepartureLabel));
        assertEquals("Volkstheater", AppTest.text(recreated, R.id.routeArrivalLabel));
        assertEquals(routeCount, ((ListView) recreated.findViewById(R.id.routeList)).getCount());
    }
}
