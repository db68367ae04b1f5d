/*
 * Serializable recent place with an optional id, a name, details, coordinates and the last access
 * time in epoch milliseconds; toString shows the name.
 */
package telrano.viavienna.data;

import java.io.Serializable;

public class Place implements Serializable {

	private static final long serialVersionUID = 0L;

	public String id;
	public String name;
	public String details;
	public double latitude;
	public double longitude;
	public long   lastAccessMS;

	public Place(String id, String name, String details, double latitude, double longitude, long lastAccessTimeMS) {
		this.id = id;
		this.name = name;
		this.details = details;
		this.latitude = latitude;
		this.longitude = longitude;
		this.lastAccessMS = lastAccessTimeMS;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
