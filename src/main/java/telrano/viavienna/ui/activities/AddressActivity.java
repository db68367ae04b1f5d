/*
 * Lets the user pick an address, either from recently used places or by a text search, and returns
 * its name, details and coordinates to the caller as the activity result. onCreate fills the list
 * with places used in the last 30 days and wires the search box to start
 * SearchAddressIntentService, whose answer arrives through SearchAddressResultReceiver and
 * replaces the list. Choosing an item moves that place to the front of the stored recent places
 * before finishing. Distances are shown only when the caller passed a current location.
 */
package telrano.viavienna.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import telrano.viavienna.R;
import telrano.viavienna.ViaViennaApplication;
import telrano.viavienna.data.GeoUtil;
import telrano.viavienna.data.Place;
import telrano.viavienna.geocoder.SearchAddressIntentService;
import telrano.viavienna.ui.adapters.AddressAdapter;

public class AddressActivity extends Activity
{
    /**
     * Passed to the search service as the maximum number of results.
     */
    private static final int SEARCH_MAX_RESULTS = 20;
    /**
     * Appended to every query before it is sent to the search service.
     */
    private static final String SEARCH_TEXT_SUFFIX = ", Vienna, Austria";

    /**
     * A missing key reads as 0, and 0/0 is treated as no current location.
     */
    public static final String KEY_CURRENTLAT = "Latitude"; // double, optional, read from the calling intent
    public static final String KEY_CURRENTLON = "Longitude"; // double, optional, read from the calling intent
    public static final String KEY_ADDRESSLAT = "AddressLatitude"; // double, returned to the calling activity
    public static final String KEY_ADDRESSLON = "AddressLongitude"; // double, returned to the calling activity
    public static final String KEY_ADDRESSNAME = "AddressName"; // string, returned to the calling activity
    public static final String KEY_ADDRESSDETAILS = "AddressDetails"; // string, returned to the calling activity

    private ConnectivityManager connectivityManager = null;
    /**
     * Receives the search service's result; created in onCreate and passed in each search intent.
     */
    private ResultReceiver searchAddressResultReceiver = null;
    private double currentLatitude = 0;
    private double currentLongitude = 0;
    private boolean hasCurrentLocation = false;

    private ImageView uiBackBtn = null;
    private EditText uiSearch = null;
    private ListView uiList = null;
    private AddressAdapter uiAdapter = null;
    private TextView uiCount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so rotation does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Handler belongs to the thread running onCreate, so results are delivered on the UI
        // thread and may touch the views.
        searchAddressResultReceiver = new SearchAddressResultReceiver(new Handler());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Day number of local midnight since the epoch; the recent places are converted the same
        // way, so subtracting gives whole days.
        int currentDay = (int)(calendar.getTimeInMillis() / 86400000);
        Place[] recentPlaces = ViaViennaApplication.readRecentPlaces(this);
        Bundle extras = getIntent().getExtras();
        currentLatitude = (extras != null)? extras.getDouble(KEY_CURRENTLAT, 0): 0;
        currentLongitude = (extras != null)? extras.getDouble(KEY_CURRENTLON, 0): 0;
        // Coordinates of exactly 0/0 count as unknown, which turns distances off.
        hasCurrentLocation = (currentLatitude != 0 || currentLongitude != 0);

        super.setContentView(R.layout.activity_address);

        uiBackBtn = this.findViewById(R.id.addressBackBtn);
        uiSearch = this.findViewById(R.id.addressSearch);
        uiList = this.findViewById(R.id.addressList);
        // Header row that shows either the recent-places label, a status text or the result count.
        View uiHeaderLayout = getLayoutInflater().inflate(R.layout.item_header, uiList, false);
        uiCount = uiHeaderLayout.findViewById(R.id.itemHeader);

        uiBackBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Going back returns a cancelled result with no data.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        uiSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        uiSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(uiSearch.getWindowToken(), 0);
                Editable searchEditable = uiSearch.getText();
                // Empty or missing text starts no search and leaves the list as it is.
                String searchText = (searchEditable != null)? searchEditable.toString(): null;

