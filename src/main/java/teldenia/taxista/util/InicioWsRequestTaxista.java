/*
 * Holds five boolean flags, each false until its setter is called, and a toString that prints all
 * of them for logging. Each flag has the same name as a field of InicioWsResponseTaxista, where
 * that field carries a value instead of a yes/no.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class InicioWsRequestTaxista implements Serializable {

    /**
     * These are primitive booleans, so a flag that was never set and one set to false look the
     * same once read back or serialized.
     */
    private boolean gcmid = false;
    private boolean ve_usuari = false;
    private boolean usuari = false;
    private boolean nu_mennoleidos = false;
    private boolean co_caract = false;

    public InicioWsRequestTaxista() {
    }

    public boolean isGcmid() {
        return gcmid;
    }

    public void setGcmid(boolean gcmid) {
        this.gcmid = gcmid;
    }

    public boolean isVe_usuari() {
        return ve_usuari;
    }

    public void setVe_usuari(boolean ve_usuari) {
        this.ve_usuari = ve_usuari;
    }

    public boolean isUsuari() {
        return usuari;
    }

    public void setUsuari(boolean usuari) {
        this.usuari = usuari;
    }

    public boolean isNu_mennoleidos() {
        return nu_mennoleidos;
    }

    public void setNu_mennoleidos(boolean nu_mennoleidos) {
        this.nu_mennoleidos = nu_mennoleidos;
    }

    public boolean isCo_caract() {
        return co_caract;
    }

    public void setCo_caract(boolean co_caract) {
        this.co_caract = co_caract;
    }

    @Override
    public String toString() {
        return "InicioWsRequestTaxista{" +
                "gcmid=" + gcmid +
                ", ve_usuari=" + ve_usuari +
                ", usuari=" + usuari +
                ", nu_mennoleidos=" + nu_mennoleidos +
                ", co_caract=" + co_caract +
                '}';
    }
}
