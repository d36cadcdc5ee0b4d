// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, served by no
// registry): a plain map that keeps its markers, polylines and camera position, and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    /** The view of the fragment, for the size of the map; null before it is made. */
    View vista;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private OnCameraChangeListener onCameraChangeListener;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    GoogleMap() {
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The camera jumps at once; the camera change listener hears of it on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition nueva = update.aplicar(this, cameraPosition);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, nueva.zoom));
        cameraPosition = new CameraPosition(nueva.target, zoom, nueva.tilt, nueva.bearing);
        final CameraPosition posicion = cameraPosition;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(posicion);
                }
            }
        });
    }

    /**
     * Nothing is drawn, so the camera moves at once, as with moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Moves at once; the callback, if any, is told the move finished on the main thread.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // durationMs is ignored and onCancel is never called, unlike the real map, which cancels
        // interrupted moves.
        moveCamera(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public Projection getProjection() {
        return new Projection(cameraPosition,
                paddingLeft + anchoVisible() / 2, paddingTop + altoVisible() / 2);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * Ignored; the real map draws a location dot and needs the location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Ignored; the real map draws a traffic layer.
     */
    public void setTrafficEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** Width of the view less the padding, 0 while the view has no size. */
    int anchoVisible() {
        return vista == null ? 0 : Math.max(0, vista.getWidth() - paddingLeft - paddingRight);
    }

    int altoVisible() {
        return vista == null ? 0 : Math.max(0, vista.getHeight() - paddingTop - paddingBottom);
    }
}
