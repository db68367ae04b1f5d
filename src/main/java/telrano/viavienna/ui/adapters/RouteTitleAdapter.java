/*
 * Fills one list row per route with the departure time, the arrival time (departure plus the
 * route's total minutes), a strip of line badges and walk icons for the route's segments, and the
 * total duration in minutes. The adapter's getView hands each row to its Item. The Item inflates
 * the row layout only when no recycled view is passed, then rewrites every field, so a recycled
 * row keeps nothing from the route it showed before. Time text and badge colors come from
 * Formatter.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import telrano.viavienna.R;
import telrano.viavienna.data.Network;
import telrano.viavienna.data.Route;
import telrano.viavienna.ui.util.Formatter;

/** A list view adapter for route summaries */
public class RouteTitleAdapter extends ArrayAdapter<RouteTitleAdapter.Item> {

    private final LayoutInflater inflater;
    
    public RouteTitleAdapter(Context context) {
        super(context, R.layout.item_routetitle);
        
        // Created once and shared by all Items. Item is an inner class and reaches this inflater
        // through the enclosing adapter.
        this.inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items are inner-class instances, so each one is tied to this adapter and its context and
        // inflater.
        final Item item = getItem(position);
        return item.getView(convertView, parent);
    }

    //--- ITEM ------------------------------------------------------------------------------------
    public class Item {
        public final Route route;

        public Item(Route route) {
            this.route = route;
        }

        /**
         * Binds this route into the row. When convertView is non-null it is reused as is, so every
         * field below must be set on each call.
         */
        public View getView(View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.item_routetitle, parent, false);
            }

            // get ui references
            TextView uiDepartureTime = v.findViewById(R.id.itemroutetitleDepartureTime);
            TextView uiArrivalTime = v.findViewById(R.id.itemroutetitleArrivalTime);
            LinearLayout uiTitle = v.findViewById(R.id.itemroutetitleTitle);
            TextView uiMins = v.findViewById(R.id.itemroutetitleMins);

            // update ui references
            Calendar t = (Calendar) route.departureTime.clone();
            // The clone keeps route.departureTime untouched when t is advanced to the arrival time
            // below.
            uiDepartureTime.setText(Formatter.formatTime(t));

            // Calendar carries the overflow into the hour and day. For example, 23:50 plus 25
            // minutes gives 00:15.
            t.add(Calendar.MINUTE, route.totalMinutes);
            uiArrivalTime.setText(Formatter.formatTime(t));

            // A recycled row still holds the previous route's badges, so they are cleared before
            // new ones are appended.
            uiTitle.removeAllViews();
            for (Route.Segment segment : route.segments) {
                // line types 1..4 are transit lines, 0 is walking
                if (segment.lineType == Network.LineTypeUnderground || segment.lineType == Network.LineTypeTram || segment.lineType == Network.LineTypeBus || segment.lineType == Network.LineTypeTrain) {
                    // The colors are picked by line type and, for some types, by line name. See
                    // Formatter.getLineBackgroundColor and getLineLabelColor.
                    int lineBgColor = Formatter.getLineBackgroundColor(getContext().getResources(), segment.lineType, segment.lineName);
                    int lineTxtColor = Formatter.getLineLabelColor(getContext().getResources(), segment.lineType, segment.lineName);

                    // The badge is inflated with attachToRoot false and then added explicitly, so
                    // it receives uiTitle's layout params and is appended after earlier badges.
                    RelativeLayout uiLine = (RelativeLayout) inflater.inflate(R.layout.routetitle_line, uiTitle, false);
                    uiTitle.addView(uiLine);

                    View uiLineBackground = uiLine.findViewById(R.id.routeTitleLineBackground);
                    // mutate() gives this badge its own drawable state, so setting its color does
                    // not recolor other badges inflated from the same background resource.
                    GradientDrawable uiLineBackgroundDrawable = (GradientDrawable) uiLineBackground.getBackground().mutate();
                    uiLineBackgroundDrawable.setColor(lineBgColor);

                    TextView uiLineText = uiLine.findViewById(R.id.routeTitleLineText);
                    uiLineText.setTextColor(lineTxtColor);
                    uiLineText.setText(segment.lineName);
                } else if (segment.lineType == Network.LineTypeNull) {
                    // A walking segment adds an icon with no text. Segments of any other line type
                    // add nothing to the strip.
                    ImageView uiWalk = (ImageView) inflater.inflate(R.layout.routetitle_walk, uiTitle, false);
                    uiTitle.addView(uiWalk);
                }
            }

            // The duration is shown as a bare number, for example "25".
            uiMins.setText(String.valueOf(route.totalMinutes));

            // done
            return v;
        }
    }
}
