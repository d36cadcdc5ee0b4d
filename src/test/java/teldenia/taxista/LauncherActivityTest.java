/*
 * Exercises the launcher against the in-process test backend: the first start, correct, wrong and
 * empty logins, and a login with an active ride. It also covers rotating mid-login, a saved
 * session that skips the form, moving codes out of SQLite, and a backend outage with retry. Each
 * test starts the launcher through Robolectric and drives it by filling fields and clicking. It
 * then checks the next started activity, a toast, the stored codes or the backend's JSON. That
 * JSON is read or changed inside synchronized(ServidorP1TM.class).
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import p1tm.ServidorP1TM;
import teldenia.taxista.db.DispositivoOpenHelper;
import teldenia.taxista.manager.PersistenceManager;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.Crypto;
import teldenia.taxista.util.Md5;

public class LauncherActivityTest extends PruebaBase {

    @Test
    public void primerInicioMuestraElLogin() {
        LauncherActivity launcher = iniciarLauncher();
        // The Application that Robolectric built must be the same object the app exposes
        // statically.
        assertTrue(app() == ApplicationPT.getContext());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_layout).getVisibility());
        // Slot 0 of the stored session data is the device code; the loops below find the backend
        // records for that device and for the current session.
        int co_dispos = app().getPersistence_manager().obtenerDatosSesion(app())[0];
        // Holding the backend's class lock keeps its JSON arrays from changing while they are
        // iterated.
        synchronized (ServidorP1TM.class) {
            for (JsonElement d : ServidorP1TM.estado().getAsJsonArray("dispositivos"))
                if (d.getAsJsonObject().get("co_dispos").getAsInt() == co_dispos)
                    assertEquals(app().getGcm_manager().getRegid(), d.getAsJsonObject().get("gcmid").getAsString());
            for (JsonElement ses : ServidorP1TM.estado().getAsJsonArray("sesiones"))
                if (ses.getAsJsonObject().get("co_sesion").getAsInt() == app().getSesion_manager().getSesion().getCo_sesion()) {
                    assertEquals(co_dispos, ses.getAsJsonObject().get("co_dispos").getAsInt());
                    // The session's latitude must equal the GPS fix that PruebaBase simulates
                    // before each test, -12.0464.
                    assertEquals(-12.0464, ses.getAsJsonObject().get("latitud").getAsDouble(), 1e-9);
                    // Returning on the first matching session is the only way to pass; falling out
                    // of both loops reaches the AssertionError below.
                    return;
                }
        }
        throw new AssertionError("la sesion anonima no esta en el servidor");
    }

    @Test
    public void loginCorrectoGuardaLosCodigosYAbreElMenu() {
        loguear(MenuActivity.class);
        Integer[] datos = app().getPersistence_manager().obtenerDatosSesion(app());
        // Slots 2 and 3 hold the user code 11 and person code 101 that the login stored for
        // taxista1.
        assertEquals(11, (int) datos[2]);
        assertEquals(101, (int) datos[3]);
        assertNotNull(SesionManager.obtenerCrd(app()));
        // getLatestDialog assumes a dialog was shown during login; it must be dismissed once the
        // menu opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginConCarreraActivaAbreLaCarrera() {
        // taxista2 has an active ride, so the next started activity must be CarreraActivity rather
        // than the menu.
        ingresar(iniciarLauncher(), "taxista2", "clave456");
        abierta(CarreraActivity.class);
    }

    @Test
    public void loginErradoOVacioAvisaYSeQuedaEnElFormulario() {
        LauncherActivity launcher = iniciarLauncher();
        ingresar(launcher, USUARIO, "otra");
        // The wrong-password reply comes back after a network call, so the toast is awaited; the
        // empty-field toast is asserted right after the click with no wait.
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("usuario/password"));
        ingresar(launcher, USUARIO, "");
        assertEquals("Necesitas rellenar los campos", ShadowToast.getTextOfLatestToast());
        // No activity queued and the launcher not finishing mean both failed attempts leave the
        // user on the form.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void girarMientrasIngresaVuelveAlFormularioSinCaerse() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        esperar(() -> c.get().findViewById(R.id.username) != null);
        // el backend no responde hasta que el launcher se haya recreado
        synchronized (ServidorP1TM.class) {
            ingresar(c.get(), USUARIO, PASSWORD);
            c.recreate();
        }
        // esperarTareas lets the pending login task finish and run its onPostExecute after the
        // recreate; the recreated launcher must then show its form, with nothing started.
        esperarTareas();
        esperar(() -> c.get().findViewById(R.id.username) != null);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void sesionGuardadaSeSaltaElLoginYAbreElMenuUnaVez() throws Exception {
        // la sesion 1 del backend (dispositivo 1, cuyo GCMID difiere del nuevo: se actualiza)
        PersistenceManager pm = app().getPersistence_manager();
        // Fills the same four slots that obtenerDatosSesion returns (device 1, session 1, user 11,
        // person 101) and stores the encrypted "user-md5(password)" credential, giving the
        // launcher a complete saved session.
        pm.registrarCodigoDispositivo(app(), 1);
        pm.registrarCodigoSesion(app(), 1);
        pm.registrarCodigoUsuario(app(), 11);
        pm.registrarCodigoPersona(app(), 101);
        SesionManager.guardarCrd(app(), new Crypto(app()).encrypt(USUARIO + "-" + Md5.toMd5(PASSWORD)));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        siguiente(MenuActivity.class);
        // The menu opened without the form ever being inflated, so the username view does not
        // exist.
        assertNull(launcher.findViewById(R.id.username));
        assertEquals(11, (int) app().getSesion_manager().getSesion().getUsuario().getCo_usuari());
        // About half a second of wall time passes while the looper is pumped; a second
        // MenuActivity start in that window would fail the final assertion.
        long fin = System.currentTimeMillis() + 500;
        esperar(() -> System.currentTimeMillis() > fin);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void migraLosCodigosDeSqliteYVaciaLaTabla() {
        // Codes written into the SQLite table must be copied into the persistence manager on
        // launch, and the table must then be empty.
        DispositivoOpenHelper dao = new DispositivoOpenHelper(app());
        dao.registrarCodigoDispositivo(1);
        dao.registrarCodigoSesion(1);
        iniciarLauncher();
        Integer[] datos = app().getPersistence_manager().obtenerDatosSesion(app());
        assertEquals(1, (int) datos[0]);
        assertEquals(1, (int) datos[1]);
        assertNull(dao.obtenerDatos());
    }

    @Test
    public void servidorCaidoMuestraElErrorYReintentarVuelveAEmpezar() {
        // With the backend down the connection attempt fails; each wait step advances the looper
        // 100 ms so delayed callbacks run until the error layout shows.
        ServidorP1TM.setCaido(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View error = launcher.findViewById(R.id.error_layout);
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return error.getVisibility() == View.VISIBLE;
        });
        assertEquals(app().getString(R.string.mensaje_error_conexion),
                ((TextView) launcher.findViewById(R.id.launcher_message)).getText().toString());
        ServidorP1TM.setCaido(false);
        ((ViewGroup) error).getChildAt(0).performClick();
        LauncherActivity otro = siguiente(LauncherActivity.class);
        esperar(() -> otro.findViewById(R.id.username) != null);
    }

    /**
     * Fills both fields and clicks login; the caller waits for whatever the click triggers.
     */
    private static void ingresar(LauncherActivity launcher, String usuario, String password) {
        ((EditText) launcher.findViewById(R.id.username)).setText(usuario);
        ((EditText) launcher.findViewById(R.id.password)).setText(password);
        launcher.findViewById(R.id.login_btn).performClick();
    }
}
