// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, served
// by no registry): a support-v4 Fragment with a plain view and its GoogleMap; nothing is rendered.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout vista = new FrameLayout(inflater.getContext());
        getMap().vista = vista;
        return vista;
    }

    /**
     * The map of this fragment, the same one on every call; never null.
     */
    public final GoogleMap getMap() {
        // The real fragment gives null until its view is made.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
