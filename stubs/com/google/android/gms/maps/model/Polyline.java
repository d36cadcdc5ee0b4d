// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps, served by no
// registry): a line kept by the GoogleMap that added it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> polylines;
    private List<LatLng> points;

    /**
     * Made by GoogleMap.addPolyline; polylines is the map's list, which the line leaves on remove().
     */
    public Polyline(List<Polyline> polylines, PolylineOptions options) {
        this.polylines = polylines;
        this.points = new ArrayList<LatLng>(options.points);
    }

    /**
     * A copy: changes show on the line only through setPoints.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public void remove() {
        polylines.remove(this);
    }
}
