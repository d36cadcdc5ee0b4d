package teldenia.taxista.util;

/**
 * Value holder for four fields, all set through the one constructor and changeable later through
 * setters. Unlike the other holders in this package, it is not Serializable.
 */
public class MenuPrincipalItem {

    private int codigo;
    private int resource_id;
    private String nombre;
    /**
     * This field is boxed, unlike the other three, so it may be null; code that reads it into an
     * int must check for null first.
     */
    private Integer numeo_pendientes;

    public MenuPrincipalItem(int codigo, int resource_id, String nombre, Integer numeo_pendientes) {
        this.codigo = codigo;
        this.resource_id = resource_id;
        this.nombre = nombre;
        this.numeo_pendientes = numeo_pendientes;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public int getResource_id() {
        return resource_id;
    }

    public void setResource_id(int resource_id) {
        this.resource_id = resource_id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Integer getNumeo_pendientes() {
        return numeo_pendientes;
    }

    public void setNumeo_pendientes(Integer numeo_pendientes) {
        this.numeo_pendientes = numeo_pendientes;
    }
}
