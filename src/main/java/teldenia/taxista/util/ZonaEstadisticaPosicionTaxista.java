/*
 * Serializable holder for one zone's statistics row: a code, a name and four Integer values. Every
 * Integer starts as null, so a caller that unboxes one to int before it is set gets a
 * NullPointerException.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class ZonaEstadisticaPosicionTaxista implements Serializable{
    private Integer co_tarzon;
    private String no_tarzon;
    private Integer ca_taxist;
    private Integer ca_carrer;
    private Integer ca_reserv;
    /**
     * Holds any Integer; nothing here limits it to a fixed set of values.
     */
    private Integer tipo_estado;

    public Integer getCo_tarzon() {
        return co_tarzon;
    }

    public void setCo_tarzon(Integer co_tarzon) {
        this.co_tarzon = co_tarzon;
    }

    public String getNo_tarzon() {
        return no_tarzon;
    }

    public void setNo_tarzon(String no_tarzon) {
        this.no_tarzon = no_tarzon;
    }

    public Integer getCa_taxist() {
        return ca_taxist;
    }

    public void setCa_taxist(Integer ca_taxist) {
        this.ca_taxist = ca_taxist;
    }

    public Integer getCa_carrer() {
        return ca_carrer;
    }

    public void setCa_carrer(Integer ca_carrer) {
        this.ca_carrer = ca_carrer;
    }

    public Integer getCa_reserv() {
        return ca_reserv;
    }

    public void setCa_reserv(Integer ca_reserv) {
        this.ca_reserv = ca_reserv;
    }

    public Integer getTipo_estado() {
        return tipo_estado;
    }

    public void setTipo_estado(Integer tipo_estado) {
        this.tipo_estado = tipo_estado;
    }
   
}
