package telrano.viavienna;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Host setting: the device's geocoder answers with the addresses that a test gives it, whichever
 * instance the app creates (Robolectric's own geocoder keeps its answers per instance).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    public static List<Address> addresses = new ArrayList<>();

    public static Address address(double latitude, double longitude, String... lines) {
        Address address = new Address(java.util.Locale.getDefault());
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
