/*
 * Holds one request record for the driver and runs its cancellation countdown, one tick per second
 * on a java.util.Timer background thread. empezarTimer schedules the object itself as the task.
 * Each run lowers time_left. The tick that lands on zero removes the request through the
 * application's ride manager and, when the attached activity is a SolicitudesActivity, refreshes
 * that screen's list. The attached activity and label get the remaining seconds through
 * runOnUiThread, and cerrar stops further ticks.
 */
package teldenia.taxista.util;

import android.app.Activity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.SolicitudesActivity;

/**
 * Clase para el manejo de las solicitudes para el taxista
 *
 */
public class Solicitud extends TimerTask implements Serializable{

    private static final String TAG = "Solicitud";
    
    //constantes
    public static final int TIPO_APPLICACION = 1, TIPO_LLAMADA = 2, TIPO_PANICO = 3;
    
    //atributos de la solicitud
    private int id_carrera;
    /**
     * Starts as TIPO_APPLICACION; setTipo_solicitud accepts any int, not only the three constants.
     */
    private int tipo_solicitud = TIPO_APPLICACION;
    private String modo_pago;
    private String distrito_hasta;
    private String distrito_desde;          //para las reservas
    private Long fe_reserv;
    private String precio;
    private String cliente;
    private LatLon pos_cliente; //posicion del cliente
    private int id_llamada;
    /**
     * Transient, as are timer_label and timer, so a deserialized copy has them null: run then
     * skips every screen update, and cerrar does nothing until empezarTimer runs again.
     */
    private transient Activity activity;
    private transient TextView timer_label;   //label en el que se muestra el timer de cancelacion
    
    /**
     * Must be set with setTime_left before empezarTimer. The first tick fires at once and lowers
     * it, so a start of 30 reaches zero on the 30th tick, about 29 seconds later.
     */
    private int time_left;              //segundos restantes para la cancelacion
    private transient Timer timer;

    public Solicitud() {
    }

    public Solicitud(String distrito_hasta) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * A TimerTask can be scheduled only once, so a second call on the same object makes
     * Timer.schedule throw IllegalStateException, even after cerrar.
     */
    public void empezarTimer(){
        timer = new Timer();
        timer.schedule(this, 0, 1000);
    }

    @Override
    public void run() {
        // Runs on the Timer thread, not the UI thread, which is why every view change below is
        // posted with runOnUiThread.
        time_left--;
        Log.i(TAG, "Corriendo timer de carrera "+id_carrera+", seg restantes: "+time_left);
        // Only exact equality triggers the removal. Ticks go on past zero until cerrar, and a
        // start of zero or less moves away from zero on the first tick and never matches.
        if(time_left == 0){
            ((ApplicationPT)ApplicationPT.getContext()).getCarrera_manager().eliminarSolicitudCarrera(id_carrera);            
            //si es que el activity es el del SolicitudesActivity, se refresca la lista
            if(activity != null && activity instanceof SolicitudesActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SolicitudesActivity) activity).mostrarPedidos();
                    }
                });
            }
        }
        // Runs on every tick, the zero tick included, so the label keeps counting until the timer
        // is cancelled.
        if(activity != null && timer_label != null){
            Log.i(TAG, "Se pintara en el timer_lbl");
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try{
                        timer_label.setText(""+time_left);
                    }catch(Exception ex){                        
                    }
                }
            });
        }
    }
    
    /**
     * Cancelling the Timer also discards this task; without it the timer thread keeps ticking
     * after the request is gone.
     */
    public void cerrar(){
        if(timer != null)
            timer.cancel();
    }

    public int getTime_left() {
        return time_left;
    }

    public void setTime_left(int time_left) {
        this.time_left = time_left;
    }

    public int getId_carrera() {
        return id_carrera;
    }

    public void setId_carrera(int id_carrera) {
        this.id_carrera = id_carrera;
    }

    public String getDistrito_hasta() {
        return distrito_hasta;
    }

    public void setDistrito_hasta(String distrito_hasta) {
        this.distrito_hasta = distrito_hasta;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public String getModo_pago() {
        return modo_pago;
    }

    public void setModo_pago(String modo_pago) {
        this.modo_pago = modo_pago;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public LatLon getPos_cliente() {
        return pos_cliente;
    }

    public void setPos_cliente(LatLon pos_cliente) {
        this.pos_cliente = pos_cliente;
    }

    public int getTipo_solicitud() {
        return tipo_solicitud;
    }

    public void setTipo_solicitud(int tipo_solicitud) {
        this.tipo_solicitud = tipo_solicitud;
    }

    public int getId_llamada() {
        return id_llamada;
    }

    public void setId_llamada(int id_llamada) {
        this.id_llamada = id_llamada;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public TextView getTimer_label() {
        return timer_label;
    }

    public void setTimer_label(TextView timer_label) {
        this.timer_label = timer_label;
    }

    public Long getFe_reserv() {
        return fe_reserv;
    }

    public void setFe_reserv(Long fe_reserv) {
        this.fe_reserv = fe_reserv;
    }

    public String getDistrito_desde() {
        return distrito_desde;
    }

    public void setDistrito_desde(String distrito_desde) {
        this.distrito_desde = distrito_desde;
    }

    public NotificationCompat.Action findViewById(int ignorar_solicitud_btn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    
}
