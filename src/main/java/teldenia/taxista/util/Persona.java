/*
 * Serializable holder of identity and contact strings, a Vehiculo and a status code;
 * obtenerNombreCompleto joins the three name parts into one display string. ti_estado starts as
 * ESTADO_NO_DISPONIBLE, while the boxed fields and the strings start as null.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class Persona implements Serializable {

    /**
     * These are the values stored in ti_estado; the class itself never checks that a value passed
     * to setTi_estado is one of the three.
     */
    public static final int ESTADO_DISPONIBLE = 1;
    public static final int ESTADO_NO_DISPONIBLE = 2;
    public static final int ESTADO_OCUPADO = 3;

    private int co_person;
    private String co_docide;
    private String no_nombre;
    private String no_apepat;
    private String no_apemat;
    private String nu_telefo;
    private Integer id_fottax;
    private Integer ca_puntos;

    private Vehiculo vehiculo;

    /**
     * The default is 2 (ESTADO_NO_DISPONIBLE) rather than 0, which would match none of the
     * constants.
     */
    private int ti_estado = ESTADO_NO_DISPONIBLE;

    /**
     * This is a Boolean rather than a boolean, so it has a third state, null, until set. It is
     * also the only field that toString leaves out.
     */
    private Boolean il_jornad;

    public Persona() {
    }

    public int getCo_person() {
        return co_person;
    }

    public void setCo_person(int co_person) {
        this.co_person = co_person;
    }

    public String getCo_docide() {
        return co_docide;
    }

    public void setCo_docide(String co_docide) {
        this.co_docide = co_docide;
    }

    public String getNo_nombre() {
        return no_nombre;
    }

    public void setNo_nombre(String no_nombre) {
        this.no_nombre = no_nombre;
    }

    public String getNo_apepat() {
        return no_apepat;
    }

    public void setNo_apepat(String no_apepat) {
        this.no_apepat = no_apepat;
    }

    public String getNo_apemat() {
        return no_apemat;
    }

    public void setNo_apemat(String no_apemat) {
        this.no_apemat = no_apemat;
    }

    public String getNu_telefo() {
        return nu_telefo;
    }

    public void setNu_telefo(String nu_telefo) {
        this.nu_telefo = nu_telefo;
    }

    public Vehiculo getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(Vehiculo vehiculo) {
        this.vehiculo = vehiculo;
    }

    public int getTi_estado() {
        return ti_estado;
    }

    public void setTi_estado(int ti_estado) {
        this.ti_estado = ti_estado;
    }

    public Integer getId_fottax() {
        return id_fottax;
    }

    public void setId_fottax(Integer id_fottax) {
        this.id_fottax = id_fottax;
    }

    public Integer getCa_puntos() {
        return ca_puntos;
    }

    public void setCa_puntos(Integer ca_puntos) {
        this.ca_puntos = ca_puntos;
    }

    public Boolean getIl_jornad() {
        return il_jornad;
    }

    public void setIl_jornad(Boolean il_jornad) {
        this.il_jornad = il_jornad;
    }

    /**
     * Appends each non-null part and puts a space before each surname: no_nombre "N", no_apepat
     * null and no_apemat "M" give "N M". If no_nombre is null and no_apepat is "P", the result
     * starts with a space, " P". If all three are null, the result is the empty string.
     */
    public String obtenerNombreCompleto(){
        String user = "";
        user += (no_nombre != null ? no_nombre : "");
        user += (no_apepat != null ? " " + no_apepat : "");
        user += (no_apemat != null ? " " + no_apemat : "");

        return user;
    }

    @Override
    public String toString() {
        return "Persona{" +
                "co_person=" + co_person +
                ", co_docide=" + co_docide +
                ", no_nombre=" + no_nombre +
                ", no_apepat=" + no_apepat +
                ", no_apemat=" + no_apemat +
                ", nu_telefo=" + nu_telefo +
                ", id_fottax=" + id_fottax +
                ", ca_puntos=" + ca_puntos +
                ", vehiculo=" + vehiculo +
                ", ti_estado=" + ti_estado +
                '}';
    }
}
