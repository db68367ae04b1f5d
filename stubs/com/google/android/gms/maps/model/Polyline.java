// Stand-in for Google Maps (model): a polyline on the map; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final PolylineOptions options;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }
}
