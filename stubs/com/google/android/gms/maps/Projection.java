// Stand-in for com.google.android.gms.maps.Projection (Google Play services maps, served by no
// registry): turns points into view pixels and back, for the camera it was taken at (Web Mercator,
// 256 pixels per world at zoom 0, camera target at the centre of the view less its padding; tilt
// and bearing are not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double mundo;
    private final double xCentro;
    private final double yCentro;
    private final int xVista;
    private final int yVista;

    Projection(CameraPosition camara, int xVista, int yVista) {
        this.mundo = 256 * Math.pow(2, camara.zoom);
        this.xCentro = mercatorX(camara.target.longitude);
        this.yCentro = mercatorY(camara.target.latitude);
        this.xVista = xVista;
        this.yVista = yVista;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(xVista + (mercatorX(location.longitude) - xCentro) * mundo),
                (int) Math.round(yVista + (mercatorY(location.latitude) - yCentro) * mundo));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitud(yCentro + (point.y - yVista) / mundo),
                longitud(xCentro + (point.x - xVista) / mundo));
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double mercatorX(double longitud) {
        return (longitud + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double mercatorY(double latitud) {
        double seno = Math.sin(Math.toRadians(latitud));
        // This lets latitudes up to about 89 degrees through; the real map stops near 85.
        seno = Math.max(-0.9999, Math.min(0.9999, seno));
        return 0.5 - Math.log((1 + seno) / (1 - seno)) / (4 * Math.PI);
    }

    static double longitud(double x) {
        return x * 360 - 180;
    }

    static double latitud(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
