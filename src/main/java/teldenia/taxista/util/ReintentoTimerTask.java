/*
 * Counts down once a second on a label, then calls IReintento.onReintento once. start runs the
 * task on its own Timer thread, and each tick moves to the activity's UI thread, so the countdown
 * state is read and changed only there.
 */
package teldenia.taxista.util;

import android.app.Activity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import teldenia.taxista.interfaces.IReintento;

public class ReintentoTimerTask extends TimerTask {

    private Activity activity;
    private TextView reintento_lbl;
    private IReintento listener;
    private Integer tiempo_espera;
    private Timer timer;

    public ReintentoTimerTask(Activity activity, Integer tiempo_espera, TextView reintento_lbl, IReintento listener){
        this.activity = activity;
        this.reintento_lbl = reintento_lbl;
        this.listener = listener;
        this.tiempo_espera = tiempo_espera;
    }

    /**
     * Call this once: a TimerTask can be scheduled only a single time, so a second start throws
     * IllegalStateException. The first tick runs at once, then one every 1000 ms.
     */
    public void start(){
        timer = new Timer();
        timer.schedule(this, 0, 1000);

    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With tiempo_espera 3, the ticks at 0, 1 and 2 s show 3, 2 and 1. The tick at 3 s
                // finds 0 and fires the listener.
                if (tiempo_espera > 0) {
                    reintento_lbl.setText("Reintentando en " + String.valueOf(tiempo_espera));
                    tiempo_espera -= 1;
                }
                else if (timer != null) {
                    // Cancelling and nulling the timer stops later ticks. A tick already queued on
                    // the UI thread finds the timer null and does nothing.
                    timer.cancel();
                    timer = null;
                    listener.onReintento();
                }
            }
        });
    }
}
