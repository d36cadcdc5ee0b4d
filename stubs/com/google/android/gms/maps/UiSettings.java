// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps, served by no
// registry): the map's controls and gestures; nothing is drawn, so the settings are not kept.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
