/*
 * Shows a list of transit stations, built once in onCreate from the application's Network, and
 * returns the index of the tapped station to the caller. The list has four views: all stations, a
 * search filter, favorites, and stations near a location passed in the starting intent. Each view
 * rebuilds the adapter from the shared stationItems list and shows its own count in a header row.
 * The favorites and nearby buttons toggle their view on and off, and any edit in the search box
 * switches to search. Favorite toggles are kept in a name set and saved in onPause.
 */
package telrano.viavienna.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import telrano.viavienna.R;
import telrano.viavienna.ViaViennaApplication;
import telrano.viavienna.data.Network;
import telrano.viavienna.ui.adapters.StationAdapter;
import telrano.viavienna.ui.util.Formatter;

public class StationsActivity extends Activity implements TextWatcher
{
	/**
	 * Result extra holding the network index of the chosen station; the two keys below are input
	 * extras giving the caller's location.
	 */
	public static final String KEY_STATIONIX = "StationIndex";
	public static final String KEY_CURRENTLAT = "Latitude";
	public static final String KEY_CURRENTLON = "Longitude";
	
	/**
	 * View states kept in mode; the favorites and nearby buttons compare against these to toggle
	 * back to MODE_ALL.
	 */
	private static final int MODE_ALL = 0;
	private static final int MODE_SEARCH = 1;
	private static final int MODE_FAVORITES = 2;
	private static final int MODE_NEARBY = 3;
	
	/**
	 * Station names marked as favorites, loaded in onCreate and written back in onPause when
	 * favoriteStationsChanged is set.
	 */
	private Set<String> favoriteStationsSet = null;
	/**
	 * Once set it stays true, so every later pause saves the set again.
	 */
	private boolean favoriteStationsChanged = false;
	
	private ImageView uiBackBtn = null;
	
	private EditText uiSearch = null;
	
	private ImageView uiNearbyBtn = null;
	
	private ImageView uiFavoritesBtn = null;
	
	private ListView uiList = null;
	private StationAdapter uiAdapter = null;
	/**
	 * Every station item built in onCreate; the load methods copy a filtered subset of it into
	 * uiAdapter, so removing an item from the adapter leaves it here.
	 */
	private List<StationAdapter.Item> stationItems = null;
	
	private TextView uiCount = null;
	
	private int mode = MODE_ALL;
	
	/**
	 * Each flag lets its tracking event fire at most once per activity instance.
	 */
	private boolean gaSearch = false;
	private boolean gaNearby = false;
	private boolean gaFavorites = false;
	
