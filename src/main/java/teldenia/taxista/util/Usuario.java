/*
 * Plain holder for a user's code, name and linked Persona; unlike the other beans in this package
 * it does not implement Serializable.
 */
package teldenia.taxista.util;

public class Usuario {
    private Integer co_usuari;
    private String no_usuari;
    private Persona persona;

    public Usuario() {
    }

    public Integer getCo_usuari() {
        return co_usuari;
    }

    public void setCo_usuari(Integer co_usuari) {
        this.co_usuari = co_usuari;
    }

    public String getNo_usuari() {
        return no_usuari;
    }

    public void setNo_usuari(String no_usuari) {
        this.no_usuari = no_usuari;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    /**
     * Null fields print as "null"; persona prints through its own toString.
     */
    @Override
    public String toString() {
        return "Usuario{" + "co_usuari=" + co_usuari + ", no_usuari=" + no_usuari + ", persona=" + persona + '}';
    }
       
}
