package teldenia.taxista.util;

import java.io.Serializable;

/**
 * An address as the server sends it in JSON: avenida, numero, distrito, referencia. Any of them may
 * be null.
 */
public class Direccion implements Serializable {

    /**
     * There are no setters: the values arrive only through the JSON read into these fields by
     * name, so renaming a field breaks that mapping.
     */
    private String avenida;
    private String numero;
    private String distrito;
    private String referencia;

    public String getAvenida() {
        return avenida;
    }

    public String getNumero() {
        return numero;
    }

    public String getDistrito() {
        return distrito;
    }

    public String getReferencia() {
        return referencia;
    }
}
