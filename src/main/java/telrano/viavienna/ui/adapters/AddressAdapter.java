/*
 * Backs a list of address entries. Each Item holds a name, optional details, coordinates and a
 * distance, and the adapter's getView hands rendering to the item at that position. The item fills
 * an item_address row and hides the details or distance text when they are absent. Items are inner
 * instances, so they can only be created through an adapter instance, whose inflater they use.
 * ItemProximityComparator sorts items by ascending distance.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Comparator;

import telrano.viavienna.R;
import telrano.viavienna.ui.util.Formatter;

/**
 * {@link ArrayAdapter} used to display a list of address locations, optionally
 * with the proximity of that address to the current loaction.
 *
 */
public class AddressAdapter extends ArrayAdapter<AddressAdapter.Item> {
	
	private final LayoutInflater inflater;
	
	public AddressAdapter(Context context) {
		super(context, R.layout.item_address);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}
	
	public static final Comparator<Item> ItemProximityComparator = new Comparator<Item>() {
		
		@Override
		public int compare(Item item1, Item item2) {
			// Subtraction gives a negative result when item1 is nearer. For example, 120 - 450 =
			// -330 puts item1 first, and an item with distance -1 sorts ahead of any measured one.
			return item1.proximity - item2.proximity;
		};
		
	};

	public class Item {

		public final String name, details;
		public final double latitude, longitude;
		public final int proximity;
		
		public Item(String name, String details, double latitude, double longitude, int proximity) {
			this.name = name;
			this.details = details;
			this.latitude = latitude;
			this.longitude = longitude;
			this.proximity = proximity;
		}

		public View getView(View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_address, parent, false);
			TextView uiName = convertView.findViewById(R.id.itemAddressName);
			TextView uiDetails = convertView.findViewById(R.id.itemAddressDetails);
			TextView uiProximity = convertView.findViewById(R.id.itemAddressProximity);
			uiName.setText(name);
			// Both branches set visibility, so a recycled row never keeps the previous item's
			// details state.
			if (details != null) {
				uiDetails.setVisibility(View.VISIBLE);
				uiDetails.setText(details);
			} else {
				uiDetails.setVisibility(View.GONE);
			}
			// A negative proximity hides the field, while zero is still shown as a distance.
			if (proximity >= 0) {
				uiProximity.setVisibility(View.VISIBLE);
				uiProximity.setText(Formatter.formatDistance(proximity));
			} else {
				uiProximity.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
}
