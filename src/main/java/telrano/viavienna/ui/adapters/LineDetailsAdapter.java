/*
 * Builds one row per stop of a line, in list order. Each Item carries a position type, a stop
 * index, the stop name and a connections string, and the adapter's getView delegates to the item
 * at that position. The type selects one of three track icons, and the connections text is shown
 * only when present.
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
 * {@link ArrayAdapter} used to display an ordered list of stops along a line.
 * Each position in the list shows an icon for that stop (first, mid, or last),
 * the name of the stop, and optionally a list of links to other lines.
 *
 */
public class LineDetailsAdapter extends ArrayAdapter<LineDetailsAdapter.Item> {

	private final LayoutInflater inflater;
	
	public LineDetailsAdapter(Context context) {
		super(context, R.layout.item_linedetails);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}
	
	public class Item {
	
		/**
		 * Only these three values select an icon; any other type leaves the image empty.
		 */
		public static final int STATION_FIRST = 1;
		public static final int STATION_MID = 2;
		public static final int STATION_LAST = 3;
		
		public final int type, stationIx;
		public final String stationName, connections;
		
		public Item(int type, int stationIx, String stationName, String connections) {
			this.type = type;
			this.stationIx = stationIx;
			this.stationName = stationName;
			this.connections = connections;
		}
		
		public View getView(View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_linedetails, parent, false);
			ImageView uiImage = convertView.findViewById(R.id.itemLineDetailsImage);
			TextView uiStationName = convertView.findViewById(R.id.itemLineDetailsStationName);
			TextView uiConnections = convertView.findViewById(R.id.itemLineDetailsStationConnections);
			// Every branch sets the image, so a recycled row never keeps the previous stop's icon.
			if (type == STATION_FIRST)
				uiImage.setImageResource(R.drawable.ic_linestart_42);
			else if (type == STATION_MID)
				uiImage.setImageResource(R.drawable.ic_linemid_42);
			else if (type == STATION_LAST)
				uiImage.setImageResource(R.drawable.ic_lineend_42);
			else
				uiImage.setImageDrawable(null);
			uiStationName.setText(stationName);
			// Null and empty strings both hide the field. For example, "" collapses the row to its
			// icon and name.
			if (connections != null && !connections.isEmpty()) {
				uiConnections.setVisibility(View.VISIBLE);
				uiConnections.setText(connections);
			} else {
				uiConnections.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
}
