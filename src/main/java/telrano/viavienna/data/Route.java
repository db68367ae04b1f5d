/*
 * Serializable plan of one trip: departure time, start and end locations, total minutes and the
 * ordered segments. Each segment holds one line's leg, with its times and the names and
 * coordinates of its stations. A segment derives its arrival time from its departure and, on
 * request, sums the distances between its stops.
 */
package telrano.viavienna.data;

import java.io.Serializable;
import java.util.Calendar;

public class Route implements Serializable {

	public static final long serialVersionUID = 0L;

	public final Calendar departureTime;
	public final Location startLocation;
	public final Location endLocation;
	public final int totalMinutes;
	public final Segment[] segments;

	public static class Segment implements Serializable {

		public static final long serialVersionUID = 0L;

		public final Calendar departureTime;
		public final Calendar arrivalTime;
		public final int travelMinutes;

		public final int lineType;
		public final String lineName;
		public final String lineDestination;

		public final String[] stationNames;
		public final double[] stationLatitudes;
		public final double[] stationLongitudes;

		public Segment(Calendar departureTime, int travelMinutes, int lineType, String lineName, String lineDestination,
				String[] stationNames, double[] stationLatitudes, double[] stationLongitudes) {
			this.departureTime = departureTime;
			// Works on a clone so that adding minutes leaves the caller's departure Calendar
			// unchanged. For example, a departure of 10:05 with 12 minutes gives an arrival of
			// 10:17.
			this.arrivalTime = (Calendar)departureTime.clone(); this.arrivalTime.add(Calendar.MINUTE, travelMinutes);
			this.travelMinutes = travelMinutes;
			this.lineType = lineType;
			this.lineName = lineName;
			this.lineDestination = lineDestination;
			this.stationNames = stationNames;
			this.stationLatitudes = stationLatitudes;
			this.stationLongitudes = stationLongitudes;
		}

		public double calculateDistance() {
			double distance = 0.0d;
			// Uses the shorter of the two arrays; fewer than two points gives 0.
			final int count = Math.min(this.stationLatitudes.length, this.stationLongitudes.length);
			if (count > 1) {
				double startLatitude  = this.stationLatitudes[0];
				double startLongitude = this.stationLongitudes[0];
				// Adds the great-circle distance in meters for each pair of consecutive stations;
				// three stations give the legs 0→1 and 1→2.
				for (int idx = 1; idx < count; idx++) {
					distance += GeoUtil.distance(startLatitude, startLongitude, this.stationLatitudes[idx], this.stationLongitudes[idx]);
					startLatitude  = this.stationLatitudes[idx];
					startLongitude = this.stationLongitudes[idx];
				}
			}
			return distance;
		}
	}

	/**
	 * Rejects a null time or location, a negative total and a null or empty segment array. The
	 * caller's array is kept as passed.
	 */
	public Route(Calendar departureTime, Location startLocation, Location endLocation, int totalMinutes, Segment[] segments) {
		if (departureTime == null)
			throw new IllegalArgumentException("departureTime is null");
		if (startLocation == null)
			throw new IllegalArgumentException("startLocation is null");
		if (endLocation == null)
			throw new IllegalArgumentException("endLocation is null");
		if (totalMinutes < 0)
			throw new IllegalArgumentException("totalMinutes is negative");
		if (segments == null || segments.length == 0)
			throw new IllegalArgumentException("segments is null or empty");

		this.departureTime = departureTime;
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		this.totalMinutes = totalMinutes;
		this.segments = segments;
	}
}
