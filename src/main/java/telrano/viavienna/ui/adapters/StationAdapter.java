/*
 * Shows station rows with the name, a connections text, an optional distance and a favorite star,
 * and colors the first match of a search keyword inside the name. The keyword is set for the whole
 * adapter through setKeyword and is read by every Item during binding. ItemProximityComparator
 * orders items by ascending proximity. Each favorite button carries its Item as a tag, so one
 * shared click listener can tell which station was tapped.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.Locale;

import telrano.viavienna.R;
import telrano.viavienna.ui.util.Formatter;

/** A list view item adapter for stations */
public class StationAdapter extends ArrayAdapter<StationAdapter.Item> {

    /**
     * Sorts by ascending proximity. Items with a negative proximity, which getView treats as "no
     * distance", come before any item with a distance: -1 against 250 gives -251, so the -1 item
     * sorts first.
     */
    public static final Comparator<Item> ItemProximityComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            return item1.proximity - item2.proximity;
        }
    };

    /**
     * The highlight color for the keyword match, read once from R.color.ink in the constructor.
     */
    private final int colorKeyword;

    private final LayoutInflater inflater;
    /**
     * A null or empty keyword turns highlighting off.
     */
    private String keywordLowerCase;

    public StationAdapter(Context context) {
        super(context, R.layout.item_station);

        this.inflater = LayoutInflater.from(context);
        this.colorKeyword = getContext().getResources().getColor(R.color.ink);
        this.keywordLowerCase = null;
    }

    public void setKeyword(String val) {
        // The keyword is lowercased with the default locale, the same one getView uses on the
        // name, so the search compares text of the same case.
        keywordLowerCase = val != null ? val.toLowerCase(Locale.getDefault()) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = getItem(position);
        return item.getView(convertView, parent);
    }

    //--- ITEM ------------------------------------------------------------------------------------
    public class Item {
        public final String name, connections;
        public final int stationIx;
        public final int proximity;
        /**
         * Not final, so it can change after the Item is created. getView reads it on every bind to
         * choose the star image.
         */
        public boolean favorite;

        public final View.OnClickListener onFavoriteClickListener;

        public Item(int stationIx, String name, String connections, int proximity, boolean favorite, View.OnClickListener onFavoriteClickListener) {
            this.stationIx = stationIx;
            this.name = name;
            this.connections = connections;

            this.proximity = proximity;
            this.favorite = favorite;

            this.onFavoriteClickListener = onFavoriteClickListener;
        }

        /**
         * Binds this station into the row. A recycled convertView is reused, so each field is
         * reset on every call.
         */
        public View getView(View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.item_station, parent, false);
            }

            // get ui references
            TextView uiName = v.findViewById(R.id.itemStationName);
            TextView uiConnections = v.findViewById(R.id.itemStationConnections);
            TextView uiProximity = v.findViewById(R.id.itemStationProximity);
            ImageView uiFavoriteBtn = v.findViewById(R.id.itemStationFavoriteBtn);

            // update ui references
            if (keywordLowerCase != null && keywordLowerCase.length() > 0) {
                String txtLowerCase = name.toLowerCase(Locale.getDefault());
                // Only the first occurrence is found. For example, keyword "pl" in "Stephansplatz"
                // gives index 8, and the span covers positions 8 to 10 of the original name.
                int kwdStartPos = txtLowerCase.indexOf(keywordLowerCase);
                if (kwdStartPos >= 0) {
                    Spannable spannableName = Spannable.Factory.getInstance().newSpannable(name);
                    // The span start and end come from the lowercased text but are applied to the
                    // original name. EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is
                    // inserted at its edges.
                    spannableName.setSpan(new ForegroundColorSpan(colorKeyword), kwdStartPos, kwdStartPos + keywordLowerCase.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    uiName.setText(spannableName, TextView.BufferType.SPANNABLE);
                } else {
                    // Plain text is set here so that a recycled row does not keep the previous
                    // station's highlight span.
                    uiName.setText(name);
                }
            } else {
                uiName.setText(name);
            }

            uiConnections.setText(connections);

            // A negative proximity hides the field. GONE also removes the space it takes in the
            // layout.
            if (proximity >= 0) {
                uiProximity.setVisibility(View.VISIBLE);
                uiProximity.setText(Formatter.formatDistance(proximity));
            } else {
                uiProximity.setVisibility(View.GONE);
            }

            // The listener and the tag are reassigned on every bind, because a recycled button
            // still points at the Item it last showed.
            uiFavoriteBtn.setOnClickListener(onFavoriteClickListener);
            // The shared listener can read this tag to find the tapped Item, including its
            // stationIx and favorite flag.
            uiFavoriteBtn.setTag(R.id.tagStationAdapterItem, this);
            uiFavoriteBtn.setImageResource(favorite ? R.drawable.ic_star1 : R.drawable.ic_star0);

            // done
            return v;
        }
    }
}
