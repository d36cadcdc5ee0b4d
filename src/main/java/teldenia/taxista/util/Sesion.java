package teldenia.taxista.util;

/**
 * The session code may be set to null (a failed login call); getCo_sesion then reads 0. The start
 * coordinates stay null when no location was known.
 */
public class Sesion {

    private Integer co_sesion;
    private Usuario usuario;
    private Double latitud_inicio;
    private Double longitud_inicio;

    public int getCo_sesion() {
        // Unboxing a null Integer would throw NullPointerException, so 0 stands for no session
        // instead.
        return co_sesion == null ? 0 : co_sesion;
    }

    public void setCo_sesion(Integer co_sesion) {
        this.co_sesion = co_sesion;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    /**
     * A boxed Double lets a missing start read null rather than 0.0, which is a valid coordinate.
     */
    public Double getLatitud_inicio() {
        return latitud_inicio;
    }

    public void setLatitud_inicio(Double latitud_inicio) {
        this.latitud_inicio = latitud_inicio;
    }

    public Double getLongitud_inicio() {
        return longitud_inicio;
    }

    public void setLongitud_inicio(Double longitud_inicio) {
        this.longitud_inicio = longitud_inicio;
    }
}
