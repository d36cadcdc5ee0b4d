package teldenia.taxista;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;

import p1tm.ServidorP1TM;

public class ConfirmacionLlamadaActivityTest extends PruebaBase {

    @Test
    public void llamadaGanadaAbreLaConfirmacion() {
        loguear(MenuActivity.class);
        SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        solicitudes.findViewById(R.id.turno_btn).performClick();
        esperar(() -> app().getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado() == 1);

        enviarPush("4", "41", "{\"id_carrera\":1007,\"co_llamad\":77}");
        ListView lv = (ListView) solicitudes.findViewById(R.id.solicitudes_lv);
        esperar(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.aceptar_solicitud_btn).performClick();
        // The stand-in gives a call ride only through registrarTaxistaCarreraLlamada.
        esperar(() -> taxistaDe(1007) == 101);

        enviarPush("2", "42", "1007-true");
        ConfirmacionLlamadaActivity confirmacion = siguiente(ConfirmacionLlamadaActivity.class);
        assertEquals(1007, confirmacion.getIntent().getIntExtra("co_carrer", 0));
    }

    private static int taxistaDe(int co_carrer) {
        synchronized (ServidorP1TM.class) {
            for (JsonElement e : ServidorP1TM.estado().getAsJsonArray("carreras"))
                if (e.getAsJsonObject().get("co_carrer").getAsInt() == co_carrer)
                    return e.getAsJsonObject().get("co_taxist").getAsInt();
        }
        return 0;
    }
}
