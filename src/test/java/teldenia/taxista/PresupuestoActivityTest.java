/*
 * Checks the fare screen. After login, ride 1007 is set on the backend as taken by person 101 in
 * state 3, a destination is typed, and the shown price must be 17.90. Pressing Comenzar carrera
 * must then open CarreraActivity for ride 1007, with the active ride in state 5, the in-progress
 * buttons visible and the phone panel gone.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import p1tm.ServidorP1TM;

public class PresupuestoActivityTest extends PruebaBase {

    @Test
    public void precioPorDistanciaYComenzarLlevaALaCarreraAbordada() {
        loguear(MenuActivity.class);
        synchronized (ServidorP1TM.class) {
            SolicitudesActivityTest.carrera(1007).addProperty("co_taxist", 101); // la llamada ganada
            SolicitudesActivityTest.carrera(1007).addProperty("co_estcar", 3);
        }
        DireccionDestinoActivityTest.escribirDestino("Av. Larco 345");
        PresupuestoActivity presupuesto = siguiente(PresupuestoActivity.class);
        TextView precio = (TextView) presupuesto.findViewById(R.id.precio_lbl);
        // The price appears after an asynchronous step; by the formula below, 17.90 minus 4.50
        // leaves 13.40, which over 1.60 per km is 8.375 km.
        esperar(() -> precio.getText().length() > 0);
        // 4.50 + 1.60 per km over the straight line from the GPS fix to Av. Larco.
        assertEquals("17.90", precio.getText().toString());

        PanicoActivityTest.boton(presupuesto, "Comenzar carrera").performClick();
        CarreraActivity carrera = siguiente(CarreraActivity.class);
        assertEquals(1007, carrera.getIntent().getIntExtra("co_carrer", 0));
        // Starting the ride moves the app's active ride from state 3, as set on the backend, to
        // state 5.
        assertEquals(5, app().getCarrera_manager().obtenerCarreraActiva().getEstado_carrera());
        esperar(() -> carrera.findViewById(R.id.botones_encurso_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, carrera.findViewById(R.id.telefono_layout).getVisibility());
    }
}
