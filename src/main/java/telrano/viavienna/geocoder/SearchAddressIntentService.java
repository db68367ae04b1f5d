/*
 * Forward-geocodes a free-text query from an intent into a list of addresses and returns them as
 * an Address array through a ResultReceiver carried in the same intent. Callers put the receiver
 * under KEY_RECEIVER, the text under KEY_SEARCHTEXT and optionally a maximum result count under
 * KEY_SEARCHRESULTS. A missing or empty query reports success with no KEY_ADDRESSES entry, exactly
 * like a query that matched nothing, so receivers must read an absent key as zero results.
 * RESULT_CODE_FAILURE is sent only when the geocoder throws.
 */
package telrano.viavienna.geocoder;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Implements the google geocoder functionality.
 */
public class SearchAddressIntentService extends IntentService {
    /**
     * These codes have the same values as those of the reverse-geocoding service but are separate
     * constants.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAILURE = 1;
    public static final String KEY_RECEIVER = "Receiver";
    public static final String KEY_SEARCHTEXT = "SearchText";
    public static final String KEY_SEARCHRESULTS = "SearchResults";
    /**
     * Key of the Address array result; it is absent whenever nothing matched.
     */
    public static final String KEY_ADDRESSES = "Addresses";

    public SearchAddressIntentService() {
        super(SearchAddressIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER);
        if (receiver == null)  // no result receiver
            return;
        String searchText = intent.getStringExtra(KEY_SEARCHTEXT);
        if (searchText == null || searchText.isEmpty()) { // nothing to query -> empty results
            receiver.send(RESULT_CODE_SUCCESS, new Bundle());
            return;
        }
        // Without an explicit count, at most 10 results are requested.
        int searchResults = intent.getIntExtra(KEY_SEARCHRESULTS, 10);

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocationName(searchText, searchResults);
            Bundle extra = new Bundle();
            if (addresses != null && addresses.size() > 0) {
                // The array is sized exactly, so toArray fills it in place instead of allocating a
                // new one.
                Address[] addressesArray = new Address[addresses.size()];
                addresses.toArray(addressesArray);
                extra.putParcelableArray(KEY_ADDRESSES, addressesArray);
            }

            receiver.send(RESULT_CODE_SUCCESS, extra);
        } catch (Exception e) {
            // Any exception from getFromLocationName, such as an IOException when the service
            // cannot be reached, becomes a failure with an empty bundle.
            receiver.send(RESULT_CODE_FAILURE, new Bundle());
        }
    }
}
