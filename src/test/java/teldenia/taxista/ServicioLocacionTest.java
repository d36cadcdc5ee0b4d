/*
 * Tests the location services against the backend. On shift, ServicioLocacion asks for GPS every
 * 10 s and each fix replaces the driver's stored position. After switching to not available, an
 * alarm about 15 minutes out starts ServicioLocacionNoDisponible, which sends one position and
 * stops itself. Two more tests change ride records on the backend before a fix. In the first, the
 * reply assigns ride 1001 and brings a notification and CarreraActivity. In the second, ride 1003
 * moves to state 4, and after being given to person 101 the app drops it and reopens Solicitudes
 * with a message.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import p1tm.ServidorP1TM;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.servicio.ServicioLocacionNoDisponible;
import teldenia.taxista.util.NotificationFactory;

public class ServicioLocacionTest extends PruebaBase {

    /**
     * Returns the first object in the list whose key equals the value, looking inside a nested
     * persona object when there is one, or null when none match; every caller holds the backend
     * lock.
     */
    private static JsonObject buscar(String lista, String clave, int valor) {
        for (JsonElement e : ServidorP1TM.estado().getAsJsonArray(lista)) {
            JsonObject o = e.getAsJsonObject();
            JsonObject p = o.has("persona") ? o.getAsJsonObject("persona") : o;
            if (p.has(clave) && p.get(clave).getAsInt() == valor) return p;
        }
        return null;
    }

    /** La latitud que el backend guardo del taxista (0 si ninguna). */
    private static double latitud(int co_person) {
        synchronized (ServidorP1TM.class) {
            JsonObject p = buscar("taxistas", "co_person", co_person);
            // Yields 0 until the backend has stored a posicion, so waits for a given latitude stay
            // false until the first upload arrives.
            return p.has("posicion") ? p.getAsJsonObject("posicion").get("latitud").getAsDouble() : 0;
        }
    }

    /** Corre el servicio que la app arranco, como lo haria el sistema. */
    private static <T extends android.app.Service> ServiceController<T> correr(Class<T> clase) {
        // startCommand(0, 1) passes no flags and start id 1; idling afterwards lets the service's
        // main-thread setup run before the test simulates any fix.
        ServiceController<T> c = Robolectric.buildService(clase, siguienteServicio(clase)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** taxista1 entra en turno desde Solicitudes: queda disponible con ServicioLocacion. */
    private static SolicitudesActivity enTurno() {
        loguear(MenuActivity.class);
        SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        solicitudes.findViewById(R.id.turno_btn).performClick();
        // The shift button changes the person's state; the wait requires state 1 before any
        // service is run.
        esperar(() -> app().getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado() == 1);
        return solicitudes;
    }

    @Test
    public void disponibleEnviaCada10sYNoDisponibleUnaPosicionCada15Min() {
        SolicitudesActivity solicitudes = enTurno();
        ServiceController<ServicioLocacion> servicio = correr(ServicioLocacion.class);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The first legacy GPS request must ask for a 10000 ms interval.
        assertEquals(10000, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        nuevaPosicion(-12.05, -77.04);
        // Each of two fixes must replace the stored latitude, showing the service keeps sending
        // while the driver is available.
        esperar(() -> latitud(101) == -12.05);
        nuevaPosicion(-12.06, -77.04);
        esperar(() -> latitud(101) == -12.06);

        // Switching to state 2 and destroying ServicioLocacion leaves only the alarm path, which
        // must upload the fix at -12.07.
        solicitudes.findViewById(R.id.disponible_btn).performClick();
        esperar(() -> app().getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado() == 2);
        servicio.destroy();
        nuevaPosicion(-12.07, -77.04);
        // Robolectric no dispara solo las alarmas RTC: se dispara la que la app dejo para dentro de 15 min.
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(am).peekNextScheduledAlarm();
        // The trigger must fall at now plus 900000 ms, i.e. 15 minutes, within 30 s of slack.
        assertEquals(System.currentTimeMillis() + 900000, alarma.getTriggerAtMs(), 30000);
        shadowOf(am).fireAlarm(alarma);
        shadowOf(Looper.getMainLooper()).idle();
        ServicioLocacionNoDisponible una = correr(ServicioLocacionNoDisponible.class).get();
        // The one-shot service stops itself after sending, so the stored latitude is checked only
        // after that.
        esperar(() -> shadowOf(una).isStoppedBySelf());
        assertEquals(-12.07, latitud(101), 1e-9);
    }

    @Test
    public void respuestaCaAbreLaCarreraAsignada() {
        enTurno();
        correr(ServicioLocacion.class);
        synchronized (ServidorP1TM.class) {
            // Setting ride 1001 to person 101 in state 3 makes the reply to the next fix carry the
            // assignment.
            buscar("carreras", "co_carrer", 1001).addProperty("co_taxist", 101);
            buscar("carreras", "co_carrer", 1001).addProperty("co_estcar", 3);
        }
        nuevaPosicion(-12.05, -77.04);
        esperar(() -> app().getCarrera_manager().obtenerCodigoCarreraActiva() != null);
        assertEquals(1001, (int) app().getCarrera_manager().obtenerCodigoCarreraActiva());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationFactory.NOTIFICATION_ID_ELEGIDO));
        abierta(CarreraActivity.class);
    }

    @Test
    public void respuestasCeYCtCambianElEstadoDeLaCarrera() {
        LauncherActivity launcher = iniciarLauncher();
        ((EditText) launcher.findViewById(R.id.username)).setText("taxista2");
        ((EditText) launcher.findViewById(R.id.password)).setText("clave456");
        launcher.findViewById(R.id.login_btn).performClick();
        CarreraActivity carrera = siguiente(CarreraActivity.class);
        esperarTareas(); // la carrera se carga dos veces (hilo de inicio y onConnected)
        correr(ServicioLocacion.class);
        synchronized (ServidorP1TM.class) {
            // State 4 on the backend must reach the app through the reply to the next fix and make
            // the ride screen show botones_espcli_layout.
            buscar("carreras", "co_carrer", 1003).addProperty("co_estcar", 4);
        }
        nuevaPosicion(-12.05, -77.04);
        esperar(() -> app().getCarrera_manager().obtenerCarreraActiva().getEstado_carrera() == 4);
        esperar(() -> carrera.findViewById(R.id.botones_espcli_layout).getVisibility() == View.VISIBLE);

        synchronized (ServidorP1TM.class) {
            // co_taxist 101 is the person code taxista1 has in the other tests, not the logged-in
            // taxista2; the app must then drop its active ride and reopen Solicitudes with a
            // message.
            buscar("carreras", "co_carrer", 1003).addProperty("co_taxist", 101);
        }
        nuevaPosicion(-12.06, -77.04);
        assertTrue(abierta(SolicitudesActivity.class).hasExtra(SolicitudesActivity.PARAM_MENSAJE));
        assertTrue(app().getCarrera_manager().obtenerCarreraActiva() == null);
    }
}
