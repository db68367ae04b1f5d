// Stand-in for Google Analytics: writes each hit to the device log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if ("event".equals(hit.get("&t")))
            Log.i(TAG, trackingId + " event " + hit.get("&ec") + "/" + hit.get("&ea"));
        else
            Log.i(TAG, trackingId + " screen " + screenName);
    }
}
