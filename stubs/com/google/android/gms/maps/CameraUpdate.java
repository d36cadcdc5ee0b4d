// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, served by no
// registry): a move of the camera, made by CameraUpdateFactory and run by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera position after this move, from the map's current one.
     */
    abstract CameraPosition aplicar(GoogleMap map, CameraPosition actual);
}
