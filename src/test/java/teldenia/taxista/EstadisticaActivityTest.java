/*
 * Checks the statistics screen after login: it opens EstadisticaActivity with an intent built from
 * the menu's context and waits for the zones list to get its adapter. It then reads rows 1 and 2
 * straight from that adapter and compares each row's zone name, taxi count and order count, plus
 * the exact ARGB color of its status view, against the backend's data.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EstadisticaActivityTest extends PruebaBase {

    /**
     * Reads a row's label as a plain String; the cast assumes the view with that id is a TextView.
     */
    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraLasZonasConSusCuentasYColores() {
        EstadisticaActivity e = Robolectric.buildActivity(EstadisticaActivity.class,
                new Intent(loguear(MenuActivity.class), EstadisticaActivity.class)).setup().get();
        ListView lv = e.findViewById(R.id.zonas_lv);
        // The test only reads getCount once esperar has seen a non-null adapter, pumping the main
        // looper in between.
        esperar(() -> lv.getAdapter() != null);
        assertEquals(4, lv.getAdapter().getCount());
        // San Isidro: el pedido 1002 y ningun taxi; Lince: el pedido 1001 y dos taxis
        View sanIsidro = lv.getAdapter().getView(1, null, lv), lince = lv.getAdapter().getView(2, null, lv);
        assertEquals("San Isidro", texto(sanIsidro, R.id.nombre_zona_lbl));
        assertEquals("0", texto(sanIsidro, R.id.cant_taxistas_lbl));
        assertEquals("1", texto(sanIsidro, R.id.cant_pedidos_lbl));
        // The color is compared as a whole ARGB int, so the alpha byte has to match as well.
        assertEquals(0xfffcd900, ((ColorDrawable) sanIsidro.findViewById(R.id.estado_zona_view).getBackground()).getColor());
        assertEquals("Lince", texto(lince, R.id.nombre_zona_lbl));
        assertEquals("2", texto(lince, R.id.cant_taxistas_lbl));
        assertEquals("1", texto(lince, R.id.cant_pedidos_lbl));
        assertEquals(0xff249f23, ((ColorDrawable) lince.findViewById(R.id.estado_zona_view).getBackground()).getColor());
    }
}
