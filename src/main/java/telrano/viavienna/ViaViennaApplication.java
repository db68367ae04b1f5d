/*
 * Loads the transit network from a bundled asset when the app starts. It also reads and writes
 * serialized arrays of favorites, favorite station names and recent places in app-private files,
 * and sends screen and event hits to Google Analytics. Each file's helpers lock on that file's
 * name constant, so a read and a write of one file run one at a time. Different files use
 * different locks. The readers return null on any failure, and the savers return false.
 */
package telrano.viavienna;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import telrano.viavienna.data.Location;
import telrano.viavienna.data.Network;
import telrano.viavienna.data.Place;

@SuppressWarnings("unchecked")
public class ViaViennaApplication extends Application {

	/**
	 * Public because Globals opens this file for its own versioned state.
	 */
	public static final String GLOBALS_FILENAME = "globals";

	private static final String FAVORITES_FILENAME = "favorites";
	private static final String FAVORITESTATIONS_FILENAME = "favorite_stations";
	private static final String RECENTPLACES_FILENAME = "recent_places";

	private static final String NETWORK_FILENAME = "vienna.dat";

	/**
	 * Set once in onCreate and stays null before that.
	 */
	public Network network = null;

	@Override
	public void onCreate() {
		super.onCreate();

		InputStream is = null;
		try {
			is = getAssets().open(NETWORK_FILENAME);
			this.network = new Network(is);
		} catch (Exception ex) {
			// Any failure while opening or parsing the asset stops startup with a RuntimeException
			// that wraps the cause under a localized message.
			throw new RuntimeException(getString(R.string.msg_errorCreatingApplication), ex);
		}
	}

