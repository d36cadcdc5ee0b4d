package teldenia.taxista.util;

import java.io.Serializable;

/**
 * A point as the server sends it in JSON: {"latitud": .., "longitud": ..}.
 */
public class LatLon implements Serializable {

    private double latitud;
    private double longitud;

    /**
     * The no-argument constructor lets the JSON reader build the object before filling its fields.
     */
    public LatLon() {
    }

    public LatLon(double latitud, double longitud) {
        this.latitud = latitud;
        this.longitud = longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }
}
