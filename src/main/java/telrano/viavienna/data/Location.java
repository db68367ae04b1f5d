/*
 * Serializable location made of a type code, a label and coordinates. Globals reads arrays of it
 * from the old favorites file and sorts entries by type.
 */
package telrano.viavienna.data;

import java.io.Serializable;

public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TypeStation = 1;
	public static final int TypeAddress = 2;
	public static final int TypePlace   = 3;

	public final int type;

	public String label;
	public double latitude;
	public double longitude;

	/**
	 * Sets type to 0, which matches none of the Type constants; the copy constructor keeps the
	 * source's type.
	 */
	public Location(String label, double latitude, double longitude) {
		this.type = 0;
		this.label = label;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Location(Location src) {
		this.type = src.type;
		this.label = src.label;
		this.latitude = src.latitude;
		this.longitude = src.longitude;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