                if (searchText != null && searchText.length() > 0)
                {
                    // The list is emptied before the search, so a connected search shows only the
                    // status until results arrive.
                    uiAdapter.clear();
                    uiAdapter.notifyDataSetChanged();
                    if (isConnected())
                    {
                        uiCount.setText(getString(R.string.status_addressSearching));
                        Intent searchAddressIntent = new Intent(AddressActivity.this, SearchAddressIntentService.class);
                        searchAddressIntent.putExtra(SearchAddressIntentService.KEY_RECEIVER, searchAddressResultReceiver);
                        searchAddressIntent.putExtra(SearchAddressIntentService.KEY_SEARCHTEXT, searchText + SEARCH_TEXT_SUFFIX);
                        searchAddressIntent.putExtra(SearchAddressIntentService.KEY_SEARCHRESULTS, SEARCH_MAX_RESULTS);
                        startService(searchAddressIntent);
                    }
                    else
                        uiCount.setText(getString(R.string.status_addressDeviceOffline));
                }

                // Always returns true, so the editor action is consumed even when no search runs.
                return true;
            }
        });

        uiAdapter = new AddressAdapter(this);
        // readRecentPlaces may return null, which leaves the list empty.
        if (recentPlaces != null)
        {
            // Only places used within the last 30 days are listed
            for (Place place: recentPlaces)
            {
                calendar.setTimeInMillis(place.lastAccessMS);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                int placeDay = (int)(calendar.getTimeInMillis() / 86400000);
                // Example: a place last used on day 100 is listed on day 130 (difference 30) but
                // not on day 131.
                if (currentDay - placeDay <= 30)
                {
                    // -1 marks an unknown distance when no current location was given.
                    int distance = (hasCurrentLocation)? (int)GeoUtil.distance(currentLatitude, currentLongitude, place.latitude, place.longitude): -1;
                    AddressAdapter.Item addressItem = uiAdapter.new Item(place.name, place.details, place.latitude, place.longitude, distance);
                    uiAdapter.add(addressItem);
                }
            }
        }
        // The header is not selectable, so taps on it do not reach the item listener.
        uiList.addHeaderView(uiHeaderLayout, null, false);
        uiList.setAdapter(uiAdapter);
        uiList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // With a header added, the ListView wraps the adapter, so getItemAtPosition
                // accounts for the header row when mapping position to item.
                AddressAdapter.Item selectedItem = (AddressAdapter.Item)adapterView.getItemAtPosition(position);
                // The place is stored with a null id, so later duplicate checks for it rely on
                // name, details and coordinates.
                Place selectedPlace = new Place(null, selectedItem.name, selectedItem.details,
                        selectedItem.latitude, selectedItem.longitude, System.currentTimeMillis());
                updateRecentPlaces(selectedPlace);
                Intent data = new Intent();
                data.putExtra(KEY_ADDRESSNAME, selectedItem.name);
                data.putExtra(KEY_ADDRESSDETAILS, selectedItem.details);
                data.putExtra(KEY_ADDRESSLAT, selectedItem.latitude);
                data.putExtra(KEY_ADDRESSLON, selectedItem.longitude);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        // Shows the recent-places label, or the empty-history text when no place qualified.
        uiCount.setText(getString((uiAdapter.isEmpty())? R.string.lbl_addressHistoryEmpty: R.string.lbl_addressRecentlySearched));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((ViaViennaApplication)getApplication()).trackScreen(getClass().getSimpleName());
    }

    /**
     * False when there is no connectivity service, no active network or it is not connected.
     */
    private boolean isConnected()
    {
        NetworkInfo networkInfo = (connectivityManager != null)? connectivityManager.getActiveNetworkInfo(): null;
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Stores newPlace at the front of the recent places and removes every older entry that
     * areEqual matches, so the list stays ordered by last use without duplicates.
     */
    private void updateRecentPlaces(Place newPlace)
    {
        Place[] places = ViaViennaApplication.readRecentPlaces(this);
        List<Place> newPlacesList = new ArrayList<>();

        newPlacesList.add(newPlace);
        if (places != null)
        {
            for (Place place: places)
                if (!areEqual(place, newPlace))
                    newPlacesList.add(place);
        }

        Place[] newPlaces = new Place[newPlacesList.size()];
        newPlacesList.toArray(newPlaces);
        ViaViennaApplication.saveRecentPlaces(this, newPlaces);
    }

    /**
     * Two places match if both ids are set and equal, or otherwise if the names match ignoring
     * case and either the details match ignoring case or both coordinates are exactly equal.
     */
    private boolean areEqual(Place place1, Place place2)
    {
        boolean eq = false;

        eq = (place1.id != null && place2.id != null && place1.id.equals(place2.id));
        if (!eq)
        {
            boolean nameEq = (place1.name != null && place2.name != null && place1.name.toLowerCase().equals(place2.name.toLowerCase()));
            boolean detailsEq = (place1.details != null && place2.details != null &&
                    place1.details.toLowerCase().equals(place2.details.toLowerCase()));
            boolean coordsEq = (place1.latitude == place2.latitude && place1.longitude == place2.longitude);
            // Example: "Main St" and "main st" with equal coordinates match even if their details
            // differ; a null name never matches.
            eq = (nameEq && (detailsEq || coordsEq));
        }

        return eq;
    }

    private class SearchAddressResultReceiver extends ResultReceiver
    {
        public SearchAddressResultReceiver(Handler handler) { super(handler); }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            // On success the list is rebuilt from the returned addresses; any other code clears it
            // and shows the service-unavailable text.
            if (resultCode == SearchAddressIntentService.RESULT_CODE_SUCCESS)
            {
                ((ViaViennaApplication)getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_BACKEND, ViaViennaApplication.GA_ACTION_GEOCODERADDRESSOK);
                uiAdapter.clear();
                // Anything other than an Address array adds nothing, leaving an empty list with a
                // count of 0.
                Parcelable[] addressesParcelable = resultData.getParcelableArray(SearchAddressIntentService.KEY_ADDRESSES);
                if (addressesParcelable instanceof Address[])
                {
                    Address[] addresses = (Address[])addressesParcelable;
                    for (Address address: addresses)
                    {
                        String addressName = address.getAddressLine(0);
                        // Addresses need a non-empty first line and both coordinates; the first
                        // line becomes the item name.
                        if (addressName != null && addressName.length() > 0 && address.hasLatitude() && address.hasLongitude())
                        {
                            String addressDetails = null;
                            // The remaining lines are joined with ", " into the details, skipping
                            // empty ones; details stay null if there are none.
                            for (int i = 1; i <= address.getMaxAddressLineIndex(); i++)
                            {
                                String line = address.getAddressLine(i);
                                if (line != null && line.length() > 0)
                                {
                                    if (addressDetails == null)
                                        addressDetails = line;
                                    else
                                        addressDetails += ", " + line;
                                }
                            }

                            // Only addresses within 25 km of the map center are listed
                            double distance = GeoUtil.distance(MainActivity.MAP_CENTER.latitude, MainActivity.MAP_CENTER.longitude,
                                    address.getLatitude(), address.getLongitude());
                            if (distance <= MainActivity.MAP_RANGE)
                            {
                                // The variable is reused: after the range check it holds the
                                // distance from the caller's location, or -1 when none is known.
                                distance = (hasCurrentLocation)? (int)GeoUtil.distance(currentLatitude, currentLongitude,
                                        address.getLatitude(), address.getLongitude()): -1;
                                AddressAdapter.Item addressItem = uiAdapter.new Item(addressName, addressDetails,
                                        address.getLatitude(), address.getLongitude(), (int)distance);
                                uiAdapter.add(addressItem);
                            }
                        }
                    }
                }
                // Sorted by AddressAdapter.ItemProximityComparator, then scrolled back to the top.
                uiAdapter.sort(AddressAdapter.ItemProximityComparator);
                uiAdapter.notifyDataSetChanged();
                uiList.setSelection(0);
                int count = uiAdapter.getCount();
                // Shows the count with the singular label only for exactly one result.
                uiCount.setText(String.valueOf(count) + " " + ((count == 1)? getString(R.string.lbl_addressResult): getString(R.string.lbl_addressResults)));
            }
            else
            {
                ((ViaViennaApplication)getApplication()).trackEvent(ViaViennaApplication.GA_CATEGORY_BACKEND, ViaViennaApplication.GA_ACTION_GEOCODERADDRESSERROR);
                // The list is cleared here too, so older results are not left under the error
                // text.
                uiAdapter.clear();
                uiAdapter.notifyDataSetChanged();
                uiCount.setText(getString(R.string.status_addressServiceNotAvailable));
            }
        }
    }
}