	/**
	 * Returns the Location array stored in the favorites file. A missing file, a read error or a
	 * stored object of another type, caught as a ClassCastException, all give null.
	 */
	public static Location[] readFavorites(Context ctx) {
		// Locks on the same constant as deleteFavorites, so a delete cannot run in the middle of
		// this read.
		synchronized (FAVORITES_FILENAME) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = ctx.openFileInput(FAVORITES_FILENAME);
				ois = new ObjectInputStream(fis);
				return (Location[])ois.readObject();
			} catch (Exception ex) {
			} finally {
				// Closes the object stream first, then the file stream, and ignores errors from
				// each so that both get attempted.
				if (ois != null) try { ois.close(); } catch (IOException ignore) { }
				if (fis != null) try { fis.close(); } catch (IOException ignore) { }
			}
			return null;
		}
	}

	public static void deleteFavorites(Context ctx) {
		synchronized (FAVORITES_FILENAME) {
			ctx.deleteFile(FAVORITES_FILENAME);
		}
	}

	/**
	 * Same pattern as readFavorites, for the array of favorite station names.
	 */
	public static String[] readFavoriteStations(Context ctx) {
		synchronized (FAVORITESTATIONS_FILENAME) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = ctx.openFileInput(FAVORITESTATIONS_FILENAME);
				ois = new ObjectInputStream(fis);
				return (String[])ois.readObject();
			} catch (Exception ex) {
			} finally {
				if (ois != null) try { ois.close(); } catch (IOException ignore) { }
				if (fis != null) try { fis.close(); } catch (IOException ignore) { }
			}
			return null;
		}
	}

	/**
	 * Returns false on a failure; a write that stops midway leaves a file that the matching read
	 * returns as null.
	 */
	public static boolean saveFavoriteStations(Context ctx, String[] favoriteStations) {
		// Shares this lock with readFavoriteStations, so a reader never sees a file that is still
		// being written.
		synchronized (FAVORITESTATIONS_FILENAME) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// MODE_PRIVATE replaces whatever the file held before.
				fos = ctx.openFileOutput(FAVORITESTATIONS_FILENAME, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(favoriteStations);
				// Flushes inside the try so that a write error is reported as false; an error
				// during close in finally would be ignored after true was already returned.
				oos.flush();
				return true;
			} catch (Exception ex) {
			} finally {
				if (oos != null) try { oos.close(); } catch (IOException ignore) { }
				if (fos != null) try { fos.close(); } catch (IOException ignore) { }
			}
			return false;
		}
	}

	/**
	 * Same pattern as readFavorites, for the recent-places array.
	 */
	public static Place[] readRecentPlaces(Context ctx) {
		synchronized (RECENTPLACES_FILENAME) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = ctx.openFileInput(RECENTPLACES_FILENAME);
				ois = new ObjectInputStream(fis);
				return (Place[])ois.readObject();
			} catch (Exception ex) {
			} finally {
				if (ois != null) try { ois.close(); } catch (IOException ignore) { }
				if (fis != null) try { fis.close(); } catch (IOException ignore) { }
			}
			return null;
		}
	}

	/**
	 * Returns false on failure; a partial write leaves a file that readRecentPlaces reports as
	 * null.
	 */
	public static boolean saveRecentPlaces(Context ctx, Place[] recentPlaces) {
		synchronized (RECENTPLACES_FILENAME) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = ctx.openFileOutput(RECENTPLACES_FILENAME, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(recentPlaces);
				oos.flush();
				return true;
			} catch (Exception ex) {
			} finally {
				if (oos != null) try { oos.close(); } catch (IOException ignore) { }
				if (fos != null) try { fos.close(); } catch (IOException ignore) { }
			}
			return false;
		}
	}

	/**
	 * Created on first use and guarded by getDefaultTracker.
	 */
	private Tracker gaTracker = null;

	/**
	 * Synchronized on the application instance, so concurrent first calls still build one shared
	 * tracker.
	 */
	private synchronized Tracker getDefaultTracker() {
		if (this.gaTracker == null) {
			GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
			// Queued hits are dispatched every 60 seconds.
			ga.setLocalDispatchPeriod(60);
			this.gaTracker = ga.newTracker("UA-XXXXXXXX-X");
		}
		return this.gaTracker;
	}

	/**
	 * The screen name stays set on the shared tracker, so later hits carry it too. Any exception
	 * is dropped so that analytics failures do not reach the caller.
	 */
	public void trackScreen(String screenName) {
		try {
			Tracker t = getDefaultTracker();
			t.setScreenName(screenName);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception ex) { }
	}

	/**
	 * Category and action strings used as arguments to trackEvent.
	 */
	public static final String GA_CATEGORY_CLICK = "Click";

	public static final String GA_ACTION_STATIONSNEARBY        = "StationsNearby";
	public static final String GA_ACTION_STATIONSFAVORITES     = "StationsFavorites";
	public static final String GA_ACTION_STATIONSSEARCH        = "StationsSearch";
	public static final String GA_ACTION_DEPARTURECURRENTLOCATION
	                                                           = "DepartureCurrentLocation";
	public static final String GA_ACTION_DEPARTUREADDRESS      = "DepartureAddress";
	public static final String GA_ACTION_DEPARTURELINE         = "DepartureLine";
	public static final String GA_ACTION_DEPARTURESTATION      = "DepartureStation";
	public static final String GA_ACTION_ARRIVALADDRESS        = "ArrivalAddress";
	public static final String GA_ACTION_ARRIVALLINE           = "ArrivalLine";
	public static final String GA_ACTION_ARRIVALSTATION        = "ArrivalStation";
	public static final String GA_ACTION_MAPCURRENTLOCATION    = "MapCurrentLocation";
	public static final String GA_ACTION_MAPSEARCH             = "MapSearch";
	public static final String GA_ACTION_MAPPLACE              = "MapPlace";
	public static final String GA_ACTION_MONITORREALTIME       = "MonitorRealtime";
	public static final String GA_ACTION_MONITORSTATION        = "MonitorStation";
	public static final String GA_ACTION_MONITORPLAN           = "MonitorPlan";
	public static final String GA_ACTION_ROUTEFIND             = "RouteFind";
	public static final String GA_ACTION_ROUTEMAP              = "RouteMap";
	public static final String GA_ACTION_RATE                  = "Rate";

	/**
	 * Sends one event hit with the given category and action. Exceptions are swallowed as in
	 * trackScreen.
	 */
	public void trackEvent(String category, String action) {
		try {
			Tracker t = getDefaultTracker();
			t.send(new HitBuilders.EventBuilder(category, action).build());
		} catch (Exception ex) { }
	}

	/**
	 * Further categories, each with the actions that go with it.
	 */
	public static final String GA_CATEGORY_DIALOG = "Dialog";

	public static final String GA_ACTION_GEOCODERADDRESSOK    = "GeocoderAddressOK";
	public static final String GA_ACTION_GEOCODERADDRESSERROR = "GeocoderAddressError";

	public static final String GA_CATEGORY_BACKEND = "Backend";

	public static final String GA_ACTION_BACKENDOK     = "BackendOK";
	public static final String GA_ACTION_BACKENDERROR  = "BackendError";

}
