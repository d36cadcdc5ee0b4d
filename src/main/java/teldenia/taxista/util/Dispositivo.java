/*
 * Holds the device's registration data: an id, IMEI, serial number, OS code and OS version.
 * ApplicationPT keeps one instance of it through setDispositivo.
 */
package teldenia.taxista.util;

public class Dispositivo {

    /**
     * An Integer, so it stays null until it is set. os_code, an int, defaults to 0 instead.
     */
    private Integer co_dispositivo;
    private String imei;
    private String serial_number;
    private int os_code;
    private String os_version;

    public Integer getCo_dispositivo() {
        return co_dispositivo;
    }

    public void setCo_dispositivo(Integer co_dispositivo) {
        this.co_dispositivo = co_dispositivo;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public int getOs_code() {
        return os_code;
    }

    public void setOs_code(int os_code) {
        this.os_code = os_code;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }
}
