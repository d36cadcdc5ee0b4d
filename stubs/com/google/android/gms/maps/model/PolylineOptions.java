// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps,
// served by no registry): what GoogleMap.addPolyline draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    /**
     * Width and color are dropped here; Play services keeps both for drawing.
     */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
