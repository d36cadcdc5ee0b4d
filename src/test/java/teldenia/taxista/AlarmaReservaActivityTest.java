package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import p1tm.ServidorP1TM;
import teldenia.taxista.alarm.AlarmReservaReciver;
import teldenia.taxista.util.Solicitud;

public class AlarmaReservaActivityTest extends PruebaBase {

    private final ShadowAlarmManager alarmas = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    /** Gana la reserva 1004 (en 3 h) en SolicitudesActivity: postula y llega el push de elegido. */
    private long ganarReserva() {
        MenuActivity menu = loguear(MenuActivity.class);
        SolicitudesActivity s = Robolectric.buildActivity(SolicitudesActivity.class,
                new Intent(menu, SolicitudesActivity.class)).setup().get();
        long fe_reserv = 0;
        synchronized (ServidorP1TM.class) {
            for (JsonElement c : ServidorP1TM.estado().getAsJsonArray("carreras"))
                if (c.getAsJsonObject().get("co_carrer").getAsInt() == 1004)
                    fe_reserv = c.getAsJsonObject().get("fe_reserv").getAsLong();
        }
        Solicitud sol = new Solicitud();
        sol.setId_carrera(1004);
        sol.setFe_reserv(fe_reserv);
        s.postularCarrera(sol);
        esperar(() -> shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Esperando"));
        enviarPush("2", "5", "1004-true");
        assertEquals(CarrerasActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        return fe_reserv;
    }

    private ScheduledAlarm alarmaReserva() {
        for (ScheduledAlarm a : alarmas.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReservaReciver.class.getName()))
                return a;
        return null;
    }

    private void sonar(ScheduledAlarm a) {
        alarmas.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void elRecordatorioMuestraCuantoFaltaYAbreLaCarrera() {
        long fe_reserv = ganarReserva();
        sonar(alarmaReserva());
        AlarmaReservaActivity r = siguiente(AlarmaReservaActivity.class);
        String falta = ((TextView) r.findViewById(R.id.falta_lbl)).getText().toString();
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
            assertEquals(fe_reserv - antes * 60000, a.triggerAtTime);
            sonar(a);
        }
        assertNull(alarmaReserva());
    }
}
