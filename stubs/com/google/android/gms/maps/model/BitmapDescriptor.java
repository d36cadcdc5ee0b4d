// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps,
// served by no registry): the image of a marker; nothing is drawn, so it keeps none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
