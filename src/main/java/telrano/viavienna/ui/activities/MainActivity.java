/*
 * Runs the app's main screen as four tabs: app info, a departure monitor for one station, a route
 * finder, and a map. onCreate builds every tab and restores monitor and route inputs from the
 * saved Bundle, then starts a background MonitorLoop whose messages come back through
 * MonitorLoopHandler on the UI thread. A Find click starts a FindRouteThread whose routes come
 * back through FindRouteHandler. Location fixes from the Google Play services client feed the
 * shared current coordinates, the route departure and the map. Four lock objects guard the
 * location, monitor, route and map state. The lifecycle methods connect, resume, pause and tear
 * down the client, the loop, the ads and the MapView in matching pairs.
 */
package telrano.viavienna.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import telrano.viavienna.R;
import telrano.viavienna.ViaViennaApplication;
import telrano.viavienna.data.GeoUtil;
import telrano.viavienna.data.Globals;
import telrano.viavienna.data.Location;
import telrano.viavienna.data.Network;
import telrano.viavienna.data.Place;
import telrano.viavienna.data.Route;
import telrano.viavienna.geocoder.FetchAddressIntentService;
import telrano.viavienna.threads.FindRouteThread;
import telrano.viavienna.threads.MonitorLoop;
import telrano.viavienna.ui.adapters.DateAdapter;
import telrano.viavienna.ui.adapters.LocationAdapter;
import telrano.viavienna.ui.adapters.MonitorAdapter;
import telrano.viavienna.ui.adapters.RouteAdapter;
import telrano.viavienna.ui.adapters.RouteTitleAdapter;
import telrano.viavienna.ui.util.Formatter;
import telrano.viavienna.ui.util.Renderer;

