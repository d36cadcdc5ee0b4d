/*
 * Serializable holder for one set of ride amounts: a rate value and four separate charges, each a
 * double. Nothing here adds them up or checks them for negative values, so any total is left to
 * the caller.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class ValeCarrera implements Serializable{
    
    /**
     * Integer, so it stays null until set, while the double fields start at 0.0.
     */
    private Integer co_taxval;
    private double va_tarifa;
    private double im_parque;
    private double im_espera;
    private double im_peajes;
    private double im_despla;

    public Integer getCo_taxval() {
        return co_taxval;
    }

    public void setCo_taxval(Integer co_taxval) {
        this.co_taxval = co_taxval;
    }

    public double getVa_tarifa() {
        return va_tarifa;
    }

    public void setVa_tarifa(double va_tarifa) {
        this.va_tarifa = va_tarifa;
    }

    public double getIm_parque() {
        return im_parque;
    }

    public void setIm_parque(double im_parque) {
        this.im_parque = im_parque;
    }

    public double getIm_espera() {
        return im_espera;
    }

    public void setIm_espera(double im_espera) {
        this.im_espera = im_espera;
    }

    public double getIm_peajes() {
        return im_peajes;
    }

    public void setIm_peajes(double im_peajes) {
        this.im_peajes = im_peajes;
    }

    public double getIm_despla() {
        return im_despla;
    }

    public void setIm_despla(double im_despla) {
        this.im_despla = im_despla;
    }

    /**
     * Doubles print in Java's default form, for example 12.5, or 1.0E7 once a value reaches ten
     * million.
     */
    @Override
    public String toString() {
        return "ValeCarrera{" + "co_taxval=" + co_taxval + ", va_tarifa=" + va_tarifa + ", im_parque=" + im_parque + ", im_espera=" + im_espera + ", im_peajes=" + im_peajes + ", im_despla=" + im_despla + '}';
    }
  
}
