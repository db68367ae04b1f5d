/*
 * Follows the lines screen opened from the departure label's popup: lines grouped under mode
 * headers, then one line's details with its two directions and its stops. A tapped stop travels
 * back through both screens into the departure label. The second test opens the details screen
 * directly for bus 2A and checks the colours of the weekday labels.
 */
package telrano.viavienna;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telrano.viavienna.ui.activities.LineDetailsActivity;
import telrano.viavienna.ui.activities.LinesActivity;
import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.adapters.LineAdapter;
import telrano.viavienna.ui.adapters.LineDetailsAdapter;
import telrano.viavienna.ui.adapters.LocationAdapter;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LinesTest {

    /**
     * Header rows show their label and line rows their name, so one call reads either kind.
     */
    private static String label(ListView list, int position) {
        LineAdapter.Item item = (LineAdapter.Item) list.getItemAtPosition(position);
        return item instanceof LineAdapter.HeaderItem ? ((LineAdapter.HeaderItem) item).label : ((LineAdapter.LineItem) item).name;
    }

    @Test
    public void lineStopBecomesTheDeparture() throws Exception {
        MainActivity activity = AppTest.startMain(true);
        Intent linesRequest = AppTest.choose(activity, R.id.routeDepartureLabel, LocationAdapter.Item.TYPE_LINE);
        LinesActivity lines = AppTest.open(linesRequest);

        ListView list = lines.findViewById(R.id.linesList);
        // Mode headers alternate with their lines, eleven rows in all; U1 sits at position 1 and
        // N25 at position 8.
        String[] expected = {"Underground", "U1", "U3", "Tram", "D", "Bus", "2A", "Night bus", "N25", "Train", "S1"};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], label(list, i));
        assertEquals(AppTest.color(R.color.lineU1), ((LineAdapter.LineItem) list.getItemAtPosition(1)).backgroundColor);
        assertEquals(AppTest.color(R.color.lineLabelNightBus), ((LineAdapter.LineItem) list.getItemAtPosition(8)).labelColor);

        // Tapping U1 starts the details screen for a result from the lines screen, not from the
        // main screen.
        AppTest.clickItem(list, 1);
        Intent detailsRequest = AppTest.started(lines);
        LineDetailsActivity details = AppTest.open(detailsRequest);
        assertEquals("Line U1", AppTest.text(details, R.id.linedetailsTitle));
        assertEquals("Südtiroler Platz-Hauptbahnhof", AppTest.text(details, R.id.linedetailsDirection));
        // The page label reads current direction over the number of directions; the directions
        // button flips to the other direction and back.
        assertEquals("1/2", AppTest.text(details, R.id.linedetailsPage));
        ListView stops = details.findViewById(R.id.linedetailsList);
        assertEquals(7, stops.getCount());
        LineDetailsAdapter.Item first = (LineDetailsAdapter.Item) stops.getItemAtPosition(0);
        assertEquals("Praterstern", first.stationName);
        assertEquals("N25, S1", first.connections);
        // The first, a middle and the last of the seven stops carry distinct types.
        assertEquals(LineDetailsAdapter.Item.STATION_FIRST, first.type);
        assertEquals(LineDetailsAdapter.Item.STATION_MID, ((LineDetailsAdapter.Item) stops.getItemAtPosition(3)).type);
        assertEquals(LineDetailsAdapter.Item.STATION_LAST, ((LineDetailsAdapter.Item) stops.getItemAtPosition(6)).type);
        assertEquals(AppTest.color(R.color.textDayWeekend), ((TextView) details.findViewById(R.id.linedetailsSunday)).getCurrentTextColor());

        AppTest.click(details, R.id.linedetailsDirectionsBtn);
        assertEquals("2/2", AppTest.text(details, R.id.linedetailsPage));
        assertEquals("Praterstern", AppTest.text(details, R.id.linedetailsDirection));
        AppTest.click(details, R.id.linedetailsDirectionsBtn);
        assertEquals("1/2", AppTest.text(details, R.id.linedetailsPage));

        // Tapping the fourth stop finishes the details screen. Results go back innermost first.
        // The lines screen must get the details result and finish before its own result can reach
        // the main screen, because handBack asserts that the finished activity is finishing.
        AppTest.clickItem(stops, 3);
        AppTest.handBack(lines, detailsRequest, details);
        AppTest.handBack(activity, linesRequest, lines);
        assertEquals("Stephansplatz", AppTest.text(activity, R.id.routeDepartureLabel));
    }

    @Test
    public void lineWithoutSundayServiceGreysSunday() throws Exception {
        // Scans line indices until the name is 2A; the loop expects that line to exist.
        int bus = 0;
        while (!AppTest.app().network.getLineName(bus).equals("2A")) bus++;
        // Passes bus and bus + 1 as the first and last line indices.
        LineDetailsActivity details = AppTest.open(new Intent(AppTest.app(), LineDetailsActivity.class)
            .putExtra(LineDetailsActivity.KEY_FIRSTLINEIX, bus).putExtra(LineDetailsActivity.KEY_LASTLINEIX, bus + 1));
        // For 2A, Sunday takes the disabled colour while Saturday and Friday keep the weekend and
        // weekday colours.
        assertEquals(AppTest.color(R.color.textDayDisabled), ((TextView) details.findViewById(R.id.linedetailsSunday)).getCurrentTextColor());
        assertEquals(AppTest.color(R.color.textDayWeekend), ((TextView) details.findViewById(R.id.linedetailsSaturday)).getCurrentTextColor());
        assertEquals(AppTest.color(R.color.textDayWeek), ((TextView) details.findViewById(R.id.linedetailsFriday)).getCurrentTextColor());
    }
}
