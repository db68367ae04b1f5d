/*
 * Backs a list that mixes heading rows and line rows. Both kinds implement Item, report a view
 * type and render themselves, while the adapter forwards getItemViewType and getView to the item
 * at each position. Declaring two view types makes the list recycle header rows only into headers
 * and line rows only into lines, so each getView can assume convertView came from its own layout.
 * Line rows tint their icon background with the line's color.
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
 * {@link ArrayAdapter} used to display a list of lines, broken up into heading by line
 * category/color, with the actual line icons inside each heading.
 *
 */
public class LineAdapter extends ArrayAdapter<LineAdapter.Item> {
	
	private final LayoutInflater inflater;
	
	public LineAdapter(Context context) {
		// Resource 0 is passed because the items inflate their own layouts.
		super(context, 0);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// This must match the number of distinct getViewType values, 0 and 1, or recycling would
		// mix layouts.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}
	
	public interface Item {
		
		int VIEWTYPE_HEADER = 0;
		int VIEWTYPE_LINE = 1;
			
		int getViewType();
			
		View getView(View convertView, ViewGroup parent);
		
	}
	
	public class HeaderItem implements Item {

		public final String label;
		
		public HeaderItem(String label) {
			this.label = label;
		}
		
		public int getViewType() {
			return VIEWTYPE_HEADER;
		}

		public View getView(View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_header, parent, false);
			TextView uiLabel = convertView.findViewById(R.id.itemHeader);
			uiLabel.setText(label);
			return convertView;
		}
		
	}
	
	public class LineItem implements Item {

		public final String name, type;
		public final int firstLineIx, lastLineIx;
		public final int backgroundColor, labelColor;
		
		public LineItem(int firstLineIx, int lastLineIx, String name, String type, int backgroundColor, int labelColor) {
			this.firstLineIx = firstLineIx;
			this.lastLineIx = lastLineIx;
			this.name = name;
			this.type = type;
			this.backgroundColor = backgroundColor;
			this.labelColor = labelColor;
		}
		
		public int getViewType() {
			return VIEWTYPE_LINE;
		}

		public View getView(View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_line, parent, false);
			View uiIconBackground = convertView.findViewById(R.id.itemLineIconBackground);
			TextView uiIconText = convertView.findViewById(R.id.itemLineIconText);
			TextView uiName = convertView.findViewById(R.id.itemLineName);
			((GradientDrawable) uiIconBackground.getBackground().mutate()).setColor(backgroundColor);
			uiIconText.setTextColor(labelColor);
			uiIconText.setText(name);
			// The full label joins type and name with a space, while the icon shows the name
			// alone.
			uiName.setText(type + " " + name);
			return convertView;
		}
		
	}
	
}
