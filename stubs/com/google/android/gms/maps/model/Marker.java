// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, served by no
// registry): a marker kept by the GoogleMap that added it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private LatLng position;

    /**
     * Made by GoogleMap.addMarker; markers is the map's list, which the marker leaves on remove().
     */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Dropped here; the real marker keeps the rotation.
     */
    public void setRotation(float rotation) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        markers.remove(this);
    }
}
