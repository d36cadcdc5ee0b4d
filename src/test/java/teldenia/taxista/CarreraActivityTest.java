/*
 * Robolectric tests of the ride screen CarreraActivity, run end to end against the server state
 * held by ServidorP1TM. A ride is reached either by winning it through pushes (elegida) or by
 * opening it directly after login (abrir). The tests press each stage's button bar, confirm the
 * dialog, and check the visible bar, the stop pages and the ride state stored on the server. Every
 * read and write of that shared state is wrapped in synchronized on ServidorP1TM.class, because
 * the screen's requests run on other threads while the test waits on them.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldenia.taxista.SolicitudesActivityTest.carrera;
import static teldenia.taxista.SolicitudesActivityTest.texto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import p1tm.ServidorP1TM;

public class CarreraActivityTest extends PruebaBase {

    /** En turno, la solicitud por push, postulada y elegida por push: la pantalla que abre la app. */
    static CarreraActivity elegida(int co) {
        SolicitudesActivity sol = SolicitudesActivityTest.enTurno();
        SolicitudesActivityTest.pushSolicitud(co, "70", null);
        SolicitudesActivityTest.postular(sol);
        // The push payload is the ride code followed by true, the form that marks this driver as
        // chosen.
        enviarPush("2", "71", co + "-true");
        CarreraActivity c = siguiente(CarreraActivity.class);
        // Once chosen, the ride leaves the pending request list.
        assertTrue(app().getCarrera_manager().getL_solicitudes().isEmpty());
        // La pantalla carga la carrera dos veces al empezar (su hilo y onConnected): ambas respondidas.
        esperar(() -> texto(c, R.id.titulo_lbl).equals("RECOGE A TU CLIENTE"));
        // Drains the second load so that no request is still in flight when the test starts
        // acting.
        esperarTareas();
        return c;
    }

    static CarreraActivity abrir(int co) {
        loguear(MenuActivity.class);
        // Opens the ride straight from its code, without the push flow; setup() takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(CarreraActivity.class, new Intent(app(), CarreraActivity.class).putExtra("co_carrer", co))
                .setup().get();
    }

    /** Pulsa el boton de la barra y responde "Si". */
    private static void pulsar(CarreraActivity c, int barra) {
        ((ViewGroup) c.findViewById(barra)).getChildAt(0).performClick();
        si();
    }

    private static void si() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the positive button runs before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera que se vea esa barra de botones, y solo esa. */
    private static void barra(CarreraActivity c, int barra) {
        esperar(() -> c.findViewById(barra).getVisibility() == View.VISIBLE);
        // The three stage bars exclude each other: the awaited bar must be VISIBLE and the other
        // two GONE.
        for (int id : new int[] {R.id.botones_esptax_layout, R.id.botones_espcli_layout, R.id.botones_encurso_layout})
            assertEquals(id == barra ? View.VISIBLE : View.GONE, c.findViewById(id).getVisibility());
    }

    /** Los titulos de las paginas de paradas que tiene el pager. */
    private static String paradas(CarreraActivity c) {
        ViewPager p = c.findViewById(R.id.paradas_pager);
        // The pager is measured at a fixed 480 by 100 px so that it lays out its page children
        // before they are read.
        p.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        String s = "";
        for (int i = 0; i < p.getChildCount(); i++)
            s += ((TextView) p.getChildAt(i).findViewById(R.id.titulo_parada_lbl)).getText() + "|";
        // A "|" follows each title, so a single pickup page reads Recógelo\nen|.
        return s;
    }

    private static int estado(int co) {
        // Reads co_estcar from the shared server state under the same lock the tests use for their
        // writes.
        synchronized (ServidorP1TM.class) {
            return carrera(co).get("co_estcar").getAsInt();
        }
    }

    @Test
    public void deRecojoAlResumenYVuelveASolicitudes() {
        CarreraActivity c = elegida(1001);
        assertEquals("Ana Flores Diaz", texto(c, R.id.nombre_cliente_lbl));
        assertEquals("S/.15.50", texto(c, R.id.precio_lbl));
        barra(c, R.id.botones_esptax_layout);
        // Before pickup, only the pickup page is shown.
        assertEquals("Recógelo\nen|", paradas(c));

        pulsar(c, R.id.botones_esptax_layout);
        barra(c, R.id.botones_espcli_layout);
        String paginas = paradas(c);
        // After the first press the pickup page is replaced by the numbered stops and a final
        // stop.
        assertTrue(paginas, paginas.contains("Parada 1|") && paginas.contains("Parada\nfinal|") && !paginas.contains("Recógelo"));

        pulsar(c, R.id.botones_espcli_layout);
        barra(c, R.id.botones_encurso_layout);
        pulsar(c, R.id.botones_encurso_layout);
        CarreraFinalizadaActivity fin = siguiente(CarreraFinalizadaActivity.class);
        esperar(() -> texto(fin, R.id.cocar_lbl).equals("1001"));
        assertEquals("S/.15.50", texto(fin, R.id.precio_lbl));
        assertEquals("1 min.", texto(fin, R.id.tiempo_lbl));
        ViewGroup botones = (ViewGroup) fin.findViewById(R.id.edit_vale).getParent();
        botones.getChildAt(botones.indexOfChild(fin.findViewById(R.id.edit_vale)) + 1).performClick(); // Hecho
        assertEquals(SolicitudesActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sin posicion del GPS: el mapa navega al recojo desde donde este el equipo, y finalizar pide reintentar. */
    @Test
    public void sinPosicionNavegaAlRecojoYNoFinaliza() {
        CarreraActivity c = elegida(1001);
        // A null last-known GPS location leaves the screen with no position of its own.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        c.findViewById(R.id.mapa_layout).performClick();
        // With no position, the navigation link carries only the pickup point as the destination
        // (daddr) and no start address.
        assertEquals("http://maps.google.com/maps?daddr=-12.084,-77.034", shadowOf(app()).getNextStartedActivity().getDataString());

        pulsar(c, R.id.botones_esptax_layout);
        barra(c, R.id.botones_espcli_layout);
        pulsar(c, R.id.botones_espcli_layout);
        barra(c, R.id.botones_encurso_layout);
        pulsar(c, R.id.botones_encurso_layout);
        // Finishing without a position fails with the connection toast; the test polls for it
        // because the request is asynchronous.
        esperar(() -> "Al parecer hay un problema de conexion. Intentelo nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        // The stored state stays at 5, which the push test calls client aboard, and the
        // in-progress bar stays visible.
        assertEquals(5, estado(1001));
        barra(c, R.id.botones_encurso_layout);
    }

    @Test
    public void reservaLejanaNoEmpiezaYPanicoArrancaLaAlerta() {
        CarreraActivity c = abrir(1005);
        barra(c, R.id.botones_esptax_layout);
        pulsar(c, R.id.botones_esptax_layout);
        // Ride 1005 is a reservation far enough ahead that starting it is refused, with a toast
        // giving the minutes left.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Puedes comenzar la carrera dentro de 7"));
        barra(c, R.id.botones_esptax_layout);
        assertEquals(8, estado(1005));

        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera is registered so that the panic menu item finds one and shows the camera
        // preview.
        ShadowCamera.addCameraInfo(0, trasera);
        shadowOf(c).clickMenuItem(R.id.action_panico);
        assertEquals(View.VISIBLE, c.findViewById(R.id.camera_preview).getVisibility());
    }

    /** Carrera corporativa 1002 esperando al cliente, pedido el abordo: el popup. */
    private static AlertDialog popup(CarreraActivity c) {
        pulsar(c, R.id.botones_esptax_layout);
        barra(c, R.id.botones_espcli_layout);
        pulsar(c, R.id.botones_espcli_layout);
        // The corporate popup appears after an asynchronous request; its item_container shows that
        // it is on screen.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.item_container) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void popupCorporativoMandaLoEscritoAntesDelAbordo() {
        CarreraActivity c = elegida(1002);
        AlertDialog popup = popup(c);
        LinearLayout items = popup.findViewById(R.id.item_container);
        ((EditText) items.getChildAt(0).findViewById(R.id.value_txt)).setText("Recursos Humanos");
        ((EditText) items.getChildAt(1).findViewById(R.id.value_txt)).setText("OC/2291");
        // Each row's value_txt is sent as va_corite together with its item code and name, and the
        // done button moves the ride on.
        popup.findViewById(R.id.listo_btn).performClick();
        barra(c, R.id.botones_encurso_layout);
        assertEquals(5, estado(1002));
        synchronized (ServidorP1TM.class) {
            // The server keeps the items in popup order, with the typed text stored as va_corite.
            assertEquals("[{\"co_corite\":1,\"no_corite\":\"Centro de costo\",\"va_corite\":\"Recursos Humanos\"},"
                    + "{\"co_corite\":2,\"no_corite\":\"Orden de servicio\",\"va_corite\":\"OC/2291\"}]", carrera(1002).get("corite").toString());
        }
    }

    @Test
    public void cancelarDesdeElPopupVuelveASolicitudes() {
        CarreraActivity c = elegida(1002);
        popup(c).findViewById(R.id.cancelar_btn).performClick();
        // Cancelling asks for confirmation, and si() presses Yes.
        si();
        SolicitudesActivity sol = siguiente(SolicitudesActivity.class);
        // 7 is the cancelled state, the same value pushed in
        // canceladaPorLaCentralQuedaEnSolicitudes.
        assertEquals(7, estado(1002));
        assertEquals(sol.getString(R.string.mensaje_carrera_cancelada), texto(sol, R.id.mensaje_resultado_txt));
    }

    @Test
    public void estadoDelServidorPorPush() {
        CarreraActivity c = elegida(1001);
        // A state push carries the ride code and the new state; one meant for another ride must
        // leave the active ride alone.
        int estado = app().getCarrera_manager().obtenerCarreraActiva().getEstado_carrera();
        enviarPush("3", "72", "1002-7"); // cancelada otra carrera: ni la activa ni la pantalla cambian
        assertEquals(estado, app().getCarrera_manager().obtenerCarreraActiva().getEstado_carrera());
        assertFalse(c.isFinishing());
        synchronized (ServidorP1TM.class) {
            // The server is updated before the push, so what the app loads matches the pushed
            // state.
            carrera(1001).addProperty("co_estcar", 5); // el cliente abordo, segun la central
        }
        enviarPush("3", "73", "1001-5");
        barra(c, R.id.botones_encurso_layout);
    }

    @Test
    public void canceladaPorLaCentralQuedaEnSolicitudes() {
        elegida(1001);
        synchronized (ServidorP1TM.class) {
            carrera(1001).addProperty("co_estcar", 7);
        }
        enviarPush("3", "73", "1001-7");
        SolicitudesActivity sol = siguiente(SolicitudesActivity.class);
        assertFalse(sol.isFinishing());
        // Cancellation by the central clears the active ride code and opens the request list with
        // the cancelled message.
        assertNull(app().getCarrera_manager().obtenerCodigoCarreraActiva());
        assertEquals(sol.getString(R.string.mensaje_carrera_cancelada), texto(sol, R.id.mensaje_resultado_txt));
    }

    /**
     * La pantalla pide la carrera dos veces al abrir: el primer fallo cuenta 5 s y reintenta solo, el segundo da el
     * boton. Al final de la cuenta el hilo principal se ocupa 3 s: dos pasos en cola, un solo reintento.
     */
    @Test
    public void carreraQueNoCargaMuestraErrorYReintenta() throws InterruptedException {
        JsonObject guardada;
        synchronized (ServidorP1TM.class) {
            // Removing ride 1005 from the server makes every load of it fail until it is added
            // back.
            guardada = carrera(1005);
            ServidorP1TM.estado().getAsJsonArray("carreras").remove(guardada);
        }
        CarreraActivity c = abrir(1005);
        esperar(() -> c.findViewById(R.id.reintento_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.findViewById(R.id.principal_layout).getVisibility());
        assertEquals(c.getString(R.string.mensaje_error_app), texto(c, R.id.mensaje_error_lbl));
        c.onBackPressed(); // sin carrera cargada, atras no hace nada
        assertFalse(c.isFinishing());

        synchronized (ServidorP1TM.class) {
            // Restoring the ride lets the countdown's automatic retry succeed.
            ServidorP1TM.estado().getAsJsonArray("carreras").add(guardada);
        }
        esperar(() -> texto(c, R.id.reintento_lbl).equals("Reintentando en 1"));
        // Sleeps past the rest of the countdown so the automatic retry runs; that single retry
        // must load the ride.
        Thread.sleep(2800);
        esperar(() -> c.findViewById(R.id.principal_layout).getVisibility() == View.VISIBLE);
        assertEquals("RECOGE A TU CLIENTE", texto(c, R.id.titulo_lbl));
    }
}
