/*
 * Backs a list of date choices. Each Item pairs a Calendar with a display label, and the adapter's
 * getView delegates to the item at that position, which fills only the label of an item_date row.
 * The Calendar is carried for callers and is never displayed.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;

import telrano.viavienna.R;

public class DateAdapter extends ArrayAdapter<DateAdapter.Item> {
	
	private final LayoutInflater inflater;
	
	public DateAdapter(Context context) {
		super(context, R.layout.item_date);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}
	
	public class Item {
		
		public final Calendar date;
		public final String label;
		
		public Item(Calendar date, String label) {
			this.date = date;
			this.label = label;
		}
		
		public View getView(View convertView, ViewGroup parent) {
			// A new item_date row is inflated only when the list offers no recycled one.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_date, parent, false);
			TextView uiLabel = convertView.findViewById(R.id.itemdateLabel);
			uiLabel.setText(label);
			return convertView;
		}
		
	}
	
}
