// Stand-in for Google Maps (model): a circle on the map; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private final CircleOptions options;

    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        this.options = options;
        map.add(this);
    }

    public void setRadius(double radius) {
        options.radius = radius;
    }

    public void remove() {
        map.remove(this);
    }
}
