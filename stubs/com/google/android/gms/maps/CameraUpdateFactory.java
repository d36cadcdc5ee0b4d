// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps, served
// by no registry): makes the camera moves GoogleMap runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition aplicar(GoogleMap map, CameraPosition actual) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition aplicar(GoogleMap map, CameraPosition actual) {
                return new CameraPosition(latLng, actual.zoom, actual.tilt, actual.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition aplicar(GoogleMap map, CameraPosition actual) {
                return new CameraPosition(latLng, zoom, actual.tilt, actual.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition aplicar(GoogleMap map, CameraPosition actual) {
                return new CameraPosition(actual.target, actual.zoom + amount, actual.tilt, actual.bearing);
            }
        };
    }

    /**
     * Centres the box and takes the largest zoom that shows it inside the map's view, less padding
     * pixels on each side; while the view has no size yet, the zoom stays.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition aplicar(GoogleMap map, CameraPosition actual) {
                double oeste = Projection.mercatorX(bounds.southwest.longitude);
                double este = Projection.mercatorX(bounds.northeast.longitude);
                double norte = Projection.mercatorY(bounds.northeast.latitude);
                double sur = Projection.mercatorY(bounds.southwest.latitude);
                LatLng centro = new LatLng(Projection.latitud((norte + sur) / 2),
                        Projection.longitud((oeste + este) / 2));
                float zoom = actual.zoom;
                int ancho = map.anchoVisible() - 2 * padding;
                int alto = map.altoVisible() - 2 * padding;
                // Google Maps throws IllegalStateException when this update is applied before the
                // map has a size; this stub instead keeps the current zoom and only centres the
                // box.
                if (ancho > 0 && alto > 0) {
                    // Both spans are fractions of the world's width, which is 256 * 2^zoom pixels.
                    double span = Math.max((este - oeste) / ancho, (sur - norte) / alto);
                    zoom = span > 0 ? (float) (Math.log(1 / (256 * span)) / Math.log(2)) : GoogleMap.MAX_ZOOM;
                }
                return new CameraPosition(centro, zoom, actual.tilt, actual.bearing);
            }
        };
    }
}
