package telrano.viavienna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import telrano.viavienna.ui.activities.MainActivity;
import telrano.viavienna.ui.activities.StationsActivity;
import telrano.viavienna.ui.adapters.LocationAdapter;
import telrano.viavienna.ui.adapters.StationAdapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the host's part of starting activities, handing results back and waiting for the
 * app's threads.
 */
public class AppTest {
    /** The realtime server's address: a free port on this machine, where the realtime tests start their server. */
    public static final int REALTIME_PORT = freePort();

    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty("viavienna.backendUrl", "http://127.0.0.1:" + socket.getLocalPort() + "/monitor");
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static MainActivity startMain(boolean playServices) {
        return startMainController(playServices).get();
    }

    public static ActivityController<MainActivity> startMainController(boolean playServices) {
        if (playServices) Start.installPlayServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The Intent that the activity started for a result. */
    public static Intent started(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next.intent;
    }

    /** Starts the activity that the Intent names, as the host does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished activity's result back to the caller that started it with the Intent. */
    public static void handBack(Activity caller, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    public static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The list of the popup that was shown last. */
    public static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView();
    }

    /** Position of the first item of the list for which the test holds. */
    public static int position(ListView list, java.util.function.Predicate<Object> test) {
        for (int i = 0; i < list.getCount(); i++) if (test.test(list.getItemAtPosition(i))) return i;
        throw new IllegalArgumentException("no such item");
    }

    /** Picks the item of that type in the popup that the label opens; returns the Intent it started. */
    public static Intent choose(MainActivity activity, int labelId, int type) {
        click(activity, labelId);
        ListView popup = popupList();
        clickItem(popup, position(popup, item -> ((LocationAdapter.Item) item).type == type));
        return started(activity);
    }

    /** Picks a station on the stations screen that the label opens, through the popup's Station item. */
    public static void chooseStation(MainActivity activity, int labelId, String name) throws Exception {
        pickStation(activity, choose(activity, labelId, LocationAdapter.Item.TYPE_STATION), name);
    }

    /** Opens the stations screen that the request names, taps the station and hands it back. */
    public static void pickStation(MainActivity activity, Intent request, String name) throws Exception {
        StationsActivity stations = open(request);
        ListView list = stations.findViewById(R.id.stationsList);
        clickItem(list, stationPosition(list, name));
        handBack(activity, request, stations);
    }

    /** Position of the station in the stations screen's list, below its header. */
    public static int stationPosition(ListView list, String name) {
        return position(list, item -> item != null && ((StationAdapter.Item) item).name.equals(name));
    }

    /** Gives the device's GPS provider a location. */
    public static void giveLocation(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    public static int color(int id) {
        return app().getResources().getColor(id);
    }

    /** The map that the Map tab's view holds. */
    public static GoogleMap map(MainActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    public static ViaViennaApplication app() {
        return (ViaViennaApplication) RuntimeEnvironment.getApplication();
    }
}
