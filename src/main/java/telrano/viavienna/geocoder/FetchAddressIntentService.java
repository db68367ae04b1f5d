/*
 * Reverse-geocodes one LatLng taken from the intent into at most one Address and reports the
 * outcome through a ResultReceiver carried in the same intent. Callers put the receiver under
 * KEY_RECEIVER and the point under KEY_LOCATION. A lookup that finds nothing still reports
 * success, and its bundle simply lacks KEY_ADDRESS.
 */
package telrano.viavienna.geocoder;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Implements the google geocoder functionality.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Success means the lookup ran without an exception, not that an address was found.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAILURE = 1;
    public static final String KEY_RECEIVER = "Receiver";
    public static final String KEY_LOCATION = "Location";
    public static final String KEY_ADDRESS = "Address";

    /**
     * IntentService needs a name for its worker thread, so the simple class name is used.
     */
    public FetchAddressIntentService() {
        super(FetchAddressIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER);
        // With no receiver there is nobody to report to, so the intent is dropped silently.
        if (receiver == null)  // no result receiver
            return;
        LatLng location = intent.getParcelableExtra(KEY_LOCATION);
        if (location == null) { // no location to query
            receiver.send(RESULT_CODE_FAILURE, new Bundle());
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			// At most one match is requested; the geocoder may return null or an empty list, and
			// both leave the bundle empty.
			List<Address> addresses = geocoder.getFromLocation(
                location.latitude, location.longitude, 1);
            Bundle extra = new Bundle();
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                extra.putParcelable(KEY_ADDRESS, address);
            }

            receiver.send(RESULT_CODE_SUCCESS, extra);
		} catch (Exception e) {
            // Any geocoder exception, such as an IOException when the service cannot be reached,
            // is reported as failure with an empty bundle.
            receiver.send(RESULT_CODE_FAILURE, new Bundle());
		}
    }
}
