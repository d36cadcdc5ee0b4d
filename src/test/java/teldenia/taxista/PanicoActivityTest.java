/*
 * Tests the panic ride flow. The driver goes on shift, a push names ride 901, the driver applies,
 * and a second push carrying "901-true" opens PanicoActivity. One test checks the client marker
 * and the route from the GPS fix to the client, the position upload by ServicioLocacionPanico, and
 * the call and attend buttons. That test then checks the hand-back to Solicitudes with
 * ServicioLocacion restarted. The other test opens the screen with no last known location and
 * checks that a long press on the location button makes the camera follow new fixes. Private
 * fields of the activity are read by reflection.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import p1tm.ServidorP1TM;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.servicio.ServicioLocacionPanico;

public class PanicoActivityTest extends PruebaBase {

    /**
     * FIND_VIEWS_WITH_TEXT matches labels that contain the text, ignoring case, and the first
     * match is returned; if nothing matches, get(0) throws IndexOutOfBoundsException.
     */
    static View boton(Activity a, String texto) {
        ArrayList<View> v = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(v, texto, View.FIND_VIEWS_WITH_TEXT);
        return v.get(0);
    }

    /**
     * Takes the first panic record, ride 901, as a deep copy so assertions read a snapshot outside
     * the lock.
     */
    private static JsonObject panico901() {
        synchronized (ServidorP1TM.class) {
            return ServidorP1TM.estado().getAsJsonArray("panicos").get(0).getAsJsonObject().deepCopy();
        }
    }

    /** En turno, el push del panico 901, la postulacion y el push que la gana. */
    private static void ganarPanico901() {
        SolicitudesActivity solicitudes = SolicitudesActivityTest.enTurno();
        enviarPush("1", "1", "{\"id_carrera\":901,\"tipo_solicitud\":3}");
        SolicitudesActivityTest.postular(solicitudes); // se postula como panico: solo asi la central dice que si
        enviarPush("2", "2", "901-true");
    }

    @Test
    public void ganarPanicoAbrePanicoQueGuiaAlClienteYAtenderloTermina() {
        ganarPanico901();

        PanicoActivity panico = siguiente(PanicoActivity.class);
        // The route polyline is set some time after the screen opens, so the test waits for it
        // before reading the marker and the points.
        esperar(() -> ReflectionHelpers.getField(panico, "polyline_cliente") != null);
        assertEquals("Luis Torres Vega", ((TextView) panico.findViewById(R.id.nombre_cliente_lbl)).getText().toString());
        LatLng cliente = ((Marker) ReflectionHelpers.getField(panico, "marker_cliente")).getPosition();
        List<LatLng> ruta = ((Polyline) ReflectionHelpers.getField(panico, "polyline_cliente")).getPoints();
        // The route starts at the GPS fix from PruebaBase (-12.0464) and ends at the client
        // marker.
        assertEquals(-12.0464, ruta.get(0).latitude, 1e-5);
        assertEquals(cliente.latitude, ruta.get(ruta.size() - 1).latitude, 1e-5);
        assertEquals(-77.03, cliente.longitude, 1e-9);

        // Robolectric only records the service start, so the test builds and starts
        // ServicioLocacionPanico itself and idles the looper before simulating a fix.
        Intent servicio = siguienteServicio(ServicioLocacionPanico.class);
        Robolectric.buildService(ServicioLocacionPanico.class, servicio).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        nuevaPosicion(-12.08, -77.035);
        // The fix at -12.08 must reach the backend as pos_taxista on panic 901.
        esperar(() -> panico901().has("pos_taxista"));
        assertEquals(-12.08, panico901().getAsJsonObject("pos_taxista").get("latitud").getAsDouble(), 1e-9);

        boton(panico, "Llamar").performClick();
        // Llamar must start an intent whose data is the client's phone number as a tel: URI.
        assertEquals("tel:912345678", shadowOf(app()).getNextStartedActivity().getDataString());
        boton(panico, "Atender").performClick();
        siguiente(SolicitudesActivity.class);
        // Atender must mark the panic both finished and attended on the backend and restart
        // ServicioLocacion for person 101.
        assertTrue(panico901().get("il_finali").getAsBoolean() && panico901().get("il_atenci").getAsBoolean());
        assertEquals(101, siguienteServicio(ServicioLocacion.class).getIntExtra("co_person", 0));
    }

    /** El GPS aun sin posicion: la pantalla abre, el boton de ubicacion se pulsa, y tras el toque largo el mapa sigue al taxi. */
    @Test
    public void panicoSinPosicionAbreYElToqueLargoSigueAlTaxi() {
        ganarPanico901();
        // Clears the last known GPS location so the screen opens with no position.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        PanicoActivity panico = siguiente(PanicoActivity.class);
        esperarTareas();
        View boton = panico.findViewById(R.id.location_btn);
        boton.performClick();
        // A manual DOWN, a wait of the long-press timeout plus 100 ms, then an UP make a long
        // press; performClick alone would only fire the short click.
        long t = SystemClock.uptimeMillis();
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        boton.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        nuevaPosicion(-12.08, -77.035);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ReflectionHelpers.getField(panico, "map");
        // After the long press, the next fix must move the camera target to that fix's latitude.
        assertEquals(-12.08, map.getCameraPosition().target.latitude, 1e-9);
    }
}
