/*
 * Robolectric tests of the ride reminder. A reservation is won through pushes, then the alarms
 * scheduled for AlarmReservaReciver are found in the shadow AlarmManager and fired by hand. Each
 * firing idles the main looper, so the reminder screen opens and the next reminder is scheduled
 * before the assertions run.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import teldenia.taxista.alarm.AlarmReservaReciver;

public class AlarmaReservaActivityTest extends PruebaBase {

    private final ShadowAlarmManager alarmas = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    /** Gana la reserva 1004 (en 3 h) por push en SolicitudesActivity: postula y llega el push de elegido. */
    private long ganarReserva() {
        SolicitudesActivity s = SolicitudesActivityTest.enTurno();
        SolicitudesActivityTest.pushSolicitud(1004, "64", 180);
        // The reservation time is read before postulating, since winning the ride empties the
        // request list.
        long fe_reserv = app().getCarrera_manager().getL_solicitudes().get(0).getFe_reserv();
        SolicitudesActivityTest.postular(s);
        enviarPush("2", "65", "1004-true");
        assertEquals(s.getString(R.string.mensaje_carrera_elegido), ShadowToast.getTextOfLatestToast());
        abierta(CarrerasActivity.class);
        return fe_reserv;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets AlarmReservaReciver, or null
     * when none is left; other alarms are ignored.
     */
    private ScheduledAlarm alarmaReserva() {
        for (ScheduledAlarm a : alarmas.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReservaReciver.class.getName()))
                return a;
        return null;
    }

    private void sonar(ScheduledAlarm a) {
        alarmas.fireAlarm(a);
        // Runs the work the receiver posted to the main thread, such as starting the reminder
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void elRecordatorioMuestraCuantoFaltaYAbreLaCarrera() {
        long fe_reserv = ganarReserva();
        sonar(alarmaReserva());
        AlarmaReservaActivity r = siguiente(AlarmaReservaActivity.class);
        String falta = ((TextView) r.findViewById(R.id.falta_lbl)).getText().toString();
        // 180 is the lead in minutes given to pushSolicitud, and the text must also carry the
        // reservation hour as HH:mm.
        assertTrue(falta, falta.contains(new SimpleDateFormat("HH:mm").format(new Date(fe_reserv))) && falta.contains(" 180 "));
        ((ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(CarreraActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1004, i.getIntExtra("co_carrer", 0));
    }

    @Test
    public void losRecordatoriosVanDeUnaHoraAMediaHoraYUnCuarto() {
        long fe_reserv = ganarReserva();
        for (long antes : new long[] { 60, 30, 15 }) {
            ScheduledAlarm a = alarmaReserva();
            // Each reminder is due antes minutes before the reservation: 60 gives fe_reserv minus
            // 3,600,000 ms, 30 gives minus 1,800,000 and 15 gives minus 900,000; firing one leaves
            // the next one scheduled.
            assertEquals(fe_reserv - antes * 60000, a.triggerAtTime);
            sonar(a);
        }
        // Once the 15-minute reminder has fired, no reminder alarm remains.
        assertNull(alarmaReserva());
    }
}
