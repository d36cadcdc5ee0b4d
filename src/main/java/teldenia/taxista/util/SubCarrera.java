/*
 * Serializable bean for one leg of a ride, ordered by orden. The start and the end are each held
 * in three forms: an address object, a coordinate and an Integer reference. It only stores values;
 * nothing here checks that the start or end is filled in or that the three forms agree.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class SubCarrera implements Serializable{

    private int orden;
    private Direccion dir_ini;
    private LatLon latlng_ini;
    /**
     * Integer rather than int, so null means no value was set; dirfav_des works the same way.
     */
    private Integer dirfav_ini;
    private Direccion dir_des;
    private LatLon latlng_des;
    private Integer dirfav_des;
    /**
     * Defaults to false when never set.
     */
    private boolean il_desfin;

    public SubCarrera() {
    }
    
    public SubCarrera(int orden) {
        this.orden = orden;
    }

    
    
    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public Direccion getDir_ini() {
        return dir_ini;
    }

    public void setDir_ini(Direccion dir_ini) {
        this.dir_ini = dir_ini;
    }

    public LatLon getLatlng_ini() {
        return latlng_ini;
    }

    public void setLatlng_ini(LatLon latlng_ini) {
        this.latlng_ini = latlng_ini;
    }

    public Integer getDirfav_ini() {
        return dirfav_ini;
    }

    public void setDirfav_ini(Integer dirfav_ini) {
        this.dirfav_ini = dirfav_ini;
    }

    public Direccion getDir_des() {
        return dir_des;
    }

    public void setDir_des(Direccion dir_des) {
        this.dir_des = dir_des;
    }

    public LatLon getLatlng_des() {
        return latlng_des;
    }

    public void setLatlng_des(LatLon latlng_des) {
        this.latlng_des = latlng_des;
    }

    public Integer getDirfav_des() {
        return dirfav_des;
    }

    public void setDirfav_des(Integer dirfav_des) {
        this.dirfav_des = dirfav_des;
    }

    public boolean isIl_desfin() {
        return il_desfin;
    }

    public void setIl_desfin(boolean il_desfin) {
        this.il_desfin = il_desfin;
    }

    /**
     * Prints every field, using the nested objects' own toString for addresses and coordinates and
     * the text "null" for fields left unset.
     */
    @Override
    public String toString() {
        return "SubCarrera{" + "orden=" + orden + ", dir_ini=" + dir_ini + ", latlng_ini=" + latlng_ini + ", dirfav_ini=" + dirfav_ini + ", dir_des=" + dir_des + ", latlng_des=" + latlng_des + ", dirfav_des=" + dirfav_des + ", il_desfin=" + il_desfin + '}';
    }
    
    
}
