package teldenia.taxista.util;

/**
 * The driver's fix as sent to the server in JSON: {"fecha": ms, "latitud": .., "longitud": ..}.
 */
public class GeoPosicion {

    /**
     * Epoch milliseconds. There are only setters, since the fields are read when the object is
     * written as JSON.
     */
    private long fecha;
    private double latitud;
    private double longitud;

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }
}
