/*
 * Serializable holder for a vehicle record made of two Integer codes and five strings. It only
 * stores and returns values and defines no toString, so logging an instance prints the default
 * class-and-hash form.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class Vehiculo implements Serializable{
    private Integer co_vehicu;
    private String co_plaveh;
    private String no_marcas;
    private String no_modelo;
    /**
     * Kept as a String, so no numeric check or range is applied to it here.
     */
    private String nu_anofab;
    private String no_colveh;
    /**
     * Integer, so null stands for no value, as with co_vehicu.
     */
    private Integer id_fotveh;

    public Integer getCo_vehicu() {
        return co_vehicu;
    }

    public void setCo_vehicu(Integer co_vehicu) {
        this.co_vehicu = co_vehicu;
    }

    public String getCo_plaveh() {
        return co_plaveh;
    }

    public void setCo_plaveh(String co_plaveh) {
        this.co_plaveh = co_plaveh;
    }

    public String getNo_marcas() {
        return no_marcas;
    }

    public void setNo_marcas(String no_marcas) {
        this.no_marcas = no_marcas;
    }

    public String getNo_modelo() {
        return no_modelo;
    }

    public void setNo_modelo(String no_modelo) {
        this.no_modelo = no_modelo;
    }

    public String getNu_anofab() {
        return nu_anofab;
    }

    public void setNu_anofab(String nu_anofab) {
        this.nu_anofab = nu_anofab;
    }

    public String getNo_colveh() {
        return no_colveh;
    }

    public void setNo_colveh(String no_colveh) {
        this.no_colveh = no_colveh;
    }

    public Integer getId_fotveh() {
        return id_fotveh;
    }

    public void setId_fotveh(Integer id_fotveh) {
        this.id_fotveh = id_fotveh;
    }

    
    
}
