/*
 * Tests RTParser on small JSON monitor responses built by string helpers: one monitor holding
 * lines, each with name, towards, type and a list of departures. The cases cover a departure
 * without departureTime.timeReal, vehicle fields that replace the line's own, and a line with no
 * name.
 */
package telrano.viavienna.rtmon;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class RTParserTest {

    /**
     * A null name leaves the name key out entirely; towards and type are always Leopoldau and
     * ptMetro.
     */
    private static String line(String name, String departures) {
        return "{" + (name == null ? "" : "\"name\":\"" + name + "\",")
            + "\"towards\":\"Leopoldau\",\"type\":\"ptMetro\",\"departures\":{\"departure\":[" + departures + "]}}";
    }

    private static String departure(boolean timeReal, int countdown, String vehicle) {
        // timeReal is added only on request, with a fixed timestamp; vehicle is raw JSON inserted
        // as given.
        return "{\"departureTime\":{" + (timeReal ? "\"timeReal\":\"2026-12-17T08:00:00.000+0100\"," : "")
            + "\"countdown\":" + countdown + "}" + (vehicle == null ? "" : ",\"vehicle\":" + vehicle) + "}";
    }

    private static List<RTParser.Departure> parse(String... lines) throws Exception {
        return new RTParser().parse("{\"data\":{\"monitors\":[{\"lines\":[" + String.join(",", lines) + "]}]}}");
    }

    @Test
    public void departureWithoutTimeRealIsDropped() throws Exception {
        // The countdown-2 departure has no timeReal and is dropped, so the single result must be
        // the countdown-5 one.
        List<RTParser.Departure> departures = parse(line("U1", departure(false, 2, null) + "," + departure(true, 5, null)));
        assertEquals(1, departures.size());
        assertEquals(5, departures.get(0).countdown);
        assertEquals("U1", departures.get(0).name);
        assertEquals("Leopoldau", departures.get(0).towards);
        assertEquals("ptMetro", departures.get(0).type);
    }

    @Test
    public void vehicleValuesOverrideTheLines() throws Exception {
        List<RTParser.Departure> departures = parse(line("U1",
            departure(true, 3, "{\"name\":\"E\",\"towards\":\"Praterstern\",\"type\":\"ptBusCity\"}")));
        assertEquals("E", departures.get(0).name);
        assertEquals("Praterstern", departures.get(0).towards);
        assertEquals("ptBusCity", departures.get(0).type);
    }

    @Test
    public void lineWithoutNameDropsItsDepartures() throws Exception {
        List<RTParser.Departure> departures = parse(line(null, departure(true, 1, null)), line("U3", departure(true, 4, null)));
        assertEquals(1, departures.size());
        assertEquals("U3", departures.get(0).name);
    }
}
