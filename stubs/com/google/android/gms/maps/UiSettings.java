// Stand-in for Google Maps: the map's gesture and control settings. The stand-in map draws nothing and
// takes no gestures, so these settings have nothing to change.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setScrollGesturesEnabled(boolean enabled) { }

    public void setZoomGesturesEnabled(boolean enabled) { }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setRotateGesturesEnabled(boolean enabled) { }

    public void setCompassEnabled(boolean enabled) { }

    public void setTiltGesturesEnabled(boolean enabled) { }

    public void setMyLocationButtonEnabled(boolean enabled) { }

    public void setMapToolbarEnabled(boolean enabled) { }

    public void setIndoorLevelPickerEnabled(boolean enabled) { }
}
