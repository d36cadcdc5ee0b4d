/*
 * Serializable holder of four boxed or String fields, each null until its setter runs, with no
 * logic beyond getters and setters.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class ReservaCarrera implements Serializable {

    private Integer co_carrer;

    /**
     * This is a Long rather than a long, so an absent value stays null and must be checked before
     * unboxing.
     */
    private Long fe_reserv;

    private String di_carori;

    private String di_cardes;

    public ReservaCarrera() {
    }

    public Integer getCo_carrer() {
        return co_carrer;
    }

    public void setCo_carrer(Integer co_carrer) {
        this.co_carrer = co_carrer;
    }

    public Long getFe_reserv() {
        return fe_reserv;
    }

    public void setFe_reserv(Long fe_reserv) {
        this.fe_reserv = fe_reserv;
    }

    public String getDi_carori() {
        return di_carori;
    }

    public void setDi_carori(String di_carori) {
        this.di_carori = di_carori;
    }

    public String getDi_cardes() {
        return di_cardes;
    }

    public void setDi_cardes(String di_cardes) {
        this.di_cardes = di_cardes;
    }
}
