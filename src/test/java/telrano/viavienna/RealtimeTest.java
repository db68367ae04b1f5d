/*
 * Checks the realtime monitor with a local MonitorServer and without one. AppTest reserves
 * REALTIME_PORT and points the app's backend URL at it, so the first test only starts a server
 * there. The second test relies on nothing listening on that port.
 */
package telrano.viavienna;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import realtime.MonitorServer;
import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.adapters.MonitorAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    /**
     * Picks the station through the stations screen, then turns realtime on with its label.
     */
    private static MainActivity monitorRealtime(String station) throws Exception {
        MainActivity activity = AppTest.startMain(true);
        AppTest.click(activity, R.id.monitorStationLabel);
        AppTest.pickStation(activity, AppTest.started(activity), station);
        AppTest.click(activity, R.id.monitorRealtimeLabel);
        return activity;
    }

    @Test
    public void realtimeDeparturesComeFromTheServer() throws Exception {
        MonitorServer server = new MonitorServer(AppTest.app().network, AppTest.REALTIME_PORT);
        // Stopping the server in finally keeps a failed assertion from leaving the port bound.
        server.start();
        try {
            MainActivity activity = monitorRealtime("Stephansplatz");
            final ListView list = activity.findViewById(R.id.monitorList);
            AppTest.await(() -> list.getAdapter().getCount() > 0);
            MonitorAdapter.Item item = (MonitorAdapter.Item) list.getAdapter().getItem(0);
            assertEquals("U1", item.lineName);
            // info1 reads like "4 min" and info2 like "9, 14 min"; on failure the message shows
            // the actual text.
            assertTrue(item.info1, item.info1.matches("\\d+ min"));
            assertTrue(item.info2, item.info2.matches("\\d+, \\d+ min"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverNotAnsweringShowsServiceNotAvailable() throws Exception {
        MainActivity activity = monitorRealtime("Stephansplatz");
        AppTest.await(() -> AppTest.text(activity, R.id.monitorStatus).equals("The realtime service is not available."));
    }
}
