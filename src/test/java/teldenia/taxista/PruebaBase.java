package teldenia.taxista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p1tm.ServidorP1TM;
import teldenia.taxista.gcm.GcmIntentService;
import teldenia.taxista.util.Solicitud;

/**
 * Base de las pruebas: el backend de prueba (stubs/p1tm) en 127.0.0.1, red y GPS del dispositivo
 * encendidos con una posicion, y la espera de las AsyncTask de la app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /**
     * The account seeded in the test backend.
     */
    protected static final String USUARIO = "taxista1";
    protected static final String PASSWORD = "clave123";

    @BeforeClass
    public static void iniciarServidor() {
        // Started once per class. Per-test state is reset by reiniciar before every test.
        ServidorP1TM.iniciar();
    }

    @Before
    public void prepararDispositivo() {
        // Reset before each test so trips, panics and receipts changed by one test never reach the
        // next.
        ServidorP1TM.reiniciar();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(-12.0464);
        loc.setLongitude(-77.0428);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
    }

    /** Las cuentas regresivas de las solicitudes que quedan corren en hilos Timer que sobreviven a la prueba. */
    @After
    public void cerrarSolicitudes() {
        for (Solicitud s : app().getCarrera_manager().getL_solicitudes()) {
            s.cerrar();
        }
    }

    protected static ApplicationPT app() {
        return (ApplicationPT) RuntimeEnvironment.getApplication();
    }

    /** Corre el hilo principal hasta que se cumpla la condicion (las AsyncTask van en hilos reales). */
    protected static void esperar(BooleanSupplier condicion) {
        // Hard limit of 20 s. The main looper is idled before each check so onPostExecute
        // callbacks posted by real threads run.
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            // Reached only while the condition is false, so a condition that comes true exactly at
            // the deadline still passes.
            assertTrue("la condicion no se cumplio a tiempo", System.currentTimeMillis() < limite);
            try {
                // Gives the real AsyncTask threads 20 ms to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Espera a que terminen las AsyncTask en curso, con sus onPostExecute. */
    protected static void esperarTareas() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done only when no task is running and none is queued. The final idle runs the
        // onPostExecute posted by the last task.
        esperar(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera a que la app arranque esa actividad y devuelve su intent. */
    protected static Intent abierta(Class<? extends Activity> clase) {
        // One-element array because the lambda can only assign through an effectively final
        // reference.
        Intent[] intent = new Intent[1];
        // Consumes the next started activity. If a different activity was started first, the
        // assertion fails instead of skipping it.
        esperar(() -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertTrue("se esperaba " + clase.getSimpleName() + " y se abrio " + intent[0].getComponent(),
                intent[0].getComponent().getClassName().equals(clase.getName()));
        return intent[0];
    }

    /** La siguiente actividad que la app arranca, creada con su intent. */
    protected static <T extends Activity> T siguiente(Class<T> clase) {
        return Robolectric.buildActivity(clase, abierta(clase)).setup().get();
    }

    /** Arranca el launcher hasta que muestra el formulario de login. */
    protected static LauncherActivity iniciarLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        esperar(() -> launcher.findViewById(R.id.username) != null);
        return launcher;
    }

    /** Ingresa con la cuenta del backend de prueba y devuelve la pantalla que se abre. */
    protected static <T extends Activity> T loguear(Class<T> clase) {
        LauncherActivity launcher = iniciarLauncher();
        ((EditText) launcher.findViewById(R.id.username)).setText(USUARIO);
        ((EditText) launcher.findViewById(R.id.password)).setText(PASSWORD);
        launcher.findViewById(R.id.login_btn).performClick();
        return siguiente(clase);
    }

    /**
     * Entrega un push como lo hace GCM: el broadcast c2dm a GcmBroadcastReceiver, que arranca
     * GcmIntentService; Robolectric no corre solo los servicios arrancados, asi que se atiende aqui.
     */
    protected static void enviarPush(String tipo, String id, String mensaje) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("tipo", tipo).putExtra("id", id).putExtra("mensaje", mensaje);
        // Sent ordered and with the C2D_MESSAGE permission, which is what the GCM receiver
        // expects.
        app().sendOrderedBroadcast(push, app().getPackageName() + ".permission.C2D_MESSAGE");
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only queues GcmIntentService, so the intent is taken and handled here, then
        // the looper is idled for the UI updates it posts.
        Robolectric.buildIntentService(GcmIntentService.class, siguienteServicio(GcmIntentService.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** El siguiente servicio de esa clase que la app arranco (Robolectric no corre solo los servicios). */
    protected static Intent siguienteServicio(Class<?> clase) {
        Intent servicio;
        do {
            // Started services of other classes are discarded along the way and cannot be fetched
            // later.
            servicio = shadowOf(app()).getNextStartedService();
        } while (servicio != null && !servicio.getComponent().getClassName().equals(clase.getName()));
        assertTrue("no se arranco " + clase.getSimpleName(), servicio != null);
        return servicio;
    }

    /** Pasan 10 s (el intervalo que piden los servicios de locacion) y el GPS da esta posicion. */
    protected static void nuevaPosicion(double latitud, double longitud) {
        // The clock moves first, so the fix is stamped after the 10 s wait through
        // elapsedRealtimeNanos.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitud);
        loc.setLongitude(longitud);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }
}
