/*
 * Lays out a route as an expandable list whose group rows alternate between stops and travel legs.
 * For n segments there are 2n+1 groups: even positions show the station where a segment starts,
 * odd positions show the segment as a walk or a line, and the last position shows the final
 * arrival station. Position p maps to segment p >> 1, and the low bit chooses stop or leg. Odd
 * groups have one child per intermediate station. Every row inflates item_route and hides all four
 * sub-layouts before showing the one it needs.
 */
package telrano.viavienna.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import telrano.viavienna.R;
import telrano.viavienna.data.Network;
import telrano.viavienna.data.Route;
import telrano.viavienna.ui.util.Formatter;
import telrano.viavienna.ui.views.RouteItemIconView;

/**
 * {@link BaseExpandableListAdapter} used to display an ordered list of segments along a route.
 * Each position in the list shows an icon for that segment. The first and last
 * position represent the start and end station of the route. Parts in between
 * break up the route between walks and lines.
 *
 */
public class RouteAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final Route route;
	
	public RouteAdapter(Context context, Route route) {
		this.context = context;
		this.route = route;
	}
	
	@Override
	public boolean hasStableIds() {
		// Group and child ids are plain positions, which shift if the route changes, so they are
		// reported as unstable.
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getGroupCount() {
		// For example, 3 segments give 7 groups: stops at 0, 2 and 4, legs at 1, 3 and 5, and the
		// final arrival at 6.
		return (route.segments.length * 2) + 1;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		// No group object is exposed; getGroupView reads everything from route.
		return null;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflater is fetched on each call from the stored context, since this adapter
			// keeps no inflater field.
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_route, parent, false);
		}
		RelativeLayout uiLayoutStation = convertView.findViewById(R.id.itemRouteStation);
		RelativeLayout uiLayoutWalk = convertView.findViewById(R.id.itemRouteWalk);
		RelativeLayout uiLayoutLine = convertView.findViewById(R.id.itemRouteLine);
		RelativeLayout uiLayoutTransit = convertView.findViewById(R.id.itemRouteTransit);
		// All sub-layouts are hidden first because a recycled row may still be showing a different
		// kind.
		uiLayoutStation.setVisibility(View.GONE);
		uiLayoutWalk.setVisibility(View.GONE);
		uiLayoutLine.setVisibility(View.GONE);
		uiLayoutTransit.setVisibility(View.GONE);
		// For example, position 5 gives segment 2 with the low bit set, so it is the leg row,
		// while position 4 gives segment 2's starting stop.
		int segmentIndex = groupPosition >> 1;
		if (0 <= segmentIndex && segmentIndex < route.segments.length) {
			Route.Segment segment = route.segments[segmentIndex];
			boolean isLine = ((groupPosition & 1) == 1);
			if (isLine) {
				// line type 0 is a walk
				if (segment.lineType == Network.LineTypeNull) {
					double distance = segment.calculateDistance();
					String distanceStr = Formatter.formatDistance(distance);
					uiLayoutWalk.setVisibility(View.VISIBLE);
					RouteItemIconView uiWalkIcon = convertView.findViewById(R.id.itemRouteWalkIcon);
					uiWalkIcon.setWalk();
					TextView uiDistance = convertView.findViewById(R.id.itemRouteWalkDistance);
					uiDistance.setText(distanceStr);
				} else {
					int lineBackgroundColor = Formatter.getLineBackgroundColor(context.getResources(), segment.lineType, segment.lineName);
					int lineLabelColor = Formatter.getLineLabelColor(context.getResources(), segment.lineType, segment.lineName);
					// This counts hops between stations; for example, 5 station names mean 4
					// stops. The count is appended to the destination only when it is at least 2,
					// so a one-hop ride shows the destination alone.
					int stops = segment.stationNames.length - 1;
					uiLayoutLine.setVisibility(View.VISIBLE);
					RouteItemIconView uiLineIcon = convertView.findViewById(R.id.itemRouteLineIcon);
					uiLineIcon.setLine(lineBackgroundColor);
					View uiLineBackground = convertView.findViewById(R.id.itemRouteLineBackground);
					((GradientDrawable) uiLineBackground.getBackground().mutate()).setColor(lineBackgroundColor);
					TextView uiLineText = convertView.findViewById(R.id.itemRouteLineText);
					uiLineText.setTextColor(lineLabelColor);
					uiLineText.setText(segment.lineName);
					TextView uiLineDestination = convertView.findViewById(R.id.itemRouteLineDestination);
					uiLineDestination.setText(2 <= stops ? (segment.lineDestination + ", " + String.valueOf(stops) + " " + context.getString(R.string.lbl_stops)) : segment.lineDestination);
				}
			} else {
				// The stop between two segments shows the arrival of the previous segment and the
				// departure of this one. At segment 0 there is no previous segment, so the arrival
				// text is blank and the icon's upper color is transparent.
				Route.Segment prevSegment = ((0 <= (segmentIndex - 1)) ? route.segments[segmentIndex - 1] : null);
				String arrivalTimeStr = (prevSegment != null) ? Formatter.formatTime(prevSegment.arrivalTime) : null;
				int prevLineBackgroundColor = (prevSegment != null) ? ((prevSegment.lineType == Network.LineTypeNull) ? RouteItemIconView.ColorWalk : Formatter.getLineBackgroundColor(context.getResources(), prevSegment.lineType, prevSegment.lineName)) : 0x00000000;
				String departureTimeStr = Formatter.formatTime(segment.departureTime);
				// Walks use the fixed walk color instead of a looked-up line color, here and for
				// the previous segment.
				int segmentLineColor = (segment.lineType == Network.LineTypeNull) ? RouteItemIconView.ColorWalk : Formatter.getLineBackgroundColor(context.getResources(), segment.lineType, segment.lineName);
				uiLayoutStation.setVisibility(View.VISIBLE);
				TextView uiStationArrivalTime = convertView.findViewById(R.id.itemRouteStationArrivalTime);
				uiStationArrivalTime.setText(arrivalTimeStr);
				TextView uiStationDepartureTime = convertView.findViewById(R.id.itemRouteStationDepartureTime);
				uiStationDepartureTime.setText(departureTimeStr);
				RouteItemIconView uiStationIcon = convertView.findViewById(R.id.itemRouteStationIcon);
				uiStationIcon.setStation(prevLineBackgroundColor, segmentLineColor);
				TextView uiStationName = convertView.findViewById(R.id.itemRouteStationName);
				uiStationName.setText(segment.stationNames[0]);
			}
		} else if (segmentIndex == route.segments.length) { 
			Route.Segment segment = route.segments[route.segments.length - 1];
			String segmentName = segment.stationNames[segment.stationNames.length - 1];
			String arrivalTimeStr = Formatter.formatTime(segment.arrivalTime);
			int lineColor = (segment.lineType == Network.LineTypeNull) ? RouteItemIconView.ColorWalk : Formatter.getLineBackgroundColor(context.getResources(), segment.lineType, segment.lineName);
			uiLayoutStation.setVisibility(View.VISIBLE);
			TextView uiStationArrivalTime = convertView.findViewById(R.id.itemRouteStationArrivalTime);
			uiStationArrivalTime.setText(arrivalTimeStr);
			TextView uiStationDepartureTime = convertView.findViewById(R.id.itemRouteStationDepartureTime);
			uiStationDepartureTime.setText(null);
			RouteItemIconView uiStationIcon = convertView.findViewById(R.id.itemRouteStationIcon);
			uiStationIcon.setStation(lineColor, 0x00000000);
			TextView uiStationName = convertView.findViewById(R.id.itemRouteStationName);
			uiStationName.setText(segmentName);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Only odd groups before the final one can have children: the stations strictly between a
		// segment's first and last. For example, 6 names give 4 children.
		int children = 0;
		int segmentIndex = groupPosition >> 1;
		if (0 <= segmentIndex && segmentIndex < route.segments.length) {
			Route.Segment segment = route.segments[segmentIndex];
			boolean isLine = ((groupPosition & 1) == 1);
			if (isLine)
				children = segment.stationNames.length - 2;
		}
		return children;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within a group, so they repeat across groups; this is consistent
		// with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// No child object is exposed; getChildView reads the stations from route directly.
		return null;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Children reuse the item_route layout and show only its transit part.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_route, parent, false);
		}
		RelativeLayout uiLayoutStation = convertView.findViewById(R.id.itemRouteStation);
		RelativeLayout uiLayoutWalk = convertView.findViewById(R.id.itemRouteWalk);
		RelativeLayout uiLayoutLine = convertView.findViewById(R.id.itemRouteLine);
		RelativeLayout uiLayoutTransit = convertView.findViewById(R.id.itemRouteTransit);
		uiLayoutStation.setVisibility(View.GONE);
		uiLayoutWalk.setVisibility(View.GONE);
		uiLayoutLine.setVisibility(View.GONE);
		uiLayoutTransit.setVisibility(View.GONE);
		int segmentIndex = groupPosition >> 1;
		if (0 <= segmentIndex && segmentIndex < route.segments.length) {
			Route.Segment segment = route.segments[segmentIndex];
			boolean isLine = ((groupPosition & 1) == 1);
			if (isLine) {
				int lineBackgroundColor = Formatter.getLineBackgroundColor(context.getResources(), segment.lineType, segment.lineName);
				// Child c shows station c + 1, skipping the segment's first station, which the
				// stop row above already shows; an out-of-range position gives a blank name.
				String transitName = (0 <= childPosition && childPosition + 1 < segment.stationNames.length) ? segment.stationNames[childPosition + 1] : null;
				uiLayoutTransit.setVisibility(View.VISIBLE);
				RouteItemIconView uiTransitIcon = convertView.findViewById(R.id.itemRouteTransitIcon);
				uiTransitIcon.setTransit(lineBackgroundColor);
				TextView uiTransitName = convertView.findViewById(R.id.itemRouteTransitName);
				uiTransitName.setText(transitName);
			}
		}
		return convertView;
	}
	
}
