/*
 * Serializable holder of seven fields, with a getter and setter for each and no logic of its own.
 * Every field is a primitive except no_userem, no_codigo and no_mensaj, which stay null until set.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class Mensaje implements Serializable {

    /**
     * Primitive fields start at 0 or false, so a value that was never filled in cannot be told
     * apart from a real zero or false; il_revisa, for example, reads false until it is set.
     */
    private int id_mensaj;
    private long fe_mensaj;
    private int co_userem;
    private String no_userem;
    private boolean il_revisa;
    private String no_codigo;
    private String no_mensaj;

    public Mensaje() {
    }

    public int getId_mensaj() {
        return id_mensaj;
    }

    public void setId_mensaj(int id_mensaj) {
        this.id_mensaj = id_mensaj;
    }

    public long getFe_mensaj() {
        return fe_mensaj;
    }

    public void setFe_mensaj(long fe_mensaj) {
        this.fe_mensaj = fe_mensaj;
    }

    public int getCo_userem() {
        return co_userem;
    }

    public void setCo_userem(int co_userem) {
        this.co_userem = co_userem;
    }

    public String getNo_userem() {
        return no_userem;
    }

    public void setNo_userem(String no_userem) {
        this.no_userem = no_userem;
    }

    public boolean isIl_revisa() {
        return il_revisa;
    }

    public void setIl_revisa(boolean il_revisa) {
        this.il_revisa = il_revisa;
    }

    public String getNo_codigo() {
        return no_codigo;
    }

    public void setNo_codigo(String no_codigo) {
        this.no_codigo = no_codigo;
    }

    public String getNo_mensaj() {
        return no_mensaj;
    }

    public void setNo_mensaj(String no_mensaj) {
        this.no_mensaj = no_mensaj;
    }
}
