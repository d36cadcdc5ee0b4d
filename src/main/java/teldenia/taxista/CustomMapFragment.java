/*
 * Makes the map fragment's view respond to touch by wrapping the map view in a TouchableWrapper
 * and returning the wrapper as the fragment's root. Before returning, it moves the camera to a
 * start position and zoom read from string resources. mTouchView is public so other code can reach
 * the wrapper.
 */
package teldenia.taxista;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import teldenia.taxista.util.TouchableWrapper;

public class CustomMapFragment extends SupportMapFragment {
	private static final String TAG = "CustomMapFragment";
	private View view;
	public TouchableWrapper mTouchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "oncreateview()");

		// The map view must come from super before it can be added to the wrapper.
		view = super.onCreateView(inflater, container, savedInstanceState);

		mTouchView = new TouchableWrapper(getActivity());

		mTouchView.addView(view);

		// Posicion y zoom iniciales de la camara, tomados de los recursos
		double latitude = Double.parseDouble(getResources().getString(R.string.latitud_inicio));
		double longitude = Double.parseDouble(getResources().getString(R.string.longitud_inicio));
		LatLng ll = new LatLng(latitude, longitude);

		// moveCamera jumps to the position with no animation.
		getMap().moveCamera(
				CameraUpdateFactory.newLatLngZoom(ll,
						Float.parseFloat(getResources().getString(R.string.zoom_inicio))));
		return mTouchView;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView()");
		super.onDestroyView();

	}

	@Override
	public void onStart() {
		Log.i(TAG, "OnStart()");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "OnStop()");
		super.onStop();
	}

}
