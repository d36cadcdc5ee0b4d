package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;

import p1tm.ServidorP1TM;

public class MenuActivityTest extends PruebaBase {

    @Test
    public void cadaItemAbreSuPantallaYElBuzonMuestraLosAvisos() {
        MenuActivity menu = loguear(MenuActivity.class);
        // The order follows the grid positions 0 to 5. Position 6 is logout and 7 is exit.
        Class<?>[] pantallas = {SolicitudesActivity.class, CarrerasActivity.class, BuzonEntradaActivity.class,
                ContabilidadActivity.class, CuentasActivity.class, EstadisticaActivity.class};
        for (int i = 0; i < pantallas.length; i++) {
            item(menu, i, R.id.item_img).performClick();
            assertEquals(pantallas[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
        // The inbox at position 2 shows 2 pending; after the push it shows the count the push
        // carries, 5.
        assertEquals("2", ((TextView) item(menu, 2, R.id.nu_pendiente_txt)).getText().toString());
        enviarPush("8", "1", "5");
        assertEquals("5", ((TextView) item(menu, 2, R.id.nu_pendiente_txt)).getText().toString());
        GridView grid = menu.findViewById(R.id.menu_grid);
        // The inbox view is recycled for position 0. getView must reset the name, hide the badge
        // and rebind the click.
        View reusada = grid.getAdapter().getView(0, grid.getChildAt(2), grid); // la vista del buzon, para Solicitudes
        assertEquals(menu.getString(R.string.menu_solicitudes), ((TextView) reusada.findViewById(R.id.nombre_txt)).getText().toString());
        assertEquals(View.GONE, reusada.findViewById(R.id.nu_pendiente_txt).getVisibility());
        reusada.findViewById(R.id.item_img).performClick();
        assertEquals(SolicitudesActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        item(menu, 7, R.id.item_img).performClick();
        Intent salir = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), salir.getComponent().getClassName());
        // Exit must clear the task and finish the menu.
        assertTrue((salir.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void cerrarSesionLimpiaLaSesionYVuelveAlLogin() {
        MenuActivity menu = loguear(MenuActivity.class);
        int co_sesion = app().getSesion_manager().getSesion().getCo_sesion();
        item(menu, 6, R.id.item_img).performClick();
        Intent login = abierta(LauncherActivity.class);
        Integer[] datos = app().getPersistence_manager().obtenerDatosSesion(app());
        // Index 1 (session) and index 2 (user) go back to 0, and the session is marked inactive on
        // the server.
        assertEquals(0, (int) datos[1]);
        assertEquals(0, (int) datos[2]);
        assertEquals(0, app().getSesion_manager().getEstado());
        synchronized (ServidorP1TM.class) {
            for (JsonElement s : ServidorP1TM.estado().getAsJsonArray("sesiones"))
                if (s.getAsJsonObject().get("co_sesion").getAsInt() == co_sesion)
                    assertFalse(s.getAsJsonObject().get("activa").getAsBoolean());
        }
        // The intent that was sent must open a launcher that shows the form.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, login).setup().get();
        esperar(() -> launcher.findViewById(R.id.username) != null);
    }

    @Test
    public void sinSesionVuelveAlLauncher() {
        // Only create runs: with no session the menu redirects and finishes in onCreate.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).create().get(); // termina en onCreate
        assertEquals(LauncherActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    /** Una vista del item en esa posicion de la grilla, ya dibujada. */
    static View item(MenuActivity menu, int posicion, int id) {
        // The grid's children exist only after layout, so the main looper must run before
        // getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridView) menu.findViewById(R.id.menu_grid)).getChildAt(posicion).findViewById(id);
    }
}