/**
 * Acts as its own Google API connection callback, fused location listener, location source for the
 * map's my-location layer, and map-ready callback. So one set of fields links location fixes,
 * route inputs and map overlays. Many UI listeners are anonymous inner classes that read and write
 * these fields under the lock objects below.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        LocationListener,
        LocationSource,
        OnMapReadyCallback {
    // App Constants.
    private static final String KEY_MONITORREALTIME = "MonitorRealtime";
    /**
     * Keys into the saved-instance Bundle. onSaveInstanceState writes every one of them and
     * onCreate reads them back. A renamed key makes previously saved state fall back to the
     * defaults chosen in onCreate.
     */
    private static final String KEY_MONITORSTATIONINDEX = "MonitorStationIndex";
    private static final String KEY_ROUTEDATETIME = "RouteDateTime";
    private static final String KEY_ROUTEDEPARTURE = "RouteDeparture";
    private static final String KEY_ROUTEARRIVAL = "RouteArrival";
    private static final String KEY_ROUTES = "Routes";
    private static final String KEY_TAB = "Tab";
    /**
     * Tab tags serve both as TabSpec tags and as the value saved under KEY_TAB, so
     * setCurrentTabByTag can restore the tab by the same string.
     */
    private static final String TAB_INFO = "Info";
    private static final String TAB_MONITOR = "Monitor";
    private static final String TAB_ROUTE = "Route";
    private static final String TAB_MAP = "Map";
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them. The
     * same picker activity gives a departure or an arrival depending on which code launched it.
     * The location-settings resolution uses request code 0, which matches none of these.
     */
    private static final int REQ_MONITORSTATION = 1001;
    private static final int REQ_DEPARTURESTATION = 2001;
    private static final int REQ_DEPARTURELINE = 2002;
    private static final int REQ_DEPARTUREADDRESS = 2003;
    private static final int REQ_ARRIVALSTATION = 3001;
    private static final int REQ_ARRIVALLINE = 3002;
    private static final int REQ_ARRIVALADDRESS = 3003;
    private static final int REQ_MAPPLACE = 4001;

    // Map Constants.
    public static final LatLng MAP_CENTER = new LatLng(48.208, 16.373); // Vienna.
    /**
     * Largest GeoUtil.distance from MAP_CENTER that the Find button accepts for a departure or
     * arrival; an endpoint beyond it gets an out-of-range toast instead of a search.
     */
    public static final double MAP_RANGE = 25000.0; // 25 km from Vienna.
    /**
     * Sizes in dp for route overlays. Widths are multiplied by screenDensity into pixels. The
     * circle radius is turned into meters through GeoUtil.metersPerPixel, so circles keep their
     * size on screen when the zoom changes.
     */
    private static final float MAPROUTE_LINE_STROKEWIDTH_DP = 5.0f;
    private static final float MAPROUTE_CIRCLE_RADIUS_DP = 4.0f;
    private static final float MAPROUTE_CIRCLE_STROKEWIDTH_DP = 3.0f;
    /**
     * Map modes. NOTAVAILABLE holds until onMapReady. SEARCH shows the search and my-location
     * buttons. PLACE shows one pin and the place card. ROUTE shows pins, polylines, circles and
     * the route card. A map click in PLACE or ROUTE returns to SEARCH.
     */
    private static final int MAPMODE_NOTAVAILABLE = 0;
    private static final int MAPMODE_SEARCH = 1;
    private static final int MAPMODE_PLACE = 2;
    private static final int MAPMODE_ROUTE = 3;
    /**
     * The initial zoom frames MAP_CENTER in onMapReady. The current-location zoom is used when the
     * my-location button animates the camera to the last fix.
     */
    private static final int MAP_INITIALZOOM = 13;
    private static final int MAP_CURRENTLOCATIONZOOM = 15;
    /**
     * Largest distance allowed between the place on the card and a geocoder result. A
     * reverse-geocoded address farther away than this is dropped instead of replacing the card.
     */
    private static final double MAP_IGNORE = 250.0;

    // Location Constants.
    private static final LocationRequest LOCATION_REQUEST =
            new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30000)
                    .setFastestInterval(10000);

    // Members.
    private Network network;
    /**
     * Built in onCreate and saved in onPause. It holds the rated, resolved and active-day values
     * that decide whether the rate dialog and the location-settings resolution are shown.
     */
    private Globals globals;
    /**
     * Stays null when Google Play services are unavailable, and every use checks for null. When
     * non-null it is connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient googleAPIClient;
    private ConnectivityManager connectivityManager;
    /**
     * Sent to FetchAddressIntentService with each map-click lookup. It is built with a Handler
     * created on the UI thread in onCreate, so onReceiveResult runs there.
     */
    private ResultReceiver fetchAddressResultReceiver;
    /**
     * Density scales pin bitmaps and stroke widths. The width in pixels serves as both width and
     * height of the box passed to the route camera move.
     */
    private float screenDensity;
    private int screenWidthPixels;
    /**
     * 8 dp and 16 dp in whole pixels, truncated by the int cast. At density 2.625, dp8 = (int)
     * 21.0 = 21 and dp16 = 42. Popups use them as offsets and the route camera uses dp16 as
     * padding.
     */
    private int dp8;
    private int dp16;
    /**
     * Guards currentLat and currentLon. The pair (0.0, 0.0) means no fix yet, and every reader
     * checks for it before offering or using the current location.
     */
    private final Object currentLocationLock;
    private double currentLat;
    private double currentLon;
    /**
     * Guards the monitor mode flag, the chosen station index and the monitor views. A station
     * index of -1, or any index outside the network's station count, means no station.
     */
    private final Object monitorLock;
    private boolean monitorRealtime;
    private int monitorStationIx;
    /**
     * Guards the route inputs and results. A null routeDateTime means today and now. Each change
     * to date, time, departure or arrival sets routes to null and clears the list, so results
     * shown always match the current inputs.
     */
    private final Object routeLock;
    private Calendar routeDateTime;
    private Location routeDeparture;
    private Location routeArrival;
    private Route[] routes;
    /**
     * Guards the map (null until onMapReady), mapZoom, the location-source listener, mapMode and
     * the overlay lists. The lists hold every overlay added, so each mode change can remove them
     * all before drawing anew.
     */
    private final Object mapLock;
    private GoogleMap map;
    /**
     * Zoom at which the route circle radii were last computed; updateMapCircles resizes the
     * circles only when the camera's zoom differs from it.
     */
    private float mapZoom;
    /**
     * Set and cleared by the map through activate and deactivate. While it is set,
     * onLocationChanged forwards every fix to it so the map draws the user's position.
     */
    private OnLocationChangedListener mapLocationChangedListener;
    private int mapMode;
    private List<Marker> mapMarkers;
    private List<Polyline> mapPolylines;
    private List<Circle> mapCircles;

    // UI variables.
    private TabHost uiTabHost;
    /**
     * Stays null when ads were not set up at creation, so onResume, onPause and onDestroy skip it.
     */
    private AdView uiAdView;
    private TextView uiMonitorStationLabel;
    private MonitorAdapter uiMonitorAdapter;
    private TextView uiMonitorStatus;
    private TextView uiRouteDateLabel;
    private TextView uiRouteTimeLabel;
    private TextView uiRouteDepartureLabel;
    private TextView uiRouteArrivalLabel;
    private ImageView uiRouteSwapBtn;
    private TextView uiRouteFindBtn;
    private RouteTitleAdapter uiRouteAdapter;
    private TextView uiRouteStatus;
    /**
     * These map fields are assigned only when Play services were available in uiSetupMap. Code
     * that reaches them either checks for null or runs only once map is non-null, which needs that
     * branch.
     */
    private MapView uiMapView;
    private ImageView uiMapSearchBtn;
    private ImageView uiMapMyLocationBtn;
    private View uiMapPlaceCard;
    private TextView uiMapPlaceName;
    private TextView uiMapPlaceDetails;
    private TextView uiMapPlaceProximity;
    private View uiMapRouteCard;
    private TextView uiMapRouteDepartureTime;
    private TextView uiMapRouteArrivalTime;
    private LinearLayout uiMapRouteTitle;
    private TextView uiMapRouteMins;
    /**
     * Pin bitmaps rendered once in uiSetupMap and reused for every marker; the from and to pins
     * carry text labels.
     */
    private Bitmap uiMapPinPlace;
    private Bitmap uiMapPinFrom;
    private Bitmap uiMapPinTo;

    /**
     * The most recently created dialog; onPause dismisses it so no dialog stays shown while the
     * activity is paused.
     */
    private Dialog currentDialog;

    /**
     * Background loop created and started in onCreate, activated in onResume, deactivated in
     * onPause and terminated in onDestroy. Its results arrive as MonitorLoopHandler messages.
     */
    private MonitorLoop monitorLoop;

    /**
     * Lets only one route search run at a time: findRoute claims it with getAndSet, and
     * FindRouteHandler releases it after applying the results.
     */
    private AtomicBoolean findRouteInProgress;

    /**
     * Sets only plain defaults. Views, services and the network need a Context and are set up in
     * onCreate, which also resets most of these values again.
     */
    public MainActivity() {
        network = null;
        globals = null;
        googleAPIClient = null;
        connectivityManager = null;
        fetchAddressResultReceiver = null;
        screenDensity = 1.0f;
        screenWidthPixels = 0;
        dp8 = 8;
        dp16 = 16;
        currentLocationLock = new Object();
        currentLat = 0.0;
        currentLon = 0.0;
        monitorLock = new Object();
        monitorRealtime = false;
        monitorStationIx = -1;
        routeLock = new Object();
        routeDateTime = null;
        routeDeparture = null;
        routeArrival = null;
        routes = null;
        mapLock = new Object();
        map = null;
        mapZoom = 0.0f;
        mapLocationChangedListener = null;
        mapMode = MAPMODE_NOTAVAILABLE;
        mapMarkers = null;
        mapPolylines = null;
        mapCircles = null;
        uiTabHost = null;
        uiAdView = null;
        uiMonitorStationLabel = null;
        uiMonitorAdapter = null;
        uiMonitorStatus = null;
        uiRouteDateLabel = null;
        uiRouteTimeLabel = null;
        uiRouteDepartureLabel = null;
        uiRouteArrivalLabel = null;
        uiRouteSwapBtn = null;
        uiRouteFindBtn = null;
        uiRouteAdapter = null;
        uiRouteStatus = null;
        uiMapView = null;
        uiMapSearchBtn = null;
        uiMapMyLocationBtn = null;
        uiMapPlaceCard = null;
        uiMapPlaceName = null;
        uiMapPlaceDetails = null;
        uiMapPlaceProximity = null;
        uiMapRouteCard = null;
        uiMapRouteDepartureTime = null;
        uiMapRouteArrivalTime = null;
        uiMapRouteTitle = null;
        uiMapRouteMins = null;
        uiMapPinPlace = null;
        uiMapPinFrom = null;
        uiMapPinTo = null;
        currentDialog = null;
        monitorLoop = null;
        findRouteInProgress = new AtomicBoolean(false);
    }

    /**
     * Click listener that holds the dialog it handles.
     */
    private abstract class DialogListener implements View.OnClickListener {
        /**
         * Dialog.
         */
        protected final Dialog dialog;

        /**
         * Constructor.
         *
         * @param dialog_ Dialog to be handled.
         */
        public DialogListener(Dialog dialog_) {
            // The dialog this listener's onClick dismisses; each dialog's buttons share one
            // listener and tell each other apart by view id.
            dialog = dialog_;
        }
    }

    /**
     * Handles monitor loop messages.
     */
    public static class MonitorLoopHandler extends Handler {
        /**
         * Bundle keys and codes for MonitorLoop messages. SYNC shows the updating status, OK
         * carries the realtime flag and a departures array, and ERROR clears the list. A missing
         * bundle or code gives -1, which matches no branch, so that message is ignored.
         */
        public static final String KEY_CODE = "Code";

        public static final String KEY_REALTIME = "Realtime";

        public static final String KEY_DEPARTURES = "Departures";

        public static final int CODE_OK = 0;

        public static final int CODE_SYNC = 1;

        public static final int CODE_ERROR = 2;

        /**
         * Weak reference, so a message still queued after the activity is gone does not keep it
         * alive. If get() returns null, the message is dropped.
         */
        private final WeakReference<MainActivity> activityReference;

        public MonitorLoopHandler(MainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message message) {
            MainActivity activity = activityReference.get();
            if (activity != null) {
                MonitorLoop.Departure[] departures = null;
                int code = -1;
                boolean realtime = false;

                Bundle messageData = message.getData();
                if (messageData != null) {
                    // Defaults to -1 when the key is absent, which falls through every branch
                    // below.
                    code = messageData.getInt(KEY_CODE, -1);
                }

                // Runs on the UI thread, so it can set the status view directly. It takes
                // monitorLock so it does not interleave with a mode or station change.
                if (code == CODE_SYNC) {
                    synchronized (activity.monitorLock) {
                        activity.uiMonitorStatus.setVisibility(View.VISIBLE);
                        activity.uiMonitorStatus.setText(activity.getText(
                                R.string.status_monitorUpdating));
                    }
                } else if (code == CODE_OK) {
                    if (messageData != null) {
                        // Only realtime successes are reported as backend OK events; plan results
                        // are displayed without tracking.
                        realtime = messageData.getBoolean(KEY_REALTIME, false);
                    }
                    if (messageData != null) {
                        // Departures may be null. uiUpdateMonitorDepartures treats null like an
                        // empty array and shows the no-departures status.
                        departures = ((MonitorLoop.Departure[]) messageData.getSerializable(KEY_DEPARTURES));
                    }
                    if (realtime) {
                        ((ViaViennaApplication) activity.getApplication()).trackEvent(
                                ViaViennaApplication.GA_CATEGORY_BACKEND,
                                ViaViennaApplication.GA_ACTION_BACKENDOK);
                    }

                    // Update departures.
                    synchronized (activity.monitorLock) {
                        activity.uiUpdateMonitorDepartures(departures);
                    }
                } else if (code == CODE_ERROR) {
                    // Reports a backend error only while the device is online, so offline failures
                    // are not counted as backend errors.
                    if (activity.isConnected()) {
                        ((ViaViennaApplication) activity.getApplication()).trackEvent(
                                ViaViennaApplication.GA_CATEGORY_BACKEND,
                                ViaViennaApplication.GA_ACTION_BACKENDERROR);
                    }
                    // Picks the status text from connectivity: device offline when isConnected is
                    // false, service not available otherwise.
                    String msg = activity.getString(!activity.isConnected() ?
                            R.string.status_monitorDeviceOffline :
                            R.string.status_monitorServiceNotAvailable);
                    synchronized (activity.monitorLock) {
                        // Clears the list first, which makes uiUpdateMonitorDepartures show the
                        // no-departures status. The lines after it then replace that text with the
                        // error message.
                        activity.uiUpdateMonitorDepartures(null);
                        activity.uiMonitorStatus.setVisibility(View.VISIBLE);
                        activity.uiMonitorStatus.setText(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles findroute thread messages.
     */
    public static class FindRouteHandler extends Handler {
        /**
         * Key of routes in a Message.
         */
        public static final String KEY_ROUTES = "Routes";

        /**
         * Weak reference to the activity; when it is gone the result is dropped and
         * findRouteInProgress is not touched.
         */
        private final WeakReference<MainActivity> activityReference;

        public FindRouteHandler(MainActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message message) {
            MainActivity activity = this.activityReference.get();
            if (activity != null) {
                Bundle messageData = message.getData();
                // A missing bundle gives null routes, which the lines below show as no route
                // found.
                Route[] routes = (messageData == null ?
                        null :
                        ((Route[]) messageData.getSerializable(KEY_ROUTES)));
                synchronized (activity.routeLock) {
                    // Stored on the activity, not only shown, so onSaveInstanceState can save the
                    // list and a recreated activity can show it again.
                    activity.routes = routes;

                    activity.uiUpdateRoutes(activity.routes);
                    if (activity.routes == null || activity.routes.length == 0) {
                        activity.uiRouteStatus.setVisibility(View.VISIBLE);
                        activity.uiRouteStatus.setText(activity.getString(
                                R.string.status_routeNoRouteFound));
                    }
                }

                // Released after the results are shown, so a Find click made before this point
                // does nothing and a later click starts a new thread.
                activity.findRouteInProgress.set(false);
            }
        }
    }

    /**
     * Creates this activity. Creates layout, buttons, etc.
     *
     * @param savedInstanceState Serialized activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call base class.
        super.onCreate(savedInstanceState);

        // Apply layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the soft keyboard from resizing or panning the tab layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Init members.
        network = ((ViaViennaApplication) getApplication()).network;
        // Built per activity with this Context and saved on each onPause.
        globals = new Globals(this);

        // Check Google APIs availability.
        int googleAPIAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // The raw availability code is kept as well, because uiSetupMap uses it to choose between
        // update and install wording.
        boolean isGoogleAPIAvailable = googleAPIAvailable == ConnectionResult.SUCCESS;
        if (isGoogleAPIAvailable) {
            // The client is built only with the location API and this activity's connection
            // callbacks. It connects in onStart, and onConnected then checks location settings.
            googleAPIClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Handler is created here on the UI thread, so geocoder results are delivered on that
        // thread.
        fetchAddressResultReceiver = new FetchAddressResultReceiver(new Handler());

        // Get screen density.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenDensity = displayMetrics.density;
        screenWidthPixels = displayMetrics.widthPixels;
        // Rounded down to whole pixels; at density 1.5, dp8 = 12 and dp16 = 24.
        dp8 = (int) (8.0f * displayMetrics.density);
        dp16 = (int) (16.0f * displayMetrics.density);

        // Default state.
        boolean monitorRealtime = false;
        // Defaults when nothing was saved: plan mode, no monitor station, today and now, no
        // endpoints, no routes, and the Route tab.
        int monitorStationIx = -1;
        Calendar routeDateTime = null;
        Location routeDeparture = null;
        Location routeArrival = null;
        Route[] routes = null;
        String tab = TAB_ROUTE;

        // Restore state from saved instance.
        if (savedInstanceState != null) {
            // Any failure while reading or casting the saved values resets every monitor and route
            // value to its default. The tab is read last, so a failure keeps the Route tab
            // default.
            try {
                monitorRealtime = savedInstanceState.getBoolean(KEY_MONITORREALTIME, false);
                monitorStationIx = savedInstanceState.getInt(KEY_MONITORSTATIONINDEX, -1);
                // onSaveInstanceState writes these keys even when the value is null, so
                // containsKey can be true and the cast then yields null.
                routeDateTime = (savedInstanceState.containsKey(KEY_ROUTEDATETIME) ?
                        ((Calendar) savedInstanceState.getSerializable(KEY_ROUTEDATETIME)) :
                        null);
                routeDeparture = (savedInstanceState.containsKey(KEY_ROUTEDEPARTURE) ?
                        ((Location) savedInstanceState.getSerializable(KEY_ROUTEDEPARTURE)) :
                        null);
                routeArrival = (savedInstanceState.containsKey(KEY_ROUTEARRIVAL) ?
                        ((Location) savedInstanceState.getSerializable(KEY_ROUTEARRIVAL)) :
                        null);
                routes = (savedInstanceState.containsKey(KEY_ROUTES) ?
                        ((Route[]) savedInstanceState.getSerializable(KEY_ROUTES)) :
                        null);
                tab = savedInstanceState.getString(KEY_TAB, TAB_ROUTE);
            } catch (Exception e) {
                // Any de-serializing exception is caught here.
                monitorRealtime = false;
                monitorStationIx = -1;
                routeDateTime = null;
                routeDeparture = null;
                routeArrival = null;
                routes = null;
            }
        }

        // Init members from state.
        synchronized (currentLocationLock) {
            // The current location is not saved, so each creation starts with the no-fix sentinel
            // until the first fix arrives.
            currentLat = 0.0;
            currentLon = 0.0;
        }
        synchronized (monitorLock) {
            this.monitorRealtime = monitorRealtime;
            this.monitorStationIx = monitorStationIx;
        }
        synchronized (routeLock) {
            this.routeDateTime = routeDateTime;
            this.routeDeparture = routeDeparture;
            this.routeArrival = routeArrival;
            this.routes = routes;
        }
        // The overlay lists are created here, and updateMapSearch, updateMapPlace and
        // updateMapRoute rely on them being non-null.
        synchronized (mapLock) {
            map = null;
            mapZoom = 0.0f;
            mapLocationChangedListener = null;
            mapMode = MAPMODE_NOTAVAILABLE;
            mapMarkers = new ArrayList<>();
            mapPolylines = new ArrayList<>();
            mapCircles = new ArrayList<>();
        }

        // Set layout.
        super.setContentView(R.layout.activity_main);

        // Setup UI.
        uiSetupAds(isGoogleAPIAvailable, isConnected());
        // Runs after setContentView so findViewById finds the layout. uiSetupTabs gets the
        // restored tab, and the monitor and route setups get the restored values directly instead
        // of reading fields. uiSetupMap needs the Bundle for MapView.onCreate.
        uiSetupTabs(tab);
        uiSetupInfo();
        uiSetupMonitor(monitorRealtime, monitorStationIx);
        uiSetupRoute(routeDateTime, routeDeparture, routeArrival, routes);
        uiSetupMap(savedInstanceState, googleAPIAvailable);

        // Create monitoring loop.
        monitorLoop = new MonitorLoop(new MonitorLoopHandler(this), network);
        // The thread starts here, but requests for a mode and station are sent from onResume after
        // activate. A station chosen later goes through requestUpdates.
        monitorLoop.start();

        // Starts with no route search running, including after a recreation.
        findRouteInProgress.set(false);
    }

    /**
     * Ads are added only when Play services were available and the device was online at creation;
     * otherwise uiAdView stays null and no ad view is inflated.
     */
    private void uiSetupAds(boolean isGoogleAPIAvailable, boolean isConnected) {
        // Check if device is online and Google Play services are available.
        if (isGoogleAPIAvailable && isConnected) {
            // Activate ads.
            LinearLayout uiMainLayout = findViewById(R.id.mainLayout);
            // With attachToRoot true, inflate returns mainLayout itself, so the adView lookup
            // below searches the whole main layout.
            View uiAdContainer = getLayoutInflater().inflate(R.layout.activity_main_ads, uiMainLayout, true);
            uiAdView = uiAdContainer.findViewById(R.id.adView);
            // One keyword is attached to the ad request; the ad loads asynchronously into the
            // view.
            AdRequest adRequest = new AdRequest.Builder().addKeyword("Vienna").build();
            uiAdView.loadAd(adRequest);
        }
    }

    /**
     * Initializes the tabs with indicators and select the current one.
     *
     * @param currentTab Current tab; one of {Info, Monitor, Route, Map}.
     */
    private void uiSetupTabs(String currentTab) {
        // Get tabs.
        uiTabHost = findViewById(R.id.tabHost);
        // setup() is required before addTab when the TabHost is not hosted by a TabActivity.
        uiTabHost.setup();

        // Apply indicators.
        TabWidget uiTabWidget = uiTabHost.getTabWidget();

        // Inflated with the widget as parent for layout parameters but not attached; setIndicator
        // hands the view to the tab.
        RelativeLayout uiTabInfo = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.tab_image,
                uiTabWidget,
                false);
        // The Info tab shows only an icon; the other three tabs use the text layout with their
        // labels.
        ImageView infoTabImageView = uiTabInfo.findViewById(R.id.tabImage);
        infoTabImageView.setImageResource(R.drawable.ic_info_theme);

        RelativeLayout uiTabMonitor = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.tab_text,
                uiTabWidget,
                false);
        TextView monitorTabTextView = uiTabMonitor.findViewById(R.id.tabText);
        monitorTabTextView.setText(R.string.lbl_tabMonitor);

        RelativeLayout uiTabRoute = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.tab_text,
                uiTabWidget,
                false);
        TextView routeTabTextView = uiTabRoute.findViewById(R.id.tabText);
        routeTabTextView.setText(R.string.lbl_tabRoute);

        RelativeLayout uiTabMap = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.tab_text,
                uiTabWidget,
                false);
        TextView mapTabTextView = uiTabMap.findViewById(R.id.tabText);
        mapTabTextView.setText(R.string.lbl_tabMap);

        // Setup each of the tabs.
        TabHost.TabSpec tsInfo = uiTabHost.newTabSpec(TAB_INFO);
        // Tabs are added in the order Info, Monitor, Route, Map. Their tags match the TAB_
        // constants that onSaveInstanceState stores, and an unknown saved tag is passed unchanged
        // to setCurrentTabByTag.
        tsInfo.setIndicator(uiTabInfo);
        tsInfo.setContent(R.id.tabInfo);
        uiTabHost.addTab(tsInfo);
        TabHost.TabSpec tsMonitor = uiTabHost.newTabSpec(TAB_MONITOR);
        tsMonitor.setIndicator(uiTabMonitor);
        tsMonitor.setContent(R.id.tabMonitor);
        uiTabHost.addTab(tsMonitor);
        TabHost.TabSpec tsRoute = uiTabHost.newTabSpec(TAB_ROUTE);
        tsRoute.setIndicator(uiTabRoute);
        tsRoute.setContent(R.id.tabRoute);
        uiTabHost.addTab(tsRoute);
        TabHost.TabSpec tsMap = uiTabHost.newTabSpec(TAB_MAP);
        tsMap.setIndicator(uiTabMap);
        tsMap.setContent(R.id.tabMap);
        uiTabHost.addTab(tsMap);

        // Set current tab.
        uiTabHost.setCurrentTabByTag(currentTab);
    }

    /**
     * Initialize UI elements in Info tab.
     */
    private void uiSetupInfo() {
        // Shows the package's versionName after the version label; any failure looking up the
        // package shows the unknown-version text instead.
        TextView uiInfoAppVersion = findViewById(R.id.infoAppVersion);

        String appVersion;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
            uiInfoAppVersion.setText(getString(R.string.app_version) + " " + appVersion);
        } catch (Exception e) {
            // Any exception is caught here.
            uiInfoAppVersion.setText(getString(R.string.app_versionUnknown));
        }
    }

    /**
     * Initialize UI elements in Monitor tab.
     */
    private void uiSetupMonitor(boolean realtime, int stationIx) {
        // Get views.
        TextView uiMonitorPlanLabel = findViewById(R.id.monitorPlanLabel);
        // Final so the mode click listeners below can swap both icons.
        final ImageView uiMonitorPlanIcon = findViewById(R.id.monitorPlanIcon);
        TextView uiMonitorRealtimeLabel = findViewById(R.id.monitorRealtimeLabel);
        final ImageView uiMonitorRealtimeIcon = findViewById(R.id.monitorRealtimeIcon);
        uiMonitorStationLabel = findViewById(R.id.monitorStationLabel);
        ListView uiMonitorList = findViewById(R.id.monitorList);
        // The adapter is kept in a field because MonitorLoopHandler refills it through
        // uiUpdateMonitorDepartures.
        uiMonitorAdapter = new MonitorAdapter(this);
        uiMonitorList.setAdapter(uiMonitorAdapter);
        uiMonitorStatus = findViewById(R.id.monitorStatus);

        // Apply state.
        uiMonitorPlanIcon.setImageResource(realtime ?
                R.drawable.ic_check0 :
                R.drawable.ic_check1);
        // The two icons always show opposite states. ic_check1 marks the selected mode, so
        // realtime true gives realtime ic_check1 and plan ic_check0.
        uiMonitorRealtimeIcon.setImageResource(!realtime ?
                R.drawable.ic_check0 :
                R.drawable.ic_check1);
        // An index outside [0, stationCount) gives null text, which covers the -1 default.
        uiMonitorStationLabel.setText(stationIx >= 0 && stationIx < network.stationCount ?
                network.getStationName(stationIx) :
                null);
        // The status starts hidden; the first loop message decides what it shows.
        uiMonitorStatus.setVisibility(View.GONE);

        // Set listeners.
        uiMonitorPlanLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_MONITORPLAN);

                // Acts only when switching away from realtime. It swaps the icons, clears old
                // departures and asks the loop for plan data for the same station. A click on the
                // already selected mode does nothing.
                synchronized (monitorLock) {
                    if (monitorRealtime) {
                        monitorRealtime = false;
                        uiMonitorPlanIcon.setImageResource(R.drawable.ic_check1);
                        uiMonitorRealtimeIcon.setImageResource(R.drawable.ic_check0);
                        uiMonitorAdapter.clear();
                        uiMonitorAdapter.notifyDataSetChanged();
                        uiMonitorStatus.setVisibility(View.GONE);

                        // Update monitoring loop.
                        monitorLoop.requestUpdates(monitorRealtime, monitorStationIx);
                    }
                }
            }
        });
        uiMonitorRealtimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_MONITORREALTIME);

                synchronized (monitorLock) {
                    // The mirror of the plan click: acts only when plan mode was active, and asks
                    // the loop for realtime departures.
                    if (!monitorRealtime) {
                        monitorRealtime = true;
                        uiMonitorPlanIcon.setImageResource(R.drawable.ic_check0);
                        uiMonitorRealtimeIcon.setImageResource(R.drawable.ic_check1);
                        uiMonitorAdapter.clear();
                        uiMonitorAdapter.notifyDataSetChanged();
                        uiMonitorStatus.setVisibility(View.GONE);

                        // Update monitoring loop.
                        monitorLoop.requestUpdates(monitorRealtime, monitorStationIx);
                    }
                }
            }
        });
        uiMonitorStationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_MONITORSTATION);

                // Show stations activity.
                Intent intent = new Intent(MainActivity.this, StationsActivity.class);
                // The picker gets the current coordinates only when a fix exists, and
                // onActivityResult applies its answer under REQ_MONITORSTATION.
                synchronized (currentLocationLock) {
                    if (currentLat != 0.0 || currentLon != 0.0) {
                        intent.putExtra(StationsActivity.KEY_CURRENTLAT, currentLat);
                        intent.putExtra(StationsActivity.KEY_CURRENTLON, currentLon);
                    }
                }
                startActivityForResult(intent, REQ_MONITORSTATION);
            }
        });
    }

    /**
     * Updates the UI list of departures.
     *
     * @param departures List of departures.
     */
    private void uiUpdateMonitorDepartures(MonitorLoop.Departure[] departures) {
        // Update adapter.
        uiMonitorAdapter.clear();
        // In each mins array, Integer.MAX_VALUE marks an absent value. Realtime rows read mins[0],
        // and plan rows read mins[0] and mins[1], so arrays need that many entries.
        if (departures != null) {
            for (MonitorLoop.Departure departure : departures) {
                int lineBackgroundColor = Formatter.getLineBackgroundColor(getResources(), departure.lineType, departure.lineName);
                int lineLabelColor = Formatter.getLineLabelColor(getResources(), departure.lineType, departure.lineName);
                String info1 = "";
                String info2 = "";
                // Realtime departures are countdowns. info1 holds the first value and info2 the
                // rest, joined by commas, each followed by the minute label. For mins {3, 9,
                // MAX_VALUE, 15}, info1 is "3 min" and info2 is "9, 15 min".
                if (departure.realtime) {
                    if (departure.mins[0] != Integer.MAX_VALUE) {
                        info1 += String.valueOf(departure.mins[0]);
                    }
                    for (int i = 1; i < departure.mins.length; ++i) {
                        if (departure.mins[i] != Integer.MAX_VALUE) {
                            if (info2.length() > 0) {
                                info2 += ", ";
                            }
                            info2 += String.valueOf(departure.mins[i]);
                        }
                    }
                    if (info1.length() > 0) {
                        info1 += " " + getString(R.string.lbl_min);
                    }
                    if (info2.length() > 0) {
                        info2 += " " + getString(R.string.lbl_min);
                    }
                } else {
                    // Plan departures use Formatter.formatTime on mins[0] and mins[1] instead. A
                    // MAX_VALUE entry leaves its text empty, and entries after index 1 are not
                    // shown.
                    if (departure.mins[0] != Integer.MAX_VALUE) {
                        info1 += Formatter.formatTime(departure.mins[0]);
                    }
                    if (departure.mins[1] != Integer.MAX_VALUE) {
                        info2 += Formatter.formatTime(departure.mins[1]);
                    }
                }
                // Line colors come from Formatter by line type and name, so the row matches the
                // colored line chips used elsewhere.
                MonitorAdapter.Item monitorItem = uiMonitorAdapter.new Item(departure.lineName, lineBackgroundColor, lineLabelColor, departure.lineDestination, info1, info2);
                uiMonitorAdapter.add(monitorItem);
            }
        }
        uiMonitorAdapter.notifyDataSetChanged();
        // An empty list, whether from null, an empty array or a cleared adapter, shows the
        // no-departures status.
        if (uiMonitorAdapter.isEmpty()) {
            uiMonitorStatus.setVisibility(View.VISIBLE);
            uiMonitorStatus.setText(getString(R.string.status_monitorNoDeparturesFound));
        } else {
            uiMonitorStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes the UI elements in Route tab.
     */
    private void uiSetupRoute(Calendar dateTime, Location departure, Location arrival, Route[] routes) {
        // Get views.
        uiRouteDateLabel = findViewById(R.id.routeDateLabel);
        uiRouteTimeLabel = findViewById(R.id.routeTimeLabel);
        uiRouteDepartureLabel = findViewById(R.id.routeDepartureLabel);
        uiRouteArrivalLabel = findViewById(R.id.routeArrivalLabel);
        uiRouteSwapBtn = findViewById(R.id.routeSwapBtn);
        uiRouteFindBtn = findViewById(R.id.routeFindBtn);
        // Final so the item listener can read the clicked RouteTitleAdapter item.
        final ListView uiRouteList = findViewById(R.id.routeList);
        uiRouteAdapter = new RouteTitleAdapter(this);
        uiRouteList.setAdapter(uiRouteAdapter);
        uiRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * @param adapterView The AbsListView where the click happened
             * @param view The view within the AbsListView that was clicked
             * @param i The position of the view in the list
             * @param l The row id of the item that was clicked
             */
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Check if rate dialog should be popped.
                if(isConnected() && !globals.isRated() && 7 <= globals.getActiveDays()) {
                    // When online, not yet rated, and active for at least 7 days, this click shows
                    // the rate dialog in place of the route. The rated flag is set before the
                    // dialog appears, whichever button is pressed.
                    globals.setRated();
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_DIALOG, ViaViennaApplication.GA_ACTION_RATE);

                    currentDialog = createDialogRate();
                    currentDialog.show();
                } else {
                    // The item holds the Route itself, so the dialog needs no further lookup.
                    RouteTitleAdapter.Item item = (RouteTitleAdapter.Item) adapterView.getItemAtPosition(i);
                    currentDialog = createDialogRoute(item.route);
                    currentDialog.show();
                }
            }
        });
        // Shared status line for calculating, no-route-found and the cleared state.
        uiRouteStatus = findViewById(R.id.routeStatus);

        // Apply state.
        uiUpdateRouteDateTime(dateTime);
        // Restored values are shown through the same update methods that later changes use.
        // uiUpdateRoutes may show the no-route status for a null list.
        uiUpdateRouteDeparture(departure);
        uiUpdateRouteArrival(arrival);
        uiUpdateRoutes(routes);

        // Apply visibilities.
        uiRouteSwapBtn.setVisibility(departure == null && arrival == null ? View.GONE : View.VISIBLE);
        // Hides the no-route status that uiUpdateRoutes may have just shown, so a fresh or
        // restored screen without routes shows no message.
        uiRouteStatus.setVisibility(View.GONE);

        // Create date adapter popup.
        final DateAdapter uiDateAdapter = new DateAdapter(this);
        // Modal popup anchored under the date label. Its adapter is refilled on each click so the
        // dates follow the current day.
        final ListPopupWindow uiDatePopup = new ListPopupWindow(this);
        uiDatePopup.setAnchorView(uiRouteDateLabel);
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.card_e8);
        uiDatePopup.setBackgroundDrawable(backgroundDrawable);
        uiDatePopup.setModal(true);
        uiDatePopup.setAdapter(uiDateAdapter);
        uiDatePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null date is the today/now entry and resets routeDateTime to null. Otherwise,
                // with no time set yet, the time starts at 08:00:00.000 before the date is copied
                // in; an existing time is kept. Choosing tomorrow from null gives tomorrow 08:00,
                // and from today 17:30 gives tomorrow 17:30.
                uiDatePopup.dismiss();
                DateAdapter.Item item = (DateAdapter.Item) parent.getItemAtPosition(position);
                synchronized (routeLock) {
                    if (item.date == null) {
                        routeDateTime = null;
                    } else {
                        if (routeDateTime == null) {
                            routeDateTime = Calendar.getInstance();
                            routeDateTime.set(Calendar.HOUR_OF_DAY, 8);
                            routeDateTime.set(Calendar.MINUTE, 0);
                            routeDateTime.set(Calendar.SECOND, 0);
                            routeDateTime.set(Calendar.MILLISECOND, 0);
                        }
                        routeDateTime.set(Calendar.YEAR, item.date.get(Calendar.YEAR));
                        routeDateTime.set(Calendar.MONTH, item.date.get(Calendar.MONTH));
                        routeDateTime.set(Calendar.DAY_OF_MONTH, item.date.get(Calendar.DAY_OF_MONTH));
                    }
                    // New inputs make old routes stale. A route drawn on the map is replaced by
                    // search mode for the same reason.
                    MainActivity.this.routes = null;
                    uiUpdateRouteDateTime(routeDateTime);
                    uiClearRoutes();

                    // Update map search.
                    synchronized (mapLock) {
                        if (mapMode == MAPMODE_ROUTE) {
                            updateMapSearch();
                        }
                    }
                }
            }
        });

        // Create departure adapter popup.
        final LocationAdapter uiDepartureAdapter = new LocationAdapter(this);
        final ListPopupWindow uiDeparturePopup = new ListPopupWindow(this);
        uiDeparturePopup.setAnchorView(uiRouteDepartureLabel);
        backgroundDrawable = getResources().getDrawable(R.drawable.card_e8);
        uiDeparturePopup.setBackgroundDrawable(backgroundDrawable);
        uiDeparturePopup.setModal(true);
        uiDeparturePopup.setAdapter(uiDepartureAdapter);
        uiDeparturePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                uiDeparturePopup.dismiss();
                LocationAdapter.Item item = (LocationAdapter.Item) parent.getItemAtPosition(position);

                // The my-location entry is added only when a fix exists, so the coordinates here
                // are real. Its label makes onLocationChanged keep moving this departure with
                // later fixes.
                if (item.type == LocationAdapter.Item.TYPE_MYLOCATION) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_DEPARTURECURRENTLOCATION);

                    // Choose my location.
                    Location location;
                    synchronized (currentLocationLock) {
                        location = new Location(getString(R.string.lbl_locationMyLocation), currentLat, currentLon);
                    }
                    updateRouteDeparture(location);
                } else if (item.type == LocationAdapter.Item.TYPE_STATION) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_DEPARTURESTATION);

                    // Show stations activity.
                    Intent intent = new Intent(MainActivity.this, StationsActivity.class);
                    // Stations are offered with the current coordinates when known; the chosen
                    // index comes back under REQ_DEPARTURESTATION.
                    synchronized (currentLocationLock) {
                        if (currentLat != 0.0 || currentLon != 0.0) {
                            intent.putExtra(StationsActivity.KEY_CURRENTLAT, currentLat);
                            intent.putExtra(StationsActivity.KEY_CURRENTLON, currentLon);
                        }
                    }
                    startActivityForResult(intent, REQ_DEPARTURESTATION);
                } else if (item.type == LocationAdapter.Item.TYPE_LINE) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_DEPARTURELINE);

                    // Show lines activity.
                    Intent intent = new Intent(MainActivity.this, LinesActivity.class);
                    // The lines picker gets no coordinates; it returns a station index under
                    // REQ_DEPARTURELINE.
                    startActivityForResult(intent, REQ_DEPARTURELINE);
                } else if (item.type == LocationAdapter.Item.TYPE_ADDRESS) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_DEPARTUREADDRESS);

                    // Show address activity.
                    Intent intent = new Intent(MainActivity.this, AddressActivity.class);
                    // The address picker gets the current coordinates when known; its name and
                    // coordinates come back under REQ_DEPARTUREADDRESS.
                    synchronized (currentLocationLock) {
                        if (currentLat != 0.0 || currentLon != 0.0) {
                            intent.putExtra(AddressActivity.KEY_CURRENTLAT, currentLat);
                            intent.putExtra(AddressActivity.KEY_CURRENTLON, currentLon);
                        }
                    }
                    startActivityForResult(intent, REQ_DEPARTUREADDRESS);
                }
            }
        });

        // Create arrival adapter popup.
        final LocationAdapter uiArrivalAdapter = new LocationAdapter(this);
        final ListPopupWindow uiArrivalPopup = new ListPopupWindow(this);
        uiArrivalPopup.setAnchorView(uiRouteArrivalLabel);
        backgroundDrawable = getResources().getDrawable(R.drawable.card_e8);
        uiArrivalPopup.setBackgroundDrawable(backgroundDrawable);
        uiArrivalPopup.setModal(true);
        uiArrivalPopup.setAdapter(uiArrivalAdapter);
        uiArrivalPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                uiArrivalPopup.dismiss();
                LocationAdapter.Item item = (LocationAdapter.Item) parent.getItemAtPosition(position);

                // The arrival popup offers no my-location entry; the choices map to the ARRIVAL
                // request codes.
                if (item.type == LocationAdapter.Item.TYPE_STATION) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_ARRIVALSTATION);

                    // Show stations activity.
                    Intent intent = new Intent(MainActivity.this, StationsActivity.class);
                    synchronized (currentLocationLock) {
                        if (currentLat != 0.0 || currentLon != 0.0) {
                            intent.putExtra(StationsActivity.KEY_CURRENTLAT, currentLat);
                            intent.putExtra(StationsActivity.KEY_CURRENTLON, currentLon);
                        }
                    }
                    startActivityForResult(intent, REQ_ARRIVALSTATION);
                } else if (item.type == LocationAdapter.Item.TYPE_LINE) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_ARRIVALLINE);

                    // Show lines activity.
                    Intent intent = new Intent(MainActivity.this, LinesActivity.class);
                    startActivityForResult(intent, REQ_ARRIVALLINE);
                } else if (item.type == LocationAdapter.Item.TYPE_ADDRESS) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_ARRIVALADDRESS);

                    // Show address activity.
                    Intent intent = new Intent(MainActivity.this, AddressActivity.class);
                    synchronized (currentLocationLock) {
                        if (currentLat != 0.0 || currentLon != 0.0) {
                            intent.putExtra(AddressActivity.KEY_CURRENTLAT, currentLat);
                            intent.putExtra(AddressActivity.KEY_CURRENTLON, currentLon);
                        }
                    }
                    startActivityForResult(intent, REQ_ARRIVALADDRESS);
                }
            }
        });

        // Set listeners.
        uiRouteDateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create dates for the next days.
                Calendar dateTime = Calendar.getInstance();
                // Builds local midnight today, then steps a day at a time, cloning each step. If
                // today is Monday, the entries are Tuesday, Wednesday, Thursday and Friday at
                // 00:00. Only the date fields are later copied into routeDateTime.
                dateTime.set(Calendar.HOUR_OF_DAY, 0);
                dateTime.set(Calendar.MINUTE, 0);
                dateTime.set(Calendar.SECOND, 0);
                dateTime.set(Calendar.MILLISECOND, 0);
                dateTime.add(Calendar.DATE, 1);
                Calendar tomorrow = (Calendar) dateTime.clone();
                dateTime.add(Calendar.DATE, 1);
                Calendar afterTomorrow = (Calendar) dateTime.clone();
                dateTime.add(Calendar.DATE, 1);
                Calendar inThreeDays = (Calendar) dateTime.clone();
                dateTime.add(Calendar.DATE, 1);
                Calendar inFourDays = (Calendar) dateTime.clone();

                // Add dates to popup.
                uiDateAdapter.clear();
                // The first entry has a null date, which the popup listener reads as today/now.
                uiDateAdapter.add(uiDateAdapter.new Item(null, getString(R.string.date_today) + "/" + getString(R.string.time_now)));
                uiDateAdapter.add(uiDateAdapter.new Item(tomorrow, getString(R.string.date_tomorrow)));
                uiDateAdapter.add(uiDateAdapter.new Item(afterTomorrow, Formatter.formatDate(MainActivity.this, afterTomorrow)));
                uiDateAdapter.add(uiDateAdapter.new Item(inThreeDays, Formatter.formatDate(MainActivity.this, inThreeDays)));
                uiDateAdapter.add(uiDateAdapter.new Item(inFourDays, Formatter.formatDate(MainActivity.this, inFourDays)));
                uiDateAdapter.notifyDataSetChanged();
                // The popup spans both the date and time labels, so it lines up with the whole
                // date-time row.
                uiDatePopup.setContentWidth(uiRouteDateLabel.getWidth() + uiRouteTimeLabel.getWidth());
                uiDatePopup.setHorizontalOffset(-dp8);
                uiDatePopup.setVerticalOffset(-dp16);
                uiDatePopup.show();
                // The list view exists only after show(), so the divider is removed afterwards.
                uiDatePopup.getListView().setDivider(null);
            }
        });
        uiRouteTimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get time.
                int hour;
                int minute;
                // The picker starts at the chosen time, or at the current clock time when
                // routeDateTime is null.
                synchronized (routeLock) {
                    if (routeDateTime != null) {
                        hour = routeDateTime.get(Calendar.HOUR_OF_DAY);
                        minute = routeDateTime.get(Calendar.MINUTE);
                    } else {
                        Calendar dateTime = Calendar.getInstance();
                        hour = dateTime.get(Calendar.HOUR_OF_DAY);
                        minute = dateTime.get(Calendar.MINUTE);
                    }
                }

                // Show dialog.
                currentDialog = createDialogTime(hour, minute);
                currentDialog.show();
            }
        });
        uiRouteDepartureLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add items to popup.
                uiDepartureAdapter.clear();
                // The my-location entry is listed only while a fix exists, and the handler above
                // relies on this.
                synchronized (currentLocationLock) {
                    if (currentLat != 0.0 || currentLon != 0.0) {
                        uiDepartureAdapter.add(uiDepartureAdapter.new Item(LocationAdapter.Item.TYPE_MYLOCATION, true));
                    }
                }
                uiDepartureAdapter.add(uiDepartureAdapter.new Item(LocationAdapter.Item.TYPE_STATION, false));
                uiDepartureAdapter.add(uiDepartureAdapter.new Item(LocationAdapter.Item.TYPE_LINE, true));
                uiDepartureAdapter.add(uiDepartureAdapter.new Item(LocationAdapter.Item.TYPE_ADDRESS, false));
                uiDepartureAdapter.notifyDataSetChanged();
                uiDeparturePopup.setContentWidth(uiRouteDepartureLabel.getWidth());
                uiDeparturePopup.setHorizontalOffset(-dp8);
                uiDeparturePopup.setVerticalOffset(-dp16);

                // Show popup.
                uiDeparturePopup.show();
                // As with the date popup, the divider is cleared after show because the list view
                // is created then.
                uiDeparturePopup.getListView().setDivider(null);
            }
        });
        uiRouteArrivalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add items to popup.
                uiArrivalAdapter.clear();
                uiArrivalAdapter.add(uiArrivalAdapter.new Item(LocationAdapter.Item.TYPE_STATION, false));
                uiArrivalAdapter.add(uiArrivalAdapter.new Item(LocationAdapter.Item.TYPE_LINE, true));
                uiArrivalAdapter.add(uiArrivalAdapter.new Item(LocationAdapter.Item.TYPE_ADDRESS, false));
                uiArrivalAdapter.notifyDataSetChanged();
                uiArrivalPopup.setContentWidth(uiRouteArrivalLabel.getWidth());
                uiArrivalPopup.setHorizontalOffset(-dp8);
                uiArrivalPopup.setVerticalOffset(-dp16);

                // Show popup.
                uiArrivalPopup.show();
                uiArrivalPopup.getListView().setDivider(null);
            }
        });
        uiRouteSwapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swapping runs under routeLock and clears routes like any other input change.
                swapRouteDepartureArrival();
            }
        });
        uiRouteFindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Track event.
                ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_ROUTEFIND);

                Calendar findRouteDateTime;
                Location findRouteDeparture;
                Location findRouteArrival;
                // Clears the old results and reads the inputs under routeLock. The search gets new
                // objects built from the fields rather than the fields themselves, so edits during
                // the search do not reach them.
                synchronized (routeLock) {
                    MainActivity.this.routes = null;
                    uiClearRoutes();

                    // Update map search.
                    synchronized (mapLock) {
                        if (mapMode == MAPMODE_ROUTE) {
                            updateMapSearch();
                        }
                    }

                    // Get params.
                    findRouteDateTime = (routeDateTime == null ? null : (Calendar) routeDateTime.clone());
                    findRouteDeparture = (routeDeparture == null ? null : new Location(routeDeparture));
                    findRouteArrival = (routeArrival == null ? null : new Location(routeArrival));
                }

                // Check user input: find routes in the background.
                if (findRouteDeparture == null) {
                    // Checks run in order: missing departure, departure out of range, missing
                    // arrival, arrival out of range. Only the first failing check shows a toast,
                    // and the search starts only when all pass.
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.msg_routeSelectDeparture),
                            Toast.LENGTH_SHORT).show();
                } else if (MAP_RANGE < GeoUtil.distance(
                        MAP_CENTER.latitude,
                        MAP_CENTER.longitude,
                        findRouteDeparture.latitude,
                        findRouteDeparture.longitude)) {
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.msg_routeOutOfRangeDeparture),
                            Toast.LENGTH_SHORT).show();
                } else if (findRouteArrival == null) {
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.msg_routeSelectArrival),
                            Toast.LENGTH_SHORT).show();
                } else if (MAP_RANGE < GeoUtil.distance(
                        MAP_CENTER.latitude,
                        MAP_CENTER.longitude,
                        findRouteArrival.latitude,
                        findRouteArrival.longitude)) {
                    Toast.makeText(
                            MainActivity.this,
                            getString(R.string.msg_routeOutOfRangeArrival),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A null date is passed through, and findRoute replaces it with the current
                    // time.
                    findRoute(
                            findRouteDateTime,
                            findRouteDeparture,
                            findRouteArrival);
                }
            }
        });
    }

    /**
     * Updates the route date and time.
     *
     * @param dateTime Date and time of a new job route.
     */
    private void uiUpdateRouteDateTime(Calendar dateTime) {
        // Null shows the today and now labels; a set Calendar shows its formatted date and time.
        if (dateTime == null) {
            uiRouteDateLabel.setText(getResources().getString(R.string.date_today));
            uiRouteTimeLabel.setText(getResources().getString(R.string.time_now));
        } else {
            uiRouteDateLabel.setText(Formatter.formatDate(this, dateTime));
            uiRouteTimeLabel.setText(Formatter.formatTime(dateTime));
        }
    }

    /**
     * Updates the route departure location.
     *
     * @param departure Route departure location.
     */
    private void uiUpdateRouteDeparture(Location departure) {
        // A null departure blanks the label but leaves the swap button as it was.
        if (departure != null) {
            uiRouteDepartureLabel.setText(departure.label);
            uiRouteSwapBtn.setVisibility(View.VISIBLE);
        } else {
            uiRouteDepartureLabel.setText(null);
        }
    }

    /**
     * Updates the route arrival location.
     *
     * @param arrival Route arrival location.
     */
    private void uiUpdateRouteArrival(Location arrival) {
        // Same rule as the departure: a set arrival shows the swap button, and null only blanks
        // the label.
        if (arrival != null) {
            uiRouteArrivalLabel.setText(arrival.label);
            uiRouteSwapBtn.setVisibility(View.VISIBLE);
        } else {
            uiRouteArrivalLabel.setText(null);
        }
    }

    /**
     * Unlike uiUpdateRoutes(null), this hides the status instead of showing the no-route message.
     * It is used when inputs change, not after a search.
     */
    private void uiClearRoutes() {
        uiRouteAdapter.clear();
        uiRouteAdapter.notifyDataSetChanged();
        uiRouteStatus.setVisibility(View.GONE);
    }

    /**
     * Update route options for selected departure and arrival.
     *
     * @param routes List of routes.
     */
    private void uiUpdateRoutes(Route[] routes) {
        // Update adapter.
        uiRouteAdapter.clear();
        // Each route becomes one title item. The status shows no-route-found for a null or empty
        // array and is hidden otherwise.
        if (routes != null) {
            for (Route route : routes) {
                RouteTitleAdapter.Item routeTitleItem = uiRouteAdapter.new Item(route);
                uiRouteAdapter.add(routeTitleItem);
            }
        }
        uiRouteAdapter.notifyDataSetChanged();
        if (uiRouteAdapter.isEmpty()) {
            uiRouteStatus.setText(getString(R.string.status_routeNoRouteFound));
            uiRouteStatus.setVisibility(View.VISIBLE);
        } else {
            uiRouteStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize UI elements in Map tab.
     */
    private void uiSetupMap(Bundle savedInstanceState, int googlePlayServicesAvailable) {
        // Get views.
        RelativeLayout uiMapLayout = findViewById(R.id.tabMap);

        // Check Google Play services.
        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
            // Show map content.
            getLayoutInflater().inflate(R.layout.activity_main_mapcontent, uiMapLayout, true);

            // Get UI elements.
            uiMapView = uiMapLayout.findViewById(R.id.mapView);
            // Views from the inflated map content. On the install branch they stay null, and the
            // map-mode methods reach them only after onMapReady sets map.
            uiMapSearchBtn = uiMapLayout.findViewById(R.id.mapSearchBtn);
            uiMapMyLocationBtn = uiMapLayout.findViewById(R.id.mapMyLocationBtn);
            uiMapPlaceCard = uiMapLayout.findViewById(R.id.mapPlaceCard);
            uiMapPlaceName = uiMapPlaceCard.findViewById(R.id.mapPlaceName);
            uiMapPlaceDetails = uiMapPlaceCard.findViewById(R.id.mapPlaceDetails);
            uiMapPlaceProximity = uiMapPlaceCard.findViewById(R.id.mapPlaceProximity);
            ImageView uiMapPlaceIcon = uiMapPlaceCard.findViewById(R.id.mapPlaceIcon);
            uiMapRouteCard = uiMapLayout.findViewById(R.id.mapRouteCard);
            uiMapRouteDepartureTime = uiMapRouteCard.findViewById(R.id.mapRouteDepartureTime);
            uiMapRouteArrivalTime = uiMapRouteCard.findViewById(R.id.mapRouteArrivalTime);
            uiMapRouteTitle = uiMapRouteCard.findViewById(R.id.mapRouteTitle);
            uiMapRouteMins = uiMapRouteCard.findViewById(R.id.mapRouteMins);

            // Create pin icons.
            int inkColor = getResources().getColor(R.color.ink);
            int themeColor = getResources().getColor(R.color.theme);
            // Pins are drawn once at screen density with ink and theme colors; the from and to
            // pins carry the route labels.
            uiMapPinPlace = Renderer.createPin(screenDensity, inkColor, themeColor);
            uiMapPinFrom = Renderer.createPinWithLabel(screenDensity, inkColor, themeColor, getString(R.string.lbl_routeFrom));
            uiMapPinTo = Renderer.createPinWithLabel(screenDensity, inkColor, themeColor, getString(R.string.lbl_routeTo));

            // Init map view.
            uiMapView.onCreate(savedInstanceState);
            // onMapReady runs later with the map; until then map is null and the map-mode methods
            // do nothing.
            uiMapView.getMapAsync(this);

            // Apply map elements.
            uiMapPlaceIcon.setImageBitmap(Renderer.createIcon(
                    screenDensity,
                    Renderer.SVGPATHDATA_DIRECTIONS,
                    getResources().getColor(R.color.ink)));
            uiMapSearchBtn.setImageBitmap(Renderer.createFAB(
                    screenDensity,
                    getResources().getColor(R.color.theme),
                    Renderer.SVGPATHDATA_SEARCH,
                    getResources().getColor(R.color.ink)));
            // Opens full-screen autocomplete biased to a box around MAP_CENTER and filtered to
            // country "AT". If building or starting the intent throws, the click does nothing.
            uiMapSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_MAPSEARCH);

                    // Show autocomplete intent.
                    double radius = 0.22457882102988036; // MAP_RANGE in degrees of latitude.
                    // A degree of longitude spans less ground by the cosine of the latitude, so
                    // dividing by it widens the longitude half-width to about the same distance as
                    // the latitude half-width.
                    double lonDelta = radius / Math.cos(GeoUtil.radians(MAP_CENTER.latitude));
                    try {
                        Intent intent =
                                new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                        .setBoundsBias(new LatLngBounds(
                                                new LatLng(MAP_CENTER.latitude - radius, MAP_CENTER.longitude - lonDelta),
                                                new LatLng(MAP_CENTER.latitude + radius, MAP_CENTER.longitude + lonDelta)))
                                        .setFilter(new AutocompleteFilter.Builder().setCountry("AT").build())
                                        .build(MainActivity.this);
                        startActivityForResult(intent, REQ_MAPPLACE);
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
            });
            uiMapMyLocationBtn.setImageBitmap(Renderer.createFAB(
                    screenDensity,
                    getResources().getColor(R.color.theme),
                    Renderer.SVGPATHDATA_MYLOCATION,
                    getResources().getColor(R.color.ink)));
            uiMapMyLocationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_MAPCURRENTLOCATION);

                    // Move camera to current location.
                    synchronized (mapLock) {
                        // Animates only when the map is ready and a fix exists; otherwise the
                        // click has no visible effect.
                        if (map != null) {
                            synchronized (currentLocationLock) {
                                if (currentLat != 0.0 || currentLon != 0.0) {
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                            new LatLng(currentLat, currentLon),
                                            MAP_CURRENTLOCATIONZOOM));
                                }
                            }
                        }
                    }
                }
            });
            // Both buttons start hidden. updateMapSearch shows them once the map is ready, and
            // onLocationChanged shows my-location after the first fix.
            uiMapSearchBtn.setVisibility(View.GONE);
            uiMapMyLocationBtn.setVisibility(View.GONE);
            uiMapPlaceCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_MAPPLACE);

                    // Show place in Route tab.
                    Place mapPlace = (Place) view.getTag(R.id.tagMapPlace);
                    if (mapPlace != null) {
                        Location arrival = toLocation(mapPlace);
                        uiTabHost.setCurrentTabByTag(TAB_ROUTE);
                        updateRouteArrival(arrival);
                    }
                }
            });
        } else {
            // We need the show a button to install or update Google Play services.
            final boolean update = (googlePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);

            // Show install content.
            getLayoutInflater().inflate(R.layout.activity_main_mapinstall, uiMapLayout, true);
            // SERVICE_VERSION_UPDATE_REQUIRED selects the update wording; any other failure code
            // selects the install wording.
            TextView uiMapInstallMessage = uiMapLayout.findViewById(R.id.mapInstallMessage);
            TextView uiMapInstallBtn = uiMapLayout.findViewById(R.id.mapInstallBtn);
            uiMapInstallMessage.setText(update ?
                    getString(R.string.msg_mapUpdateMessage) :
                    getString(R.string.msg_mapInstallMessage));
            uiMapInstallBtn.setText(update ?
                    getString(R.string.lbl_mapUpdate) :
                    getString(R.string.lbl_mapInstall));

            // Set listeners.
            uiMapInstallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the URL from resources in a viewer and finishes this activity, so
                    // returning does not land on a screen without a map.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.url_google_play_services)));
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * Changes the color of the NumberPicker selection dividers.
     *
     * @param picker NumberPicker.
     * @param color  New color.
     */
    private void setNumberPickerDividerColor(NumberPicker picker, int color) {
        // Searches only the fields declared directly on NumberPicker for one named
        // mSelectionDivider and replaces it with a plain color drawable. If none matches, the loop
        // ends quietly, and a failed set is ignored.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (Exception e) {
                    // Ignore.
                }
                break;
            }
        }
    }

    /**
     * Create dialog with NumberPickers to select a time.
     *
     * @param hour Initial hour value [0..23].
     * @param min  Initial minute value [0..59].
     * @return Dialog to let the user choose a time.
     */
    private Dialog createDialogTime(int hour, int min) {
        // Hour/minute formatter.
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Two-digit, zero-padded values, so 7 shows as "07". Locale.ROOT keeps ASCII
                // digits whatever the device locale.
                return String.format(Locale.ROOT, "%02d", value);
            }
        };

        // Get dialog view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_time, null);
        final NumberPicker uiHour = dialogView.findViewById(R.id.dialogTimeHour);
        final NumberPicker uiMinute = dialogView.findViewById(R.id.dialogTimeMinute);
        TextView uiOKBtn = dialogView.findViewById(R.id.dialogTimeOKBtn);
        TextView uiCancelBtn = dialogView.findViewById(R.id.dialogTimeCancelBtn);

        // Setup.
        setNumberPickerDividerColor(uiHour, getResources().getColor(R.color.ink));
        uiHour.setFormatter(formatter);
        uiHour.setMinValue(0);
        uiHour.setMaxValue(23);
        // Values are set after the min and max, so 0 to 23 and 0 to 59 are in range. The callers
        // pass times taken from a Calendar.
        uiHour.setValue(hour);
        setNumberPickerDividerColor(uiMinute, getResources().getColor(R.color.ink));
        uiMinute.setFormatter(formatter);
        uiMinute.setMinValue(0);
        uiMinute.setMaxValue(59);
        uiMinute.setValue(min);

        // Create dialog.
        Dialog dialog = new Dialog(this);
        DialogListener listener = new DialogListener(dialog) {
            @Override
            public void onClick(View view) {
                // Both buttons dismiss the dialog; only OK writes the time.
                dialog.dismiss();
                if (view.getId() == R.id.dialogTimeOKBtn) {
                    int hour = uiHour.getValue();
                    int minute = uiMinute.getValue();
                    synchronized (routeLock) {
                        // Update routeDateTime.
                        if (routeDateTime == null) {
                            routeDateTime = Calendar.getInstance();
                        }
                        routeDateTime.set(Calendar.HOUR_OF_DAY, hour);
                        routeDateTime.set(Calendar.MINUTE, minute);
                        routeDateTime.set(Calendar.SECOND, 0);
                        routeDateTime.set(Calendar.MILLISECOND, 0);
                        routes = null;
                        uiUpdateRouteDateTime(routeDateTime);
                        uiClearRoutes();

                        // Update map search.
                        synchronized (mapLock) {
                            if (mapMode == MAPMODE_ROUTE) {
                                updateMapSearch();
                            }
                        }
                    }
                }
            }
        };
        uiOKBtn.setOnClickListener(listener);
        uiCancelBtn.setOnClickListener(listener);
        // The no-title feature must be requested before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * Creates dialog window to show a route.
     *
     * @param route Route to show.
     * @return Route dialog.
     */
    private Dialog createDialogRoute(final Route route) {
        // Create dialog.
        final Dialog dialog = new Dialog(this);
        DialogListener listener = new DialogListener(dialog) {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The map button switches to the Map tab and draws the route; the close button
                // only dismisses.
                if (view.getId() == R.id.dialogRouteMapBtn) {
                    // Track event.
                    ((ViaViennaApplication) getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_ROUTEMAP);

                    // Render route on map.
                    uiTabHost.setCurrentTabByTag(TAB_MAP);
                    updateMapRoute(route);
                }
            }
        };
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_route, null);
        TextView uiRouteMins = dialogView.findViewById(R.id.dialogRouteMins);
        ExpandableListView uiRouteList = dialogView.findViewById(R.id.dialogRouteList);
        TextView uiRouteMapBtn = dialogView.findViewById(R.id.dialogRouteMapBtn);
        TextView uiRouteCloseBtn = dialogView.findViewById(R.id.dialogRouteCloseBtn);

        // Setup UI elements.
        uiRouteMins.setText(String.valueOf(route.totalMinutes) + " " + getString(R.string.lbl_min));
        // The expandable list shows the route's details through RouteAdapter, and the header shows
        // its total minutes.
        RouteAdapter routeAdapter = new RouteAdapter(this, route);
        uiRouteList.setAdapter(routeAdapter);
        uiRouteCloseBtn.setOnClickListener(listener);
        uiRouteMapBtn.setOnClickListener(listener);

        // Show dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // The window is made full screen after setContentView, so the route list gets the whole
        // screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Creates dialog window to rate.
     *
     * @return Rate dialog.
     */
    private Dialog createDialogRate() {
        // Create dialog.
        final Dialog dialog = new Dialog(this);
        DialogListener listener = new DialogListener(dialog) {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Only the rate button opens the application's page from resources; the other
                // button just dismisses.
                if (view.getId() == R.id.dialogRateRateBtn) {
                    // Open app on Google Play.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.url_application)));
                    startActivity(intent);
                }
            }
        };
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rate, null);
        View rateBtn = dialogView.findViewById(R.id.dialogRateRateBtn);
        View cancelBtn = dialogView.findViewById(R.id.dialogRateCancelBtn);

        // Setup UI elements.
        rateBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);

        // Show dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        return dialog;
    }

    /**
     * Called when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous. onConnected follows and starts location updates after the
        // settings check.
        if (googleAPIClient != null) {
            googleAPIClient.connect();
        }
    }

    /**
     * Called when this activity is re-launched.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Active monitor loop.
        monitorLoop.activate();
        // The loop is activated before the request, and each resume sends the current mode and
        // station again.
        synchronized (monitorLock) {
            monitorLoop.requestUpdates(monitorRealtime, monitorStationIx);
        }

        // Get current location and start tracking.
        if (googleAPIClient != null && googleAPIClient.isConnected()) {
            // Covers a resume while the client is already connected. On first start the client is
            // not connected yet, and onConnected does the same work.
            android.location.Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleAPIClient);
            if (currentLocation != null) {
                onLocationChanged(currentLocation);
            }
            // Fixes then go to onLocationChanged at the intervals in LOCATION_REQUEST until
            // onPause removes them.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleAPIClient,
                    LOCATION_REQUEST,
                    this);
        }

        // Resume ads.
        if (uiAdView != null) {
            uiAdView.resume();
        }

        // Resume map.
        if (uiMapView != null) {
            uiMapView.onResume();
        }

        // Send screen view.
        ((ViaViennaApplication) getApplication()).trackScreen(getClass().getSimpleName());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save monitor and route state.
        synchronized (monitorLock) {
            savedInstanceState.putBoolean(KEY_MONITORREALTIME, monitorRealtime);
            savedInstanceState.putInt(KEY_MONITORSTATIONINDEX, monitorStationIx);
        }
        synchronized (routeLock) {
            // Null values are stored too, so restore finds the key and reads null back.
            savedInstanceState.putSerializable(KEY_ROUTEDATETIME, routeDateTime);
            savedInstanceState.putSerializable(KEY_ROUTEDEPARTURE, routeDeparture);
            savedInstanceState.putSerializable(KEY_ROUTEARRIVAL, routeArrival);
            savedInstanceState.putSerializable(KEY_ROUTES, routes);
        }
        // Saves the current tab tag, which onCreate passes to uiSetupTabs.
        savedInstanceState.putString(KEY_TAB, uiTabHost.getCurrentTabTag());
    }

    /**
     * Called when this activity is closed.
     */
    @Override
    protected void onPause() {
        // Save globals object.
        globals.save();

        // Close dialog.
        if (currentDialog != null) {
            // Only the last created dialog is tracked, so an earlier dialog replaced in
            // currentDialog is not dismissed here.
            currentDialog.dismiss();
        }

        // Deactivate monitor loop.
        monitorLoop.deactivate();

        // Stop location updates.
        if (googleAPIClient != null && googleAPIClient.isConnected()) {
            // Updates are removed only while connected; onStop then disconnects the client.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleAPIClient, this);
        }

        // Pause ads.
        if (uiAdView != null) {
            uiAdView.pause();
        }

        // Pause map.
        if (uiMapView != null) {
            uiMapView.onPause();
        }

        super.onPause();
    }

    /**
     * Called when this activity is not visible anymore.
     */
    @Override
    protected void onStop() {
        // Disconnect Google API client.
        if (googleAPIClient != null && googleAPIClient.isConnected()) {
            // Disconnects only a connected client; onStart connects it again.
            googleAPIClient.disconnect();
        }

        super.onStop();
    }

    /**
     * Called when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Terminate monitoring thread.
        monitorLoop.terminate();

        // Destroy ads.
        if (uiAdView != null) {
            // The loop is terminated first, then the ads and the MapView are destroyed when they
            // exist.
            uiAdView.destroy();
        }

        // Destroy map.
        if (uiMapView != null) {
            uiMapView.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Called when another activity returns a result to this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or missing data is ignored for every request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQ_MONITORSTATION) {
                int stationIndex = data.getIntExtra(StationsActivity.KEY_STATIONIX, -1);
                // Out-of-range indices, including the -1 default for a missing extra, are ignored.
                // A valid station replaces the monitor station, clears old departures and asks the
                // loop for the new station.
                if (stationIndex >= 0 && stationIndex < network.stationCount) {
                    synchronized (monitorLock) {
                        monitorStationIx = stationIndex;
                        uiMonitorStationLabel.setText(stationIndex >= 0 && stationIndex < network.stationCount ? network.getStationName(stationIndex) : null);
                        uiMonitorAdapter.clear();
                        uiMonitorAdapter.notifyDataSetChanged();
                        uiMonitorStatus.setVisibility(View.GONE);

                        // Update monitoring loop.
                        monitorLoop.requestUpdates(monitorRealtime, monitorStationIx);
                    }
                }
            } else if (requestCode == REQ_DEPARTURESTATION) {
                int stationIndex = data.getIntExtra(StationsActivity.KEY_STATIONIX, -1);
                if (stationIndex >= 0 && stationIndex < network.stationCount) {
                    // Stations from the station or line picker become a Location with the
                    // station's name and coordinates.
                    Location departure = toLocation(stationIndex);
                    updateRouteDeparture(departure);
                }
            } else if (requestCode == REQ_DEPARTURELINE) {
                int stationIndex = data.getIntExtra(LinesActivity.KEY_STATIONIX, -1);
                if (stationIndex >= 0 && stationIndex < network.stationCount) {
                    Location departure = toLocation(stationIndex);
                    updateRouteDeparture(departure);
                }
            } else if (requestCode == REQ_DEPARTUREADDRESS) {
                String addressName = data.getStringExtra(AddressActivity.KEY_ADDRESSNAME);
                String addressDetails = data.getStringExtra(AddressActivity.KEY_ADDRESSDETAILS);
                double addressLatitude = data.getDoubleExtra(AddressActivity.KEY_ADDRESSLAT, 0.0);
                double addressLongitude = data.getDoubleExtra(AddressActivity.KEY_ADDRESSLON, 0.0);
                // A result is used only with a name and with coordinates other than (0.0, 0.0),
                // which is what missing extras default to.
                if (addressName != null && (addressLatitude != 0.0 || addressLongitude != 0.0)) {
                    Location departure = new Location(addressName, addressLatitude, addressLongitude);
                    updateRouteDeparture(departure);
                }
            } else if (requestCode == REQ_ARRIVALSTATION) {
                int stationIndex = data.getIntExtra(StationsActivity.KEY_STATIONIX, -1);
                if (stationIndex >= 0 && stationIndex < network.stationCount) {
                    Location arrival = toLocation(stationIndex);
                    updateRouteArrival(arrival);
                }
            } else if (requestCode == REQ_ARRIVALLINE) {
                int stationIndex = data.getIntExtra(LinesActivity.KEY_STATIONIX, -1);
                if (stationIndex >= 0 && stationIndex < network.stationCount) {
                    Location arrival = toLocation(stationIndex);
                    updateRouteArrival(arrival);
                }
            } else if (requestCode == REQ_ARRIVALADDRESS) {
                String addressName = data.getStringExtra(AddressActivity.KEY_ADDRESSNAME);
                String addressDetails = data.getStringExtra(AddressActivity.KEY_ADDRESSDETAILS);
                double addressLatitude = data.getDoubleExtra(AddressActivity.KEY_ADDRESSLAT, 0.0);
                double addressLongitude = data.getDoubleExtra(AddressActivity.KEY_ADDRESSLON, 0.0);
                if (addressName != null && (addressLatitude != 0.0 || addressLongitude != 0.0)) {
                    Location arrival = new Location(addressName, addressLatitude, addressLongitude);
                    updateRouteArrival(arrival);
                }
            } else if (requestCode == REQ_MAPPLACE) {
                // Google Play autocomplete result.
                com.google.android.gms.location.places.Place googlePlace = null;
                try {
                    // Failures reading the autocomplete result are ignored. A usable place is
                    // shown on the map and the camera moves to it.
                    googlePlace = PlaceAutocomplete.getPlace(this, data);
                } catch (Exception e) {
                    // Ignore.
                }
                if (googlePlace != null) {
                    Place place = toPlace(googlePlace);
                    if (place != null) {
                        updateMapPlace(place, true);
                    }
                }
            }
        }
    }

    /**
     * Called when a location client is connected.
     *
     * @param connectionHint Bundle of data provided to clients by Google Play services.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Check if location settings can be resolved.
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(LOCATION_REQUEST)
                .build();
        // Checks whether the device's settings allow LOCATION_REQUEST before starting updates, and
        // the result arrives in the callback.
        PendingResult<LocationSettingsResult> pendingLocationSettingsResult =
                LocationServices.SettingsApi.checkLocationSettings(
                        googleAPIClient,
                        locationSettingsRequest
                );
        pendingLocationSettingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            /**
             * The onResult method is implemented to check location settings after connection to GoogleAPIClient.
             *
             * @param locationSettingsResult the result
             */
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                int statusCode = status.getStatusCode();
                // On success it reads the last fix, if any, through onLocationChanged, then
                // requests updates. A failure to request is ignored.
                if (statusCode == LocationSettingsStatusCodes.SUCCESS) {
                    // Get current location and start tracking.
                    android.location.Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleAPIClient);
                    if (currentLocation != null) {
                        onLocationChanged(currentLocation);
                    }
                    try {
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                googleAPIClient,
                                LOCATION_REQUEST,
                                MainActivity.this);
                    } catch (Exception e) {
                        // Ignore.
                    }
                } else if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    // Location settings have not been satisfied, but could be fixed by showing user a dialog.
                    if (!globals.isResolved()) {
                        // The resolution dialog is offered at most once: the flag is set before it
                        // is shown, so later connections skip this branch whether the user accepts
                        // or declines.
                        globals.setResolved();
                        try {
                            // Show the dialog by calling startResolutionForResult() on MainActivity.
                            status.startResolutionForResult(MainActivity.this, 0);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore.
                        }
                    }
                }
            }
        });
    }

    /**
     * Called if a location client has been disconnected.
     *
     * @param cause The reason for the disconnection.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Location has been changed.
     *
     * @param location The new location.
     */
    @Override
    public void onLocationChanged(final android.location.Location location) {
        synchronized (currentLocationLock) {
            // Register the location and its label.
            currentLat = location.getLatitude();
            // The fix is stored first, so pickers, popups and the map can offer the current
            // location.
            currentLon = location.getLongitude();

            synchronized (routeLock) {
                // When neither endpoint is set, the fix becomes a my-location departure: routes
                // are cleared and a drawn route is replaced by search mode. Later fixes leave a
                // chosen departure in place.
                if (routeDeparture == null && routeArrival == null) {
                    routeDeparture = new Location(
                            getString(R.string.lbl_locationMyLocation),
                            location.getLatitude(),
                            location.getLongitude());
                    routes = null;
                    uiUpdateRouteDeparture(routeDeparture);
                    uiClearRoutes();

                    // Update map search.
                    synchronized (mapLock) {
                        if (mapMode == MAPMODE_ROUTE) {
                            updateMapSearch();
                        }
                    }
                }
                // Endpoints whose label equals the my-location string follow the device, so a
                // search uses the newest fix. A station or address with that exact name would be
                // moved too.
                if (routeDeparture != null && getString(R.string.lbl_locationMyLocation).equals(routeDeparture.label)) {
                    routeDeparture.latitude = location.getLatitude();
                    routeDeparture.longitude = location.getLongitude();
                }
                if (routeArrival != null && getString(R.string.lbl_locationMyLocation).equals(routeArrival.label)) {
                    routeArrival.latitude = location.getLatitude();
                    routeArrival.longitude = location.getLongitude();
                }
            }
        }
        synchronized (mapLock) {
            // Feeds the map's my-location layer while the map has activated this activity as its
            // location source.
            if (mapLocationChangedListener != null) {
                mapLocationChangedListener.onLocationChanged(location);
            }
            // Shows my-location only while search mode is on screen, using the visible search
            // button to tell, so place and route cards keep it hidden.
            if (uiMapSearchBtn != null && uiMapSearchBtn.getVisibility() == View.VISIBLE && uiMapMyLocationBtn != null) {
                uiMapMyLocationBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets up the map.
     *
     * @param map GoogleMap. Never null.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Setup google map.
        UiSettings uiSettings = map.getUiSettings();
        // Only scroll and zoom gestures stay on. The built-in my-location button and the other
        // controls are off, because this screen supplies its own buttons.
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);

        // The location layer takes its fixes from this activity through setLocationSource and
        // activate, not from the map's own provider.
        map.setMyLocationEnabled(true);
        map.setLocationSource(this);
        // After each camera move, route circles are resized when the zoom changed.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                updateMapCircles();
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            /**
             * @param latLng The LatLng the user clicked.
             */
            @Override
            public void onMapClick(LatLng latLng) {
                synchronized (mapLock) {
                    // In search mode a click shows a placeholder place with formatted coordinates
                    // at once. When online, a geocoder lookup starts, and
                    // FetchAddressResultReceiver may later replace the placeholder with an
                    // address.
                    if (mapMode == MAPMODE_SEARCH) {
                        // Show place card.
                        String name = getString(R.string.lbl_mapUnknownPlace);
                        String details = Formatter.formatCoordinate(latLng.latitude) + ", " + Formatter.formatCoordinate(latLng.longitude);
                        Place place = new Place(null, name, details, latLng.latitude, latLng.longitude, System.currentTimeMillis());
                        updateMapPlace(place, true);

                        // Search address for coordinate.
                        if (isConnected()) {
                            Intent intent = new Intent(MainActivity.this, FetchAddressIntentService.class);
                            intent.putExtra(FetchAddressIntentService.KEY_RECEIVER, fetchAddressResultReceiver);
                            intent.putExtra(FetchAddressIntentService.KEY_LOCATION, latLng);
                            startService(intent);
                        }
                    } else if (mapMode == MAPMODE_PLACE) {
                        // Go back to search mode.
                        updateMapSearch();
                    } else if (mapMode == MAPMODE_ROUTE) {
                        // Go back to search mode.
                        updateMapSearch();
                    }
                }
            }
        });

        // Set viewpoint.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MAP_CENTER, MAP_INITIALZOOM));

        // Register map.
        synchronized (mapLock) {
            // The map is registered after the initial camera move, so mapZoom holds the initial
            // zoom. updateMapSearch then shows the search controls.
            this.map = map;
            mapZoom = this.map.getCameraPosition().zoom;

            // Update map view.
            updateMapSearch();
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        synchronized (mapLock) {
            // The map calls activate and deactivate around its need for fixes; onLocationChanged
            // reads the listener under mapLock.
            mapLocationChangedListener = onLocationChangedListener;
        }
    }

    @Override
    public void deactivate() {
        synchronized (mapLock) {
            mapLocationChangedListener = null;
        }
    }

    /**
     * Returns true if the device is connected to the Internet.
     *
     * @return True if connected.
     */
    private boolean isConnected() {
        // A null manager or no active network counts as offline.
        NetworkInfo networkInfo = (connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shared by the departure popup, the picker results and the map's place card. Like every input
     * change, it clears routes and returns a drawn route to search mode.
     */
    private void updateRouteDeparture(Location location) {
        synchronized (this.routeLock) {
            this.routeDeparture = location;
            this.routes = null;
            this.uiUpdateRouteDeparture(this.routeDeparture);
            this.uiClearRoutes();

            // Update map search.
            synchronized (this.mapLock) {
                if (this.mapMode == MAPMODE_ROUTE) {
                    this.updateMapSearch();
                }
            }
        }
    }

    private void updateRouteArrival(Location location) {
        synchronized (this.routeLock) {
            this.routeArrival = location;
            this.routes = null;
            this.uiUpdateRouteArrival(this.routeArrival);
            this.uiClearRoutes();

            // Update map search.
            synchronized (this.mapLock) {
                if (this.mapMode == MAPMODE_ROUTE) {
                    this.updateMapSearch();
                }
            }
        }
    }

    /**
     * A swap counts as an input change: routes clear and a drawn route gives way to search mode.
     * With only one endpoint set, it moves to the other side.
     */
    private void swapRouteDepartureArrival() {
        synchronized (routeLock) {
            Location tmp = routeDeparture;
            routeDeparture = routeArrival;
            routeArrival = tmp;
            routes = null;
            uiUpdateRouteDeparture(routeDeparture);
            uiUpdateRouteArrival(routeArrival);
            uiClearRoutes();

            // Update map search.
            synchronized (mapLock) {
                if (mapMode == MAPMODE_ROUTE) {
                    updateMapSearch();
                }
            }
        }
    }

    /**
     * Does nothing until the map is ready. Otherwise it removes every tracked overlay and shows
     * search mode, with the my-location button only when a fix exists.
     */
    private void updateMapSearch() {
        synchronized (mapLock) {
            if (map != null) {
                mapMode = MAPMODE_SEARCH;

                // Remove all objects.
                for (Marker marker : mapMarkers) {
                    marker.remove();
                }
                for (Polyline polyline : mapPolylines) {
                    polyline.remove();
                }
                for (Circle circle : mapCircles) {
                    circle.remove();
                }
                mapMarkers.clear();
                mapPolylines.clear();
                mapCircles.clear();

                // Apply search layout.
                uiMapSearchBtn.setVisibility(View.VISIBLE);
                synchronized (currentLocationLock) {
                    uiMapMyLocationBtn.setVisibility(currentLat != 0.0 || currentLon != 0.0 ? View.VISIBLE : View.GONE);
                }
                uiMapPlaceCard.setVisibility(View.GONE);
                uiMapRouteCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns when there is no map. Otherwise it replaces all overlays with one pin. moveCamera is
     * false for geocoder updates, so the camera stays where the user clicked.
     */
    private void updateMapPlace(Place place, boolean moveCamera) {
        synchronized (mapLock) {
            if (map == null) {
                return;
            }
            mapMode = MAPMODE_PLACE;

            // Place position.
            LatLng placeLatLng = new LatLng(place.latitude, place.longitude);

            // Remove all previous objects.
            for (Marker marker : mapMarkers) {
                marker.remove();
            }
            for (Polyline polyline : mapPolylines) {
                polyline.remove();
            }
            for (Circle circle : mapCircles) {
                circle.remove();
            }
            mapMarkers.clear();
            mapPolylines.clear();
            mapCircles.clear();

            // Render place.
            Marker placeMarker = map.addMarker(
                    new MarkerOptions()
                            .position(placeLatLng)
                            .icon(BitmapDescriptorFactory.fromBitmap(uiMapPinPlace)));
            mapMarkers.add(placeMarker);
            if (moveCamera) {
                map.animateCamera(CameraUpdateFactory.newLatLng(placeLatLng));
            }

            // Show place card.
            uiMapSearchBtn.setVisibility(View.GONE);
            uiMapMyLocationBtn.setVisibility(View.GONE);
            uiMapPlaceCard.setVisibility(View.VISIBLE);
            uiMapPlaceName.setText(place.name);
            if (place.details != null) {
                uiMapPlaceDetails.setVisibility(View.VISIBLE);
                uiMapPlaceDetails.setText(place.details);
            } else {
                uiMapPlaceDetails.setVisibility(View.GONE);
            }
            synchronized (currentLocationLock) {
                // Distance is -1 without a fix, which hides the proximity text; otherwise the int
                // cast drops the fraction before formatting.
                int distance = (currentLat == 0.0 && currentLon == 0.0 ?
                        -1 :
                        (int) GeoUtil.distance(currentLat, currentLon, place.latitude, place.longitude));
                if (distance >= 0) {
                    uiMapPlaceProximity.setVisibility(View.VISIBLE);
                    uiMapPlaceProximity.setText(Formatter.formatDistance(distance));
                } else {
                    uiMapPlaceProximity.setVisibility(View.GONE);
                }
            }
            // The tag lets the card click and the geocoder receiver find the Place currently
            // shown.
            uiMapPlaceCard.setTag(R.id.tagMapPlace, place);
            uiMapRouteCard.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a map. Otherwise it replaces all overlays with the route's pins, a
     * polyline per transit segment and a circle per station, frames the route and fills the route
     * card.
     */
    private void updateMapRoute(Route route) {
        synchronized (mapLock) {
            if (map != null) {
                mapMode = MAPMODE_ROUTE;

                // Get camera position to calculate the map scale - then we can calculate the correct marker size in pixels.
                CameraPosition cameraPosition = map.getCameraPosition();

                // Remove all previous objects.
                for (Marker marker : mapMarkers) {
                    marker.remove();
                }
                for (Polyline polyline : mapPolylines) {
                    polyline.remove();
                }
                for (Circle circle : mapCircles) {
                    circle.remove();
                }
                mapMarkers.clear();
                mapPolylines.clear();
                mapCircles.clear();

                // Render markers at departure and arrival coordinates.
                LatLng departureLatLng = new LatLng(route.startLocation.latitude, route.startLocation.longitude);
                LatLng arrivalLatLng = new LatLng(route.endLocation.latitude, route.endLocation.longitude);
                Marker departureMarker = map.addMarker(
                        new MarkerOptions()
                                .position(departureLatLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(uiMapPinFrom)));
                Marker arrivalMarker = map.addMarker(
                        new MarkerOptions()
                                .position(arrivalLatLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(uiMapPinTo)));
                mapMarkers.add(departureMarker);
                mapMarkers.add(arrivalMarker);

                // Create LatLngBounds; use departure and arrival initially.
                double southwestLatitude = Math.min(departureLatLng.latitude, arrivalLatLng.latitude);
                double southwestLongitude = Math.min(departureLatLng.longitude, arrivalLatLng.longitude);
                double northeastLatitude = Math.max(departureLatLng.latitude, arrivalLatLng.latitude);
                double northeastLongitude = Math.max(departureLatLng.longitude, arrivalLatLng.longitude);

                // Render each route segment.
                for (Route.Segment segment : route.segments) {
                    // Render only line types 1 to 4; walk segments are skipped.
                    boolean renderSegment = false;
                    if (segment.lineType == Network.LineTypeUnderground) {
                        renderSegment = true;
                    } else if (segment.lineType == Network.LineTypeTram) {
                        renderSegment = true;
                    } else if (segment.lineType == Network.LineTypeBus) {
                        renderSegment = true;
                    } else if (segment.lineType == Network.LineTypeTrain) {
                        renderSegment = true;
                    }

                    // Do not render segments without path coordinates.
                    boolean renderPath = false;
                    // A path is drawn only when both coordinate arrays exist, are non-empty and
                    // have equal length, so the indexes below stay in range.
                    if (segment.stationLatitudes != null && segment.stationLongitudes != null && segment.stationLatitudes.length > 0 && segment.stationLatitudes.length == segment.stationLongitudes.length) {
                        renderPath = true;
                    }

                    if (renderSegment && renderPath) {
                        int pointCount = segment.stationLatitudes.length;
                        int lineBackgroundColor = Formatter.getLineBackgroundColor(getResources(), segment.lineType, segment.lineName);
                        int circleStrokeColor = lineBackgroundColor;
                        int circleFillColor = getResources().getColor(R.color.theme);
                        float strokeWidthPixels = screenDensity * MAPROUTE_LINE_STROKEWIDTH_DP;
                        // Circle radius in meters for the current zoom. The camera move below
                        // changes the zoom, and the next onCameraIdle then resizes the circles
                        // through updateMapCircles because mapZoom differs.
                        double circleRadiusMeters = GeoUtil.metersPerPixel(cameraPosition.target.latitude, cameraPosition.zoom) * MAPROUTE_CIRCLE_RADIUS_DP;

                        LatLng[] points = new LatLng[pointCount];
                        for (int i = 0; i < pointCount; ++i) {
                            double latitude = segment.stationLatitudes[i];
                            double longitude = segment.stationLongitudes[i];
                            points[i] = new LatLng(latitude, longitude);
                            southwestLatitude = Math.min(southwestLatitude, latitude);
                            southwestLongitude = Math.min(southwestLongitude, longitude);
                            northeastLatitude = Math.max(northeastLatitude, latitude);
                            northeastLongitude = Math.max(northeastLongitude, longitude);
                        }

                        // Render polyline through the stations.
                        Polyline polyline = map.addPolyline(new PolylineOptions()
                                .add(points)
                                .width(strokeWidthPixels)
                                .color(lineBackgroundColor)
                                .zIndex(2.0f));
                        // Polylines sit at zIndex 2 and station circles at 3, so circles draw on
                        // top of the lines.
                        mapPolylines.add(polyline);

                        // Render circle for each station.
                        for (int i = 0; i < pointCount; ++i) {
                            Circle circle = map.addCircle(new CircleOptions()
                                    .center(points[i])
                                    .radius(circleRadiusMeters)
                                    .fillColor(circleFillColor)
                                    .strokeColor(circleStrokeColor)
                                    .strokeWidth(screenDensity * MAPROUTE_CIRCLE_STROKEWIDTH_DP)
                                    .zIndex(3.f));
                            mapCircles.add(circle);
                        }
                    }
                }

                // Move to route area.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                                new LatLng(southwestLatitude, southwestLongitude),
                                new LatLng(northeastLatitude, northeastLongitude)),
                        screenWidthPixels,
                        screenWidthPixels,
                        dp16));

                // Apply route layout.
                uiMapSearchBtn.setVisibility(View.GONE);
                // Route mode hides the search controls and the place card and shows only the route
                // card.
                uiMapMyLocationBtn.setVisibility(View.GONE);
                uiMapPlaceCard.setVisibility(View.GONE);
                uiMapRouteCard.setVisibility(View.VISIBLE);
                // A clone, so adding the minutes does not change the route's own departure time.
                // For a departure at 08:10 and 25 minutes, the card shows 08:10 and 08:35.
                Calendar dateTime = (Calendar) route.departureTime.clone();
                uiMapRouteDepartureTime.setText(Formatter.formatTime(dateTime));
                dateTime.add(Calendar.MINUTE, route.totalMinutes);
                uiMapRouteArrivalTime.setText(Formatter.formatTime(dateTime));

                // Add title segments.
                uiMapRouteTitle.removeAllViews();
                // Transit segments become colored line chips and walks become walk icons; other
                // line types add nothing to the title.
                for (Route.Segment segment : route.segments) {
                    if (segment.lineType == Network.LineTypeUnderground ||
                            segment.lineType == Network.LineTypeTram ||
                            segment.lineType == Network.LineTypeBus ||
                            segment.lineType == Network.LineTypeTrain) {
                        int lineBackgroundColor = Formatter.getLineBackgroundColor(getResources(), segment.lineType, segment.lineName);
                        int lineLabelColor = Formatter.getLineLabelColor(getResources(), segment.lineType, segment.lineName);
                        RelativeLayout uiSegment = (RelativeLayout) getLayoutInflater().inflate(R.layout.routetitle_line, uiMapRouteTitle, false);
                        uiMapRouteTitle.addView(uiSegment);

                        // mutate() gives this chip its own drawable state, so coloring it does not
                        // recolor other chips that share the background.
                        GradientDrawable background = (GradientDrawable) uiSegment.findViewById(R.id.routeTitleLineBackground).getBackground().mutate();
                        background.setColor(lineBackgroundColor);

                        TextView uiName = uiSegment.findViewById(R.id.routeTitleLineText);
                        uiName.setTextColor(lineLabelColor);
                        uiName.setText(segment.lineName);
                    } else if (segment.lineType == Network.LineTypeNull) {
                        ImageView uiWalk = (ImageView) getLayoutInflater().inflate(R.layout.routetitle_walk, uiMapRouteTitle, false);
                        uiMapRouteTitle.addView(uiWalk);
                    }
                }

                // Update total minutes.
                uiMapRouteMins.setText(String.valueOf(route.totalMinutes));
            }
        }
    }

    private void updateMapCircles() {
        synchronized (mapLock) {
            if (map != null) {
                // Update circle radius only when the zoom has changed.
                CameraPosition cameraPosition = map.getCameraPosition();
                // Exact float comparison: any zoom change resizes every tracked circle with the
                // same radius rule used when they were drawn.
                if (mapZoom != cameraPosition.zoom) {
                    mapZoom = cameraPosition.zoom;
                    double circleRadiusMeters = GeoUtil.metersPerPixel(cameraPosition.target.latitude, cameraPosition.zoom) * MAPROUTE_CIRCLE_RADIUS_DP;
                    for (Circle circle : mapCircles) {
                        circle.setRadius(circleRadiusMeters);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an index outside the network's range; callers check the range first.
     */
    private Location toLocation(int stationIndex) {
        Location location = null;
        if (stationIndex >= 0 && stationIndex < network.stationCount) {
            double latitude = network.getStationLatitude(stationIndex);
            double longitude = network.getStationLongitude(stationIndex);
            String label = network.getStationName(stationIndex);
            location = new Location(label, latitude, longitude);
        }
        return location;
    }

    private Location toLocation(Place place) {
        return (place == null ?
                null :
                new Location(place.name, place.latitude, place.longitude));
    }

    private Place toPlace(Address address) {
        Place place = null;
        // Needs coordinates and at least one address line. The first line becomes the name and the
        // rest, skipping empty ones, become details joined by ", ". Lines L0, L1, "", L2 give name
        // L0 and details "L1, L2"; with one line, details are null.
        if (address != null && address.hasLatitude() && address.hasLongitude() && address.getMaxAddressLineIndex() >= 0) {
            String name = address.getAddressLine(0);
            StringBuilder detailsBuilder = new StringBuilder();
            for (int i = 1, n = address.getMaxAddressLineIndex(); i <= n; ++i) {
                String line = address.getAddressLine(i);
                if (line != null && line.length() > 0) {
                    if (detailsBuilder.length() > 0) {
                        detailsBuilder.append(',').append(' ');
                    }
                    detailsBuilder.append(line);
                }
            }
            String details = (detailsBuilder.length() > 0 ? detailsBuilder.toString() : null);
            place = new Place(null, name, details, address.getLatitude(), address.getLongitude(), System.currentTimeMillis());
        }
        return place;
    }

    private Place toPlace(com.google.android.gms.location.places.Place googlePlace) {
        Place place = null;
        if (googlePlace != null) {
            String uuid = googlePlace.getId();
            // A missing name falls back to the unknown-place label, and a missing LatLng gives
            // coordinates (0.0, 0.0).
            String name = (googlePlace.getName() != null ? googlePlace.getName().toString() : getString(R.string.lbl_mapUnknownPlace));
            String details = (googlePlace.getAddress() != null ? googlePlace.getAddress().toString() : null);
            double latitude = (googlePlace.getLatLng() != null ? googlePlace.getLatLng().latitude : 0.0);
            double longitude = (googlePlace.getLatLng() != null ? googlePlace.getLatLng().longitude : 0.0);

            // Remove a common prefix.
            if (details != null && details.startsWith(name + ", ")) {
                details = details.substring(name.length() + 2);
            }
            place = new Place(uuid, name, details, latitude, longitude, System.currentTimeMillis());
        }
        return place;
    }

    private void findRoute(Calendar dateTime, Location departure, Location arrival) {
        // Ensure processing one find route per time.
        if (!this.findRouteInProgress.getAndSet(true)) {
            synchronized (this.routeLock) {
                // Show waiting message.
                this.uiRouteStatus.setVisibility(View.VISIBLE);
                this.uiRouteStatus.setText(this.getString(R.string.status_routeCalculating));
            }

            // Start thread.
            FindRouteHandler findRouteHandler = new FindRouteHandler(this);
            // A null date means now, resolved at start time. The thread reports back through a new
            // FindRouteHandler holding only a weak reference to this activity.
            FindRouteThread findRouteThread = new FindRouteThread(
                    findRouteHandler,
                    this.network,
                    (dateTime == null ? Calendar.getInstance() : dateTime),
                    departure,
                    arrival);
            findRouteThread.start();
        }
    }

    /**
     * Receives address result from FetchAddressIntentService.
     */
    private class FetchAddressResultReceiver extends ResultReceiver {
        public FetchAddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A geocoded address replaces the card only while place mode is still shown and the
            // address lies within MAP_IGNORE of the place on the card. A result for an older
            // click, or one after the mode changed, is dropped. The camera does not move.
            if (resultCode == FetchAddressIntentService.RESULT_CODE_SUCCESS) {
                // Get address from Geocoder.
                Address address = resultData.getParcelable(FetchAddressIntentService.KEY_ADDRESS);
                Place place = toPlace(address);
                if (place != null) {
                    synchronized (mapLock) {
                        if (mapMode == MAPMODE_PLACE) {
                            Place mapPlace = (Place) uiMapPlaceCard.getTag(R.id.tagMapPlace);
                            if (mapPlace != null) {
                                double distance = GeoUtil.distance(mapPlace.latitude, mapPlace.longitude, place.latitude, place.longitude);
                                if (distance <= MAP_IGNORE) {
                                    updateMapPlace(place, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
