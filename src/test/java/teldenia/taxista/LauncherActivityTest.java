package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LauncherActivityTest extends PruebaBase {

    @Test
    public void primerInicioMuestraElLogin() {
        LauncherActivity launcher = iniciarLauncher();
        assertTrue(app() == ApplicationPT.getContext());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_layout).getVisibility());
        assertTrue(app().getSesion_manager().getSesion().getCo_sesion() > 0);
    }
}
