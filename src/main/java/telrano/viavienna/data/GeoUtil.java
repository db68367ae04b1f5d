package telrano.viavienna.data;

public class GeoUtil {

	// equatorial radius of earth in meters
	public static final double EARTH_RADIUS = 6378137.0;

	// an utility class shouldn't have constructors
	private GeoUtil() {
	}

	/**
	 * Returns the degrees translated into radians
	 */
	public static double radians(double degrees) {
		return Math.PI * degrees / 180.0;
	}

	/**
	 * Returns the distance between two geographic points
	 */
	public static double distance(double lat0, double lon0, double lat1, double lon1) {
		lat0 = radians(lat0);
		lon0 = radians(lon0);
		lat1 = radians(lat1);
		lon1 = radians(lon1);

		double slat0 = Math.sin(lat0);
		double clat0 = Math.cos(lat0);
		double slat1 = Math.sin(lat1);
		double clat1 = Math.cos(lat1);
		double slon = Math.sin(lon1 - lon0);
		double clon = Math.cos(lon1 - lon0);

		double num1 = clat1 * slon;
		double num2 = clat0 * slat1 - slat0 * clat1 * clon;
		double den = slat0 * slat1 + clat0 * clat1 * clon;

		double distance = Math.atan2(Math.sqrt(num1 * num1 + num2 * num2), den);

		return EARTH_RADIUS * distance;
	}

	/**
	 * Returns size of a pixel in meters for the given latitude and google maps zoom level
	 * 
	 *  At zoom level 0 the circumference of the earth occupies 256 pixels, at zoom level 1 - 512 ...
	 */
	public static double metersPerPixel(double lat, double zoom) {
		// Example: at zoom 0 on the equator, 40,075,017 m / 256 is about 156,543 m per pixel,
		// halving with each zoom level and shrinking with cos(lat) toward the poles.
		final double circumference = 2.0 * Math.PI * EARTH_RADIUS;

		return circumference * Math.cos(Math.PI * lat / 180.0) / Math.pow(2.0, zoom) / 256.0;
	}
}
