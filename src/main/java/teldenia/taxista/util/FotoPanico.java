package teldenia.taxista.util;

import java.io.Serializable;

/**
 * Holds the front and rear camera ids with a per-camera state and file path; both states start as
 * ESTADO_PROCESANDO and both paths as null.
 */
public class FotoPanico implements Serializable {

    public static final int ESTADO_PROCESANDO = 0;
    public static final int ESTADO_TERMINADO = 1;
    public static final int ESTADO_FALLIDO = 2;

    private Integer camara_frontal_id;
    private Integer camara_trasera_id;

    private int estado_frontal = ESTADO_PROCESANDO;
    private int estado_trasera = ESTADO_PROCESANDO;

    private String path_frontal = null;
    private String path_trasera = null;

    public FotoPanico() {
    }

    public Integer getCamara_frontal_id() {
        return camara_frontal_id;
    }

    public void setCamara_frontal_id(Integer camara_frontal_id) {
        this.camara_frontal_id = camara_frontal_id;
    }

    public Integer getCamara_trasera_id() {
        return camara_trasera_id;
    }

    public void setCamara_trasera_id(Integer camara_trasera_id) {
        this.camara_trasera_id = camara_trasera_id;
    }

    public int getEstado_frontal() {
        return estado_frontal;
    }

    public void setEstado_frontal(int estado_frontal) {
        this.estado_frontal = estado_frontal;
    }

    public int getEstado_trasera() {
        return estado_trasera;
    }

    public void setEstado_trasera(int estado_trasera) {
        this.estado_trasera = estado_trasera;
    }

    public String getPath_frontal() {
        return path_frontal;
    }

    public void setPath_frontal(String path_frontal) {
        this.path_frontal = path_frontal;
    }

    public String getPath_trasera() {
        return path_trasera;
    }

    public void setPath_trasera(String path_trasera) {
        this.path_trasera = path_trasera;
    }

    public void setEstadoById(int id, int estado) {
        // A null camara_frontal_id (a phone with only a rear camera) matches no id. Any id that is
        // not the front one, including an unknown id, updates the rear camera.
        if (Integer.valueOf(id).equals(camara_frontal_id)) {
            setEstado_frontal(estado);
        } else {
            setEstado_trasera(estado);
        }
    }

    public void setPathById(int id, String path) {
        // Same rule as setEstadoById: any id that is not the front one writes the rear path.
        if (Integer.valueOf(id).equals(camara_frontal_id)) {
            setPath_frontal(path);
        } else {
            setPath_trasera(path);
        }
    }
}
