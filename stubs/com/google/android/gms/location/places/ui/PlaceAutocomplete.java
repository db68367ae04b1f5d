// Stand-in for Google Play services (places.ui): builds the Intent for a place picker and reads back the
// place in the picker's result. The picker screen itself is Google's and is not part of this stand-in;
// a picker answers with the extras EXTRA_ID, EXTRA_NAME, EXTRA_ADDRESS (strings) and EXTRA_LATLNG (LatLng).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;

    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_BOUNDS = "bounds";
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_ID = "place_id";
    public static final String EXTRA_NAME = "place_name";
    public static final String EXTRA_ADDRESS = "place_address";
    public static final String EXTRA_LATLNG = "place_latlng";

    public static class IntentBuilder {
        private final int mode;
        private LatLngBounds bounds;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity) {
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_MODE, mode);
            if (bounds != null) intent.putExtra(EXTRA_BOUNDS, new LatLng[] {bounds.southwest, bounds.northeast});
            if (filter != null) intent.putExtra(EXTRA_COUNTRY, filter.country);
            return intent;
        }
    }

    /**
     * The place in a picker's result Intent, or null when it carries no position.
     */
    public static Place getPlace(Context context, Intent data) {
        final LatLng latLng = data.getParcelableExtra(EXTRA_LATLNG);
        if (latLng == null) return null;
        final String id = data.getStringExtra(EXTRA_ID);
        final String name = data.getStringExtra(EXTRA_NAME);
        final String address = data.getStringExtra(EXTRA_ADDRESS);
        return new Place() {
            public String getId() { return id; }
            public CharSequence getName() { return name; }
            public CharSequence getAddress() { return address; }
            public LatLng getLatLng() { return latLng; }
        };
    }
}
