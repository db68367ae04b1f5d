/*
 * Offers the kinds of place a user can pick to mark on the map. Each Item is built from a type
 * code and looks up its icon and localized label in its constructor. It then renders them into an
 * item_location row with an optional separator. Because Item is an inner class whose constructor
 * calls the adapter's getContext, items must be created from an adapter instance.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import telrano.viavienna.R;

/**
 * {@link ArrayAdapter} used to display a list of locations types to the user, who
 * can then choose which type of location to mark on the map.
 *
 */
public class LocationAdapter extends ArrayAdapter<LocationAdapter.Item> {
	
	private final LayoutInflater inflater;
	
	public LocationAdapter(Context context) {
		super(context, R.layout.item_location);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}
	
	public class Item {
		
		public static final int TYPE_MYLOCATION = 0;
		public static final int TYPE_STATION = 1;
		public static final int TYPE_LINE = 2;
		public static final int TYPE_ADDRESS = 3;
		
		public final int type, iconId;
		public final String label;
		public final boolean separator;
		
		/**
		 * An unrecognized type yields icon 0 and a null label, which getView renders as a row with
		 * no icon and empty text.
		 */
		public Item(int type, boolean separator) {
			this.type = type;
			if (type == TYPE_MYLOCATION) {
				iconId = R.drawable.ic_mylocation_42;
				label = getContext().getString(R.string.lbl_locationMyLocation);
			} else if (type == TYPE_STATION) {
				iconId = R.drawable.ic_station_42;
				label = getContext().getString(R.string.lbl_locationStation);
			} else if (type == TYPE_LINE) {
				iconId = R.drawable.ic_line_42;
				label = getContext().getString(R.string.lbl_locationLine);
			} else if (type == TYPE_ADDRESS) {
				iconId = R.drawable.ic_place_42;
				label = getContext().getString(R.string.lbl_locationAddress);
			} else {
				iconId = 0;
				label = null;
			}
			this.separator = separator;
		}
		
		public View getView(View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_location, parent, false);
			ImageView uiIcon = convertView.findViewById(R.id.itemlocationIcon);
			TextView uiLabel = convertView.findViewById(R.id.itemlocationLabel);
			View uiSeparator = convertView.findViewById(R.id.itemlocationSeparator);
			// Zero means no icon. Clearing the drawable stops a recycled row from showing the
			// previous item's icon.
			if (iconId > 0)
				uiIcon.setImageResource(iconId);
			else
				uiIcon.setImageDrawable(null);
			uiLabel.setText(label);
			// The separator is set on every bind so that its state does not carry over between
			// recycled rows.
			uiSeparator.setVisibility(separator ? View.VISIBLE : View.GONE);
			return convertView;
		}
		
	}
	
}
