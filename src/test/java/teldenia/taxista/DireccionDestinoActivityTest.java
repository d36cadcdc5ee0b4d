/*
 * Tests entering the destination of call ride 1007. The confirmation screen's button opens
 * DireccionDestinoActivity, and its Geocoder is given a fixed address. Accepting then either
 * registers the destination and opens the budget or, for blank text, shows an error toast.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import teldenia.taxista.util.Carrera;

public class DireccionDestinoActivityTest extends PruebaBase {

    @Test
    public void destinoRegistradoEsLaCarreraActivaYAbreElPresupuesto() {
        loguear(MenuActivity.class);
        DireccionDestinoActivity destino = escribirDestino("Av. Larco 345");
        siguiente(PresupuestoActivity.class);
        Carrera carrera = app().getCarrera_manager().obtenerCarreraActiva();
        // The registered ride becomes the active one, with the geocoded point as the destination
        // of its first leg and the typed text as its avenue.
        assertEquals(1007, (int) carrera.getCo_carrer());
        assertEquals(-12.121, carrera.getSubCarrera(1).getLatlng_des().getLatitud(), 1e-6);
        assertEquals(-12.0464, carrera.getSubCarrera(1).getLatlng_ini().getLatitud(), 1e-6);
        assertEquals("Av. Larco 345", carrera.getSubCarrera(1).getDir_des().getAvenida());
        // Accepting does not finish the destination screen.
        assertFalse(destino.isFinishing());
    }

    @Test
    public void direccionVaciaSeRechaza() {
        loguear(MenuActivity.class);
        escribirDestino("  ");
        assertEquals(app().getString(R.string.mensaje_direccion_vacia), ShadowToast.getTextOfLatestToast());
        // Blank text, even text made only of spaces, is refused before any screen is started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Opens the destination of call ride 1007 from ConfirmacionLlamadaActivity, types the address
     * (which the Geocoder places at Av. Larco) and accepts it.
     */
    static DireccionDestinoActivity escribirDestino(String direccion) {
        // Buttons are found by their label through PanicoActivityTest.boton.
        PanicoActivityTest.boton(Robolectric.buildActivity(ConfirmacionLlamadaActivity.class,
                new Intent(app(), ConfirmacionLlamadaActivity.class).putExtra("co_carrer", 1007)).setup().get(), "Registrar destino")
                .performClick();
        DireccionDestinoActivity destino = siguiente(DireccionDestinoActivity.class);
        Address larco = new Address(Locale.getDefault());
        larco.setLatitude(-12.121);
        larco.setLongitude(-77.03);
        // The activity's private geocoder field is reached by reflection and told to return only
        // this address, so any typed text resolves to it.
        shadowOf((Geocoder) ReflectionHelpers.getField(destino, "geocoder")).setFromLocation(Arrays.asList(larco));
        ((EditText) destino.findViewById(R.id.direccion_txt)).setText(direccion);
        PanicoActivityTest.boton(destino, "Aceptar").performClick();
        return destino;
    }
}
