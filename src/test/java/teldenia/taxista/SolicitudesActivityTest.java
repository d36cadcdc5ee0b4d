/*
 * Robolectric tests of SolicitudesActivity: helpers log in and open the screen, put the driver on
 * shift, send push messages carrying ride requests, and read rows from the list's adapter. Each
 * test then presses buttons and checks the services started or stopped, the scheduled alarms, the
 * row count, the timer labels and the result messages, partly against ServidorP1TM's shared JSON
 * state. Tests read or change that state inside synchronized (ServidorP1TM.class). The static
 * pantalla keeps the controller of the last screen abrir() opened, so a test can stop and restart
 * it. Requests are pushed only after enTurno() has returned.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import p1tm.ServidorP1TM;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.util.Solicitud;

public class SolicitudesActivityTest extends PruebaBase {

    /** La ultima pantalla que abrio abrir(), para detenerla y volver a ella. */
    static ActivityController<SolicitudesActivity> pantalla;

    /** Logueado, abierta con el intent del menu. */
    static SolicitudesActivity abrir() {
        loguear(MenuActivity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when get() returns.
        pantalla = Robolectric.buildActivity(SolicitudesActivity.class, new Intent(app(), SolicitudesActivity.class)).setup();
        return pantalla.get();
    }

    static SolicitudesActivity enTurno() {
        SolicitudesActivity act = abrir();
        act.findViewById(R.id.turno_btn).performClick();
        // Returns only once the shift button reads "En turno", so pushes sent afterwards reach a
        // driver already on shift.
        esperar(() -> texto(act, R.id.turno_btn).equals("En turno"));
        return act;
    }

    /** Push tipo 1 de una carrera de la semilla; reserva_min null si es inmediata. */
    static void pushSolicitud(int co, String id, Integer reserva_min) {
        // With reserva_min 180, fe_reserv is now + 180 * 60000 = now + 10,800,000 ms; the 60000L
        // literal makes the product a long. A null reserva_min leaves fe_reserv out of the JSON.
        enviarPush("1", id, "{\"id_carrera\":" + co + ",\"distrito_hasta\":\"Lima\",\"pos_cliente\":{\"latitud\":-12.08,\"longitud\":-77.03}"
                + (reserva_min == null ? "" : ",\"fe_reserv\":" + (System.currentTimeMillis() + reserva_min * 60000L)) + "}");
    }

    static View fila(SolicitudesActivity act, int i) {
        ListView lv = act.findViewById(R.id.solicitudes_lv);
        // A null convertView makes the adapter build a new row for position i; the tests keep such
        // rows and check that they still update.
        return lv.getAdapter().getView(i, null, lv);
    }

    static int filas(SolicitudesActivity act) {
        ListView lv = act.findViewById(R.id.solicitudes_lv);
        // Before the first request the list has no adapter, and that counts as 0 rows.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** Pulsa Aceptar y espera el dialogo "Esperando confirmacion" (registrarTaxistaCarrera dio true). */
    static void postular(SolicitudesActivity act) {
        fila(act, 0).findViewById(R.id.aceptar_solicitud_btn).performClick();
        esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a ProgressDialog that is showing and whose message starts with "Esperando" ends
            // the wait; any other latest dialog keeps it polling.
            return d instanceof ProgressDialog && d.isShowing()
                    && shadowOf((ProgressDialog) d).getMessage().toString().startsWith("Esperando");
        });
    }

    static String texto(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static JsonObject carrera(int co) {
        // Linear scan of the server's "carreras" array by co_carrer; gives null when no ride has
        // that number.
        for (JsonElement e : ServidorP1TM.estado().getAsJsonArray("carreras"))
            if (e.getAsJsonObject().get("co_carrer").getAsInt() == co) return e.getAsJsonObject();
        return null;
    }

    private static ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void turnoYDisponibilidadMandanServicioYAlarma() {
        SolicitudesActivity act = abrir();
        assertEquals(View.GONE, act.findViewById(R.id.estado_layout).getVisibility());
        act.findViewById(R.id.turno_btn).performClick();
        esperar(() -> texto(act, R.id.turno_btn).equals("En turno"));
        assertEquals(act.getString(R.string.mensaje_solicitudes_disponible), texto(act, R.id.mensaje_estado));
        // The first service started once on shift must carry PARAM_CO_PERSON 101; the default of 0
        // would mean the extra is missing.
        assertEquals(101, shadowOf(app()).getNextStartedService().getIntExtra(ServicioLocacion.PARAM_CO_PERSON, 0));

        // Drains the queue of stopped services, so the next getNextStoppedService call sees only
        // the stop caused by the availability button.
        while (shadowOf(app()).getNextStoppedService() != null) {
            // el del launcher, fuera de turno
        }
        act.findViewById(R.id.disponible_btn).performClick();
        esperar(() -> texto(act, R.id.disponible_btn).equals("Ocupado"));
        assertTrue(shadowOf(app()).getNextStoppedService().getComponent().getClassName().endsWith("ServicioLocacion"));
        // 900000 ms is a 15-minute repeating interval, scheduled once the driver turns busy.
        assertEquals(900000L, alarmas().peekNextScheduledAlarm().interval);

        act.findViewById(R.id.disponible_btn).performClick();
        esperar(() -> texto(act, R.id.disponible_btn).equals("Desocupado"));
        // Turning free again cancels every alarm and starts the location service once more.
        assertTrue(alarmas().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(app()).getNextStartedService().getComponent().getClassName().endsWith("ServicioLocacion"));

        act.findViewById(R.id.turno_btn).performClick();
        esperar(() -> texto(act, R.id.turno_btn).equals("Fuera de turno"));
        assertEquals(act.getString(R.string.mensaje_solicitudes_fuera_turno), texto(act, R.id.mensaje_estado));
        assertTrue(shadowOf(app()).getNextStoppedService().getComponent().getClassName().endsWith("ServicioLocacion"));
    }

    @Test
    public void solicitudPorPushSeListaConAcuseYSeIgnora() {
        SolicitudesActivity act = enTurno();
        pushSolicitud(1001, "55", null);
        View fila = fila(act, 0);
        assertEquals("Lima", ((TextView) fila.findViewById(R.id.hasta_lbl)).getText().toString());
        // The acknowledgment is recorded under the push id "55" in the server's "recepciones"
        // object.
        esperar(() -> {
            synchronized (ServidorP1TM.class) {
                return ServidorP1TM.estado().getAsJsonObject("recepciones").has("55");
            }
        });
        fila.findViewById(R.id.ignorar_solicitud_btn).performClick();
        // Ignoring removes the only request, so the list is left with no rows.
        assertEquals(0, filas(act));
    }

    /** La cuenta regresiva es el TimerTask de la Solicitud: se corren sus pasos en vez de esperar 30 s. */
    @Test
    public void cuentaDe30y45SegundosYAlCeroSale() {
        SolicitudesActivity act = enTurno();
        pushSolicitud(1001, "56", null);
        pushSolicitud(1004, "57", 180);
        // Requests are listed in push order: ride 1001 at index 0, reservation 1004 at index 1.
        Solicitud normal = app().getCarrera_manager().getL_solicitudes().get(0);
        Solicitud reserva = app().getCarrera_manager().getL_solicitudes().get(1);
        normal.cerrar();
        reserva.cerrar();
        int t = normal.getTime_left();
        // The ranges allow for seconds lost between push and check: the plain request counts down
        // from 30, the reservation from 45.
        assertTrue(t > 25 && t <= 30 && reserva.getTime_left() > 40 && reserva.getTime_left() <= 45);
        // Row 1 is the reservation; once the plain request leaves, the label kept here must still
        // show the reservation's time.
        TextView etiqueta = fila(act, 1).findViewById(R.id.timer_solicitud_lbl);
        // Runs t - 1 ticks. With t = 30, 29 ticks leave the plain request at 1 and both rows
        // listed; the next tick brings it to 0 and its row leaves, while the reservation, above 40
        // at the start, still has more than 10 seconds left.
        for (int i = 1; i < t; i++) {
            normal.run();
            reserva.run();
        }
        assertEquals(2, filas(act));
        normal.run();
        reserva.run();
        assertEquals(1, filas(act));
        assertEquals("" + reserva.getTime_left(), etiqueta.getText().toString());
    }

    /** La lista reusa la fila de una solicitud para otra: la reserva y luego una llamada (push tipo 4). */
    @Test
    public void filaReusadaMuestraSoloSuSolicitud() {
        SolicitudesActivity act = enTurno();
        pushSolicitud(1001, "58", null);
        pushSolicitud(1004, "59", 180);
        // Push type 4, with co_llamad, adds a call as the third entry of the list.
        enviarPush("4", "64", "{\"id_carrera\":1003,\"co_llamad\":9}");
        for (Solicitud s : app().getCarrera_manager().getL_solicitudes()) {
            s.cerrar();
        }
        Solicitud normal = app().getCarrera_manager().getL_solicitudes().get(0);
        Solicitud reserva = app().getCarrera_manager().getL_solicitudes().get(1);
        ListView lv = act.findViewById(R.id.solicitudes_lv);
        // Passing row 0 as convertView makes the adapter reuse the plain request's row for the
        // reservation. After normal.run(), that row must show the reservation's time, not the
        // plain request's.
        View fila = lv.getAdapter().getView(1, fila(act, 0), lv);
        normal.run();
        assertEquals("" + reserva.getTime_left(), ((TextView) fila.findViewById(R.id.timer_solicitud_lbl)).getText().toString());

        // Reusing the same row for the call at position 2 must blank its title and destination
        // rather than keep the reservation's text.
        View llamada = lv.getAdapter().getView(2, fila, lv);
        assertEquals("", ((TextView) llamada.findViewById(R.id.titulo_lbl)).getText().toString());
        assertEquals("", ((TextView) llamada.findViewById(R.id.hasta_lbl)).getText().toString());
    }

    /** Sin push en 30 s se consulta obtenerDataTaxista: se corre aqui la tarea de esa espera. */
    @Test
    public void noElegidoSinPushOPorPushYTomada() {
        SolicitudesActivity act = enTurno();
        pushSolicitud(1001, "60", null);
        postular(act);
        synchronized (ServidorP1TM.class) {
            carrera(1001).addProperty("co_taxist", 102); // la central se la dio a otro
        }
        // Runs the failed-request task on its own thread in place of the 30-second wait. With the
        // ride now held by taxi driver 102, the screen must show mensaje_no_elegido and drop the
        // row.
        new Thread(act.new TimerTaskSOlicitudFallida(act, 1001)).start();
        esperar(() -> texto(act, R.id.mensaje_resultado_txt).equals(act.getString(R.string.mensaje_no_elegido)));
        assertEquals(0, filas(act));

        pushSolicitud(1002, "61", null);
        // A new request clears the previous result message.
        assertEquals("", texto(act, R.id.mensaje_resultado_txt));
        postular(act);
        // A type 2 push with "1002-false" turns down ride 1002. The test checks at once, with no
        // esperar, so it expects the push to be handled before enviarPush returns.
        enviarPush("2", "62", "1002-false");
        assertEquals(act.getString(R.string.mensaje_no_elegido), texto(act, R.id.mensaje_resultado_txt));
        assertEquals(0, filas(act));

        pushSolicitud(1003, "63", null);
        fila(act, 0).findViewById(R.id.aceptar_solicitud_btn).performClick();
        // Ride 1003 is expected to come back as already taken. The screen shows
        // mensaje_carrera_tomada, and no activity is started.
        esperar(() -> texto(act, R.id.mensaje_resultado_txt).equals(act.getString(R.string.mensaje_carrera_tomada)));
        assertEquals(0, filas(act));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Tomada o sin respuesta del servidor: al detenerse y volver, la pantalla no queda esperando confirmacion. */
    @Test
    public void tomadaOSinConexionNoQuedaEsperandoAlVolver() {
        SolicitudesActivity act = enTurno();
        pushSolicitud(1003, "64", null);
        fila(act, 0).findViewById(R.id.aceptar_solicitud_btn).performClick();
        esperar(() -> texto(act, R.id.mensaje_resultado_txt).equals(act.getString(R.string.mensaje_carrera_tomada)));
        // stop().restart() stands for leaving the screen and coming back; the latest dialog must
        // not be showing afterwards.
        pantalla.stop().restart();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pushSolicitud(1001, "65", null);
        // The server is set down only for the accept and its background tasks. It is brought back
        // up before the assertions, so a failing check cannot leave it down.
        ServidorP1TM.setCaido(true);
        fila(act, 0).findViewById(R.id.aceptar_solicitud_btn).performClick();
        esperarTareas();
        ServidorP1TM.setCaido(false);
        assertEquals(act.getString(R.string.mensaje_error_conexion), ShadowToast.getTextOfLatestToast());
        pantalla.stop().restart();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
