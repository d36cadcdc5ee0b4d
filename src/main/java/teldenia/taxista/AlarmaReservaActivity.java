/*
 * Shows a reminder for a reserved ride. When the session state is 2 it reads the ride id and the
 * reservation time from the intent extras. It then fills the label with the start time and the
 * minutes left. In any other state it restarts the app at LauncherActivity and closes. verCarrera
 * opens that ride in CarreraActivity and closes the reminder.
 */
package teldenia.taxista;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.taxista.alarm.AlarmReservaReciver;

/**
 * Recordatorio de una reserva, abierto por AlarmReservaReciver: cuanto falta para la reserva y
 * el boton para abrir la carrera.
 */
public class AlarmaReservaActivity extends ActionBarActivity {
    private static final String TAG = "AlarmaReservaActivity";

    private int co_carrer;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
        setContentView(R.layout.alarma_reserva);

        // Estado 2: sesion autenticada
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == 2) {
            Bundle extras = getIntent().getExtras();
            co_carrer = extras.getInt("co_carrer");
            long fe_reserv = extras.getLong(AlarmReservaReciver.PARAM_FE_RESERV);
            Log.i(TAG, "Carrera: " + co_carrer + " - intento: " + extras.getInt(AlarmReservaReciver.PARAM_CO_INTENT));

            // Milliseconds until the reservation, rounded to whole minutes: 90 000 ms ahead is
            // 1.5, which rounds to 2. A reservation time already past gives a negative count.
            long minutos = Math.round((fe_reserv - new Date().getTime()) / 60000.0);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            ((TextView) findViewById(R.id.falta_lbl)).setText(getString(R.string.mensaje_alarma_reserva,
                    sdf.format(new Date(fe_reserv)), minutos));
        } else {
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            // CLEAR_TOP and NEW_TASK, plus CLEAR_TASK from API 11 where that flag exists, leave
            // the launcher alone in a fresh task. finish() then removes this screen as well.
            Intent intent = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 11) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
        Log.i(TAG, "OnStar()");
    }

    /**
     * Uses the co_carrer read in onCreate. Finishing here keeps Back from returning to the
     * reminder.
     */
    public void verCarrera(View view) {
        Intent intent = new Intent(this, CarreraActivity.class);
        intent.putExtra("co_carrer", co_carrer);
        startActivity(intent);
        finish();
    }
}
