// Stand-in for Google Play services (location): a listener for fused location updates. It extends the
// platform's listener so that LocationServices can hand it to the device's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener extends android.location.LocationListener {
    @Override
    void onLocationChanged(Location location);
}
