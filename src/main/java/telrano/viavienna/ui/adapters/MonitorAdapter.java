/*
 * Renders departure rows. Each Item holds a line name with its background and label colors, a
 * destination and two info strings, and the adapter's getView delegates to the item at the given
 * position. The row tints the line badge with the background color and writes the name in the
 * label color. It then fills the destination and both info fields directly, so a null string shows
 * as empty text.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import telrano.viavienna.R;

/**
 * {@link ArrayAdapter} used to display a list of current departures at a certain
 * location, with data such as line names, line colors, destinations, and arrival
 * times.
 *
 */
public class MonitorAdapter extends ArrayAdapter<MonitorAdapter.Item> {
	
	private final LayoutInflater inflater;
	
	public MonitorAdapter(Context context) {
		super(context, R.layout.item_monitor);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}

	public class Item {
	
		public final String lineName, lineDestination, info1, info2;
		public final int lineBackgroundColor, lineLabelColor;
		
		/**
		 * The argument order places the two colors right after the name, unlike the field
		 * declarations; callers must follow this order.
		 */
		public Item(String lineName, int lineBackgroundColor, int lineLabelColor, String lineDestination, String info1, String info2) {
			this.lineName = lineName;
			this.lineBackgroundColor = lineBackgroundColor;
			this.lineLabelColor = lineLabelColor;
			this.lineDestination = lineDestination;
			this.info1 = info1;
			this.info2 = info2;
		}

		public View getView(View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_monitor, parent, false);
			View uiLineBackground = convertView.findViewById(R.id.itemMonitorIconBackground);
			TextView uiLineText = convertView.findViewById(R.id.itemMonitorIconText);
			TextView uiDestination = convertView.findViewById(R.id.itemMonitorDestination);
			TextView uiInfo1 = convertView.findViewById(R.id.itemMonitorInfo1);
			TextView uiInfo2 = convertView.findViewById(R.id.itemMonitorInfo2);
			((GradientDrawable) uiLineBackground.getBackground().mutate()).setColor(lineBackgroundColor);
			uiLineText.setTextColor(lineLabelColor);
			uiLineText.setText(lineName);
			uiDestination.setText(lineDestination);
			uiInfo1.setText(info1);
			uiInfo2.setText(info2);
			return convertView;
		}
		
	}
	
}
