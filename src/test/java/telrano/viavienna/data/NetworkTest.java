/*
 * Tests route finding and line timetables on the network read from src/main/assets/vienna.dat,
 * which is loaded once for the whole class. Stations and lines are looked up by name with linear
 * scans of the network, and query times are built as local Calendar values with seconds and
 * milliseconds cleared. The cases cover a weekday route with a change of line, a short distance
 * walked with no vehicle, the limit on waiting for a first departure, and night waits that run
 * past midnight.
 */
package telrano.viavienna.data;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NetworkTest {
    /**
     * Shared by every test and only set in load, so the order of the tests does not matter.
     */
    private static Network network;

    @BeforeClass
    public static void load() throws Exception {
        // A relative path, so the tests must run from the directory that holds src/main/assets.
        try (InputStream is = new FileInputStream("src/main/assets/vienna.dat")) {
            network = new Network(is);
        }
    }

    static Calendar time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, seconds and milliseconds included, so equal arguments give
        // equal times; the month is zero-based, as Calendar.DECEMBER shows.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c;
    }

    private static Location station(String name) {
        for (int i = 0; i < network.stationCount; i++)
            if (network.getStationName(i).equals(name))
                return new Location(name, network.getStationLatitude(i), network.getStationLongitude(i));
        // A name not found in the network throws, so a misspelt station fails at once instead of
        // yielding a bogus start or end.
        throw new IllegalArgumentException(name);
    }

    private static int line(String name) {
        for (int i = 0; i < network.lineCount; i++) if (network.getLineName(i).equals(name)) return i;
        throw new IllegalArgumentException(name);
    }

    @Test
    public void weekdayRouteChangesLines() {
        // Tuesday, 8:00.
        Route[] routes = network.findRoutes(time(2026, Calendar.DECEMBER, 15, 8, 0), station("Praterstern"), station("Volkstheater"));
        assertTrue(routes.length > 0);
        Route route = routes[0];
        String first = null, last = null;
        for (Route.Segment segment : route.segments) {
            // Walking segments have LineTypeNull and are skipped, so first and last are the first
            // and last lines ridden.
            if (segment.lineType == Network.LineTypeNull) continue;
            if (first == null) first = segment.lineName;
            last = segment.lineName;
        }
        assertEquals("U1", first);
        assertEquals("U3", last);
        assertEquals("Praterstern", route.segments[0].stationNames[0]);
        Route.Segment end = route.segments[route.segments.length - 1];
        assertEquals("Volkstheater", end.stationNames[end.stationNames.length - 1]);
        // The first departure must be no earlier than 8:03, three minutes after the 8:00 query.
        assertTrue(!route.segments[0].departureTime.before(time(2026, Calendar.DECEMBER, 15, 8, 3)));
    }

    @Test
    public void nearbyPointsGetAWalkingRoute() {
        Location start = station("Stephansplatz");
        // About 0.002° north and 0.001° east, roughly 220 m and 75 m at this latitude, so about
        // 230 m from Stephansplatz.
        Location end = new Location("Point", start.latitude + 0.002, start.longitude + 0.001);
        Route[] routes = network.findRoutes(time(2026, Calendar.DECEMBER, 15, 8, 0), start, end);
        // A single segment with no line means the whole route is walked.
        assertEquals(1, routes[0].segments.length);
        assertEquals(Network.LineTypeNull, routes[0].segments[0].lineType);
        assertTrue(routes[0].totalMinutes > 0);
    }

    @Test
    public void noDepartureWithinTheAllowedWaitGivesNoRoute() {
        Location start = station("Südtiroler Platz-Hauptbahnhof");
        Location end = station("Volkstheater");
        // The first trains leave at 5:00: more than an hour after 2:00, within the hour after 4:30.
        assertEquals(0, network.findRoutes(time(2026, Calendar.DECEMBER, 15, 2, 0), start, end).length);
        assertTrue(network.findRoutes(time(2026, Calendar.DECEMBER, 15, 4, 30), start, end).length > 0);
    }

    @Test
    public void waitAcrossMidnightReadsTheNextDaysPlan() {
        int n25 = line("N25");
        // The night bus leaves at :00 and :30 in weekday nights, at :15 and :45 in weekend nights.
        assertEquals(10, network.getLineWaitingMinutes(n25, time(2026, Calendar.DECEMBER, 17, 23, 50), 60)); // Thursday
        // From Thursday 23:50 the next bus is at 0:00, a 10-minute wait; from Friday 23:50 the
        // 23:45 bus has gone and the next is at 0:15, 25 minutes.
        assertEquals(25, network.getLineWaitingMinutes(n25, time(2026, Calendar.DECEMBER, 18, 23, 50), 60)); // Friday
        assertEquals(25, network.getLineWaitingMinutes(n25, time(2026, Calendar.DECEMBER, 19, 23, 50), 60)); // Saturday
        assertEquals(10, network.getLineWaitingMinutes(n25, time(2026, Calendar.DECEMBER, 20, 23, 50), 60)); // Sunday
        // At noon the night bus has no departure within the 60 minutes given as the last argument,
        // which yields -1.
        assertEquals(-1, network.getLineWaitingMinutes(n25, time(2026, Calendar.DECEMBER, 17, 12, 0), 60));
    }
}