	/* *****************************************
	 * L I F E C Y C L E M E T H O D S *
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Lock device orientation as portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Get application data
		final ViaViennaApplication app = (ViaViennaApplication)getApplication();
		final Network network = app.network;
		
		// Read favorite stations
		favoriteStationsSet = new HashSet<String>();
		final String[] favorites = ViaViennaApplication.readFavoriteStations(this);
		if (favorites != null)
		{
			for (String favorite : favorites)
			{
				if (favorite != null)
				{
					favoriteStationsSet.add(favorite);
				}
			}
		}
		favoriteStationsChanged = false;
		
		// Get extras
		final Bundle extras = getIntent().getExtras();
		
		// A missing bundle or key yields 0, which the next line reads as no location.
		double currentLatitude = (extras != null) ? extras.getDouble(KEY_CURRENTLAT, 0) : 0;
		double currentLongitude = (extras != null) ? extras.getDouble(KEY_CURRENTLON, 0) : 0;
		
		// Only the exact pair (0, 0) means no location; for example (0, 16.37) still counts as a
		// location.
		final boolean hasCurrentLocation = !(currentLatitude == 0 && currentLongitude == 0);
		
		//------------------------------------------------------
		
		// Set content view
		super.setContentView(R.layout.activity_stations);
		
        // Get references
		uiBackBtn = findViewById(R.id.stationsBackBtn);
        
        uiSearch = findViewById(R.id.stationsSearch);
        
        uiNearbyBtn = findViewById(R.id.stationsNearbyBtn);
        
		uiFavoritesBtn = findViewById(R.id.stationsFavoritesBtn);
		
        uiList = findViewById(R.id.stationsList);
        
        // Get list header reference (header is inserted later)
        final View uiHeaderLayout = getLayoutInflater().inflate(R.layout.item_header, uiList, false);
        uiCount = uiHeaderLayout.findViewById(R.id.itemHeader);
        
        //------------------------------------------------------
        
        // Initialize back button
		uiBackBtn.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancelled result, so no KEY_STATIONIX extra is sent.
					StationsActivity.this.setResult(RESULT_CANCELED);
					StationsActivity.this.finish();
				}
			}
		);
		
		// Init search edittext
		uiSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		uiSearch.setOnEditorActionListener
		(
			new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Hides the keyboard for any editor action and returns true, so the action is
					// treated as handled.
					final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(uiSearch.getWindowToken(), 0);
					
					return true;
				}
			}
		);
		
		// Init nearby button
		if (hasCurrentLocation)
		{
			uiNearbyBtn.setVisibility(View.VISIBLE);
			uiNearbyBtn.setOnClickListener
			(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Pressing the button in nearby mode returns to all stations; from any
						// other mode, search included, it enters nearby mode.
						mode = (mode == MODE_NEARBY) ? MODE_ALL : MODE_NEARBY;
						
						// Reset search
						uiSearch.removeTextChangedListener(StationsActivity.this);
						// The watcher is detached while clearing the text; otherwise onTextChanged
						// would set MODE_SEARCH and load search results over the nearby or all
						// list chosen below.
						uiSearch.setText(null);
						uiSearch.addTextChangedListener(StationsActivity.this);
						
						final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(uiSearch.getWindowToken(), 0);
						
						//------------------------------------------------------
						
						if (mode == MODE_NEARBY)
						{
							// Load nearby stations
							loadNearbyStations();
						}
						else
						{
							// Load all stations
							loadAllStations();
						}
					}
				}
			);
		}
		else
		{
			// Without a location there is no way into nearby mode, so no item is ever filtered by
			// the -1 proximity set below.
			uiNearbyBtn.setVisibility(View.GONE);
		}
		
		// Initialize favorites button
		uiFavoritesBtn.setOnClickListener
		(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same toggle as the nearby button: favorites to all, anything else to
					// favorites.
					mode = (mode == MODE_FAVORITES) ? MODE_ALL : MODE_FAVORITES;
					
					// Reset search
					uiSearch.removeTextChangedListener(StationsActivity.this);
					uiSearch.setText(null);
					uiSearch.addTextChangedListener(StationsActivity.this);
					
					final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(uiSearch.getWindowToken(), 0);
					
					//------------------------------------------------------
					
					if (mode == MODE_FAVORITES)
					{
						// Load favorite stations
						loadFavoriteStations();
					}
					else
					{
						// Load all stations
						loadAllStations();
					}
				}
			}
		);
        
        //------------------------------------------------------
        
        // Initialize favorite click listener
        final View.OnClickListener onFavoriteClickListener = new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				// Reads the item stored on the star view under tagStationAdapterItem.
				final StationAdapter.Item stationItem = (StationAdapter.Item)view.getTag(R.id.tagStationAdapterItem);
				
				stationItem.favorite = !stationItem.favorite;
				
				// Favorites are keyed by station name, not by index.
				if (stationItem.favorite) favoriteStationsSet.add(stationItem.name);
				else favoriteStationsSet.remove(stationItem.name);
				
				favoriteStationsChanged = true;
				
				final ImageView uiFavoriteBtn = (ImageView)view;
				uiFavoriteBtn.setImageResource(stationItem.favorite ? R.drawable.ic_star1 : R.drawable.ic_star0);
				
				// If in favorites mode, remove station from list and update count
				if (mode == MODE_FAVORITES)
				{
					// Unstarring in favorites mode drops the row at once; starring cannot happen
					// here because only starred rows are shown.
					uiAdapter.remove(stationItem);
					uiAdapter.notifyDataSetChanged();
					
					final int count = uiAdapter.getCount();
					uiCount.setText(String.valueOf(count) + " " + ((count == 1) ? getString(R.string.lbl_stationsFavorite) : getString(R.string.lbl_stationsFavorites)));
				}
			}
		};
		
        // Initialize and load items
        uiAdapter = new StationAdapter(this);
        stationItems = new ArrayList<StationAdapter.Item>();
        
        // Only a name equal to the one just before it is skipped, so names A, A, B, A give items
        // for indices 0, 2 and 3, and each item keeps the index of its first station.
        String prevStationName = null;
		for (int i = 0; i < network.stationCount; i++)
		{
			// Ignore all future stations with the same name as the last one
			final String stationName = network.getStationName(i);
			
			if (prevStationName == null || !prevStationName.equals(stationName))
			{
				prevStationName = stationName;
			}
			else continue;
			
			//------------------------------------------------------
			
			// Get information and add station item
			final String stationConnections = Formatter.formatConnections(network, i, null);
			// Distance is truncated to an int; -1 marks that no location was given.
			final int stationProximity = hasCurrentLocation ? (int)network.getStationDistance(i, currentLatitude, currentLongitude) : -1;
			// Matches the saved favorites read above, so stars survive between visits.
			final boolean stationFavorite = favoriteStationsSet.contains(stationName);
			
			final StationAdapter.Item stationItem = uiAdapter.new Item(i, stationName, stationConnections, stationProximity, stationFavorite, onFavoriteClickListener);
			stationItems.add(stationItem);
		}
		
		// Insert adapter
		uiList.addHeaderView(uiHeaderLayout, null, false);
		// The header was added with selectable false, so its row at position 0 takes no clicks;
		// setSelection(0) in the load methods therefore scrolls to the header.
		uiList.setAdapter(uiAdapter);
		
		// Hook onItemClickListener
		uiList.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					// getItemAtPosition is called on the list, so positions count the header row.
					final StationAdapter.Item selectedItem = (StationAdapter.Item)adapterView.getItemAtPosition(position);
					
					final Intent data = new Intent();
					// Sends the network index stored in the item, not the row position.
					data.putExtra(KEY_STATIONIX, selectedItem.stationIx);
					
					StationsActivity.this.setResult(RESULT_OK, data);
					StationsActivity.this.finish();
				}
			}
		);
		
		// Initialize search mode
		mode = MODE_ALL;
		
		// Cleared before the watcher is attached, so this does not trigger a search.
		uiSearch.setText(null);
		uiSearch.addTextChangedListener(StationsActivity.this);
		
		// Load all items
		loadAllStations();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Track screen
		ViaViennaApplication app = (ViaViennaApplication)getApplication();
		app.trackScreen(getClass().getSimpleName());
	}
	
	@Override
	protected void onPause()
	{
		// Update favorites
		if (favoriteStationsChanged)
		{
			// Copies the set into an array sized to its current count before saving.
			String[] favorites = new String[favoriteStationsSet.size()];
			favoriteStationsSet.toArray(favorites);
			ViaViennaApplication.saveFavoriteStations(this, favorites);
		}
		
		//------------------------------------------------------
		
		super.onPause();
	}
	
	/* *****************************************
	 * T E X T W A T C H E R M E T H O D S *
	 */
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// nothing to do here
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// nothing to do here
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Any change switches to search, even clearing the box; an empty keyword then lists every
		// station under the result label.
		mode = MODE_SEARCH;
		final String searchKeyword = uiSearch.getText().toString();
		loadSearchStations(searchKeyword);
	}
	
	/* *****************************************
	 * P R I V A T E M E T H O D S *
	 */
	
	private void loadAllStations()
	{
		// Resets the keyword so the adapter no longer uses the last search term.
		uiAdapter.clear();
		uiAdapter.setKeyword(null);
		
		// Add all stations
		for (StationAdapter.Item stationItem : stationItems)
		{
			uiAdapter.add(stationItem);
		}
		
		uiAdapter.notifyDataSetChanged();
		
		uiList.setSelection(0);
		
		final int count = uiAdapter.getCount();
		// Label is singular only for exactly 1; 0 and 2 both use the plural.
		uiCount.setText(String.valueOf(count) + " " + ((count == 1) ? getString(R.string.lbl_stationsStation) : getString(R.string.lbl_stationsStations)));
	}
	
	private void loadSearchStations(String searchKeyword)
	{
		if (!gaSearch)
		{
			gaSearch = true;
			final ViaViennaApplication app = (ViaViennaApplication)getApplication();
			app.trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_STATIONSSEARCH);
		}
		// Keyword and names are both lowercased with the default locale, so "Ring" matches
		// "Kärntner Ring".
		if (searchKeyword != null) searchKeyword = searchKeyword.toLowerCase(Locale.getDefault());
		uiAdapter.clear();
		uiAdapter.setKeyword(searchKeyword);
		
		// Add stations which match search keyword
		final int stationItemsCount = stationItems.size();
		for (int i = 0; i < stationItemsCount; i++)
		{
			final StationAdapter.Item stationItem = stationItems.get(i);
			
			// A null or empty keyword keeps every item, in the stationItems order.
			if (searchKeyword == null || searchKeyword.length() == 0 || (stationItem.name.toLowerCase(Locale.getDefault()).contains(searchKeyword)))
			{
				uiAdapter.add(stationItem);
			}
		}
		
		uiAdapter.notifyDataSetChanged();
		
		uiList.setSelection(0);
		
		final int count = uiAdapter.getCount();
		uiCount.setText(String.valueOf(count) + " " + ((count == 1) ? getString(R.string.lbl_stationsResult) : getString(R.string.lbl_stationsResults)));
	}
	
	private void loadFavoriteStations()
	{
		if (!gaFavorites)
		{
			gaFavorites = true;
			final ViaViennaApplication app = (ViaViennaApplication)getApplication();
			app.trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_STATIONSFAVORITES);
		}
		uiAdapter.clear();
		uiAdapter.setKeyword(null);
		
		// Add stations which are favorites
		for (StationAdapter.Item stationItem : stationItems)
		{
			if (stationItem.favorite)
			{
				uiAdapter.add(stationItem);
			}
		}
		
		uiAdapter.notifyDataSetChanged();
		
		uiList.setSelection(0);
		
		final int count = uiAdapter.getCount();
		uiCount.setText(String.valueOf(count) + " " + ((count == 1) ? getString(R.string.lbl_stationsFavorite) : getString(R.string.lbl_stationsFavorites)));
	}
	
	private void loadNearbyStations()
	{
		if (!gaNearby)
		{
			gaNearby = true;
			final ViaViennaApplication app = (ViaViennaApplication)getApplication();
			app.trackEvent(ViaViennaApplication.GA_CATEGORY_CLICK, ViaViennaApplication.GA_ACTION_STATIONSNEARBY);
		}
		uiAdapter.clear();
		uiAdapter.setKeyword(null);
		
		// Add stations with a proximity of at most 750
		final int stationItemsCount = stationItems.size();
		for (int i = 0; i < stationItemsCount; i++)
		{
			final StationAdapter.Item stationItem = stationItems.get(i);
			
			final double proximity = stationItem.proximity;
			// Proximity is -1 only without a location, and this view is reachable only with one,
			// so every value here is a real distance.
			if (proximity <= Network.MaxDistanceToStation)
			{
				uiAdapter.add(stationItem);
			}
		}
		
		// After filtering, the rows are ordered by the adapter's ItemProximityComparator, not by
		// network order.
		uiAdapter.sort(StationAdapter.ItemProximityComparator);
		uiAdapter.notifyDataSetChanged();
		
		uiList.setSelection(0);
		
		final int count = uiAdapter.getCount();
		uiCount.setText(String.valueOf(count) + " " + ((count == 1) ? getString(R.string.lbl_stationsNearby) : getString(R.string.lbl_stationsNearbys)));
	}
}
