/*
 * Holds the reply fields result and men_error plus five named values, each a reference type that
 * stays null until set, and a toString for logging. The names gcmid, ve_usuari, usuari,
 * nu_mennoleidos and co_caract match the flags of InicioWsRequestTaxista; here gcmid is text,
 * usuari is a Usuario and the other three are Integer.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class InicioWsResponseTaxista implements Serializable {

    private String result;
    private String men_error;
    private String gcmid;
    /**
     * The Integer fields are boxed, so callers must check for null before unboxing; reading
     * getVe_usuari() into an int when the field was never set throws NullPointerException.
     */
    private Integer ve_usuari;
    private Usuario usuari;
    private Integer nu_mennoleidos;
    private Integer co_caract;

    public InicioWsResponseTaxista() {
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMen_error() {
        return men_error;
    }

    public void setMen_error(String men_error) {
        this.men_error = men_error;
    }

    public String getGcmid() {
        return gcmid;
    }

    public void setGcmid(String gcmid) {
        this.gcmid = gcmid;
    }

    public Integer getVe_usuari() {
        return ve_usuari;
    }

    public void setVe_usuari(Integer ve_usuari) {
        this.ve_usuari = ve_usuari;
    }

    public Usuario getUsuari() {
        return usuari;
    }

    public void setUsuari(Usuario usuari) {
        this.usuari = usuari;
    }

    public Integer getNu_mennoleidos() {
        return nu_mennoleidos;
    }

    public void setNu_mennoleidos(Integer nu_mennoleidos) {
        this.nu_mennoleidos = nu_mennoleidos;
    }

    public Integer getCo_caract() {
        return co_caract;
    }

    public void setCo_caract(Integer co_caract) {
        this.co_caract = co_caract;
    }

    @Override
    public String toString() {
        // String concatenation prints any unset field as "null".
        return "InicioWsResponseTaxista{" +
                "result=" + result +
                ", men_error=" + men_error +
                ", gcmid=" + gcmid +
                ", ve_usuari=" + ve_usuari +
                ", usuari=" + usuari +
                ", nu_mennoleidos=" + nu_mennoleidos +
                ", co_caract=" + co_caract +
                '}';
    }
}
