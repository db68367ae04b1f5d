/*
 * Extracts real-time departures from a monitor response by reacting to JSONParser callbacks at
 * fixed dot paths. Each object at data.monitors.lines opens a fresh line context, and each object
 * at the departure path below it opens a fresh departure context; values at the listed paths fill
 * these. When a departure object closes, it is kept only if a timeReal value appeared and the
 * countdown is non-negative. When a line object closes, its kept departures take any missing type,
 * name or towards from the line and are added to the result, but only if the line itself had all
 * three.
 */
package telrano.viavienna.rtmon;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the response from the realtime departures request.
 */
public class RTParser extends JSONParser {
	/**
	 * Fields start as the vehicle's own values and may be null until the enclosing line fills them
	 * in.
	 */
	public static class Departure {
		public String type, name, towards;
		public int countdown;
		
		public Departure(String type, String name, String towards, int countdown) {
			this.type = type;
			this.name = name;
			this.towards = towards;
			this.countdown = countdown;
		}
	}
	
	private static final char[] PATH_LINE = "data.monitors.lines".toCharArray();
	private static final char[] PATH_LINETYPE = "data.monitors.lines.type".toCharArray();
	private static final char[] PATH_LINENAME = "data.monitors.lines.name".toCharArray();
	private static final char[] PATH_LINETOWARDS = "data.monitors.lines.towards".toCharArray();
	private static final char[] PATH_DEPARTURE = "data.monitors.lines.departures.departure".toCharArray();
	private static final char[] PATH_VEHICLETYPE = "data.monitors.lines.departures.departure.vehicle.type".toCharArray();
	private static final char[] PATH_VEHICLENAME = "data.monitors.lines.departures.departure.vehicle.name".toCharArray();
	private static final char[] PATH_VEHICLETOWARDS = "data.monitors.lines.departures.departure.vehicle.towards".toCharArray();
	private static final char[] PATH_TIMEREAL = "data.monitors.lines.departures.departure.departureTime.timeReal".toCharArray();
	private static final char[] PATH_COUNTDOWN = "data.monitors.lines.departures.departure.departureTime.countdown".toCharArray();
		
	/**
	 * Holds departures of every completed line in one parse call; cleared at the start of each
	 * call.
	 */
	private List<Departure> allDepartures = new ArrayList<Departure>();
	
	private String lineType = null;
	private String lineName = null;
	private String lineTowards = null;
	/**
	 * Departures of the line being parsed; the line's close moves them into allDepartures.
	 */
	private List<Departure> departures = new ArrayList<Departure>();
	
	private String vehicleType = null;
	private String vehicleName = null;
	private String vehicleTowards = null;
	/**
	 * Set by any value at the timeReal path; the value itself is not inspected.
	 */
	private boolean timeReal = false;
	/**
	 * -1 marks a missing or unusable countdown and is reset for each departure.
	 */
	private int countdown = -1;
	
	public RTParser() {
	}

	/**
	 * State lives in fields, so one instance must not parse two strings at once. A copy is
	 * returned so the next call, which clears allDepartures, cannot alter a list already handed
	 * out.
	 */
	public List<Departure> parse(String json) throws IOException {
		allDepartures.clear();
		super.parse(new StringReader(json));
		
		return new ArrayList<Departure>(allDepartures);
	}

	@Override
	protected void onObjectStart() {
		// JSONParser reports the object's own path here, so each element of the lines array
		// matches, not its members.
		if (isPath(PATH_LINE)) {
			lineType = null;
			lineName = null;
			lineTowards = null;
			departures.clear();
		} else if (isPath(PATH_DEPARTURE)) {
			vehicleType = null;
			vehicleName = null;
			vehicleTowards = null;
			timeReal = false;
			countdown = -1;
		}
	}

	@Override
	protected void onObjectEnd() {
		if (isPath(PATH_LINE)) {
			// All three line fields are required; a line lacking towards contributes nothing even
			// with valid departures.
			if (lineType != null && lineName != null && lineTowards != null) {
				for (Departure departure : departures) {
					// Vehicle values take precedence; line values only fill gaps.
					if (departure.type == null)
						departure.type = lineType;
					if (departure.name == null)
						departure.name = lineName;
					if (departure.towards == null)
						departure.towards = lineTowards;	
					allDepartures.add(departure);
				}
			}			
			
			
		} else if (isPath(PATH_DEPARTURE)) {
			// Example: a departure with a timeReal value and countdown "3" yields a Departure with
			// countdown 3, while one with only a planned time is skipped.
			if (timeReal && countdown >= 0) {
				Departure departure = new Departure(vehicleType, vehicleName, vehicleTowards, countdown);				
				departures.add(departure);
			}
		}
	}

	@Override
	protected void onValue(String value) {
		if (isPath(PATH_LINETYPE)) {
			lineType = value;
		} else if (isPath(PATH_LINENAME)) {
			lineName = value;
		} else if (isPath(PATH_LINETOWARDS)) {
			lineTowards = value;
		} else if (isPath(PATH_VEHICLETYPE))  {
			vehicleType = value;
		} else if (isPath(PATH_VEHICLENAME))  {
			vehicleName = value;
		} else if (isPath(PATH_VEHICLETOWARDS))  {
			vehicleTowards = value;
		} else if (isPath(PATH_TIMEREAL)) {
			// Only the presence of a real time matters; its text is discarded.
			timeReal = true;		
		} else if (isPath(PATH_COUNTDOWN)) {
			try {
				countdown = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// A non-integer countdown such as "3.5" falls back to -1, so the departure is
				// dropped.
				countdown = -1;
			}
		}				
	}
}
