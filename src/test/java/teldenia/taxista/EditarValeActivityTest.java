/*
 * Tests editing the voucher of credit ride 1102. From the ride's summary the edit button opens
 * EditarValeActivity, which shows the stored amounts with two decimals. A blank field blocks
 * saving with a toast, and a filled form is saved to the server and closes the screen.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import p1tm.ServidorP1TM;

public class EditarValeActivityTest extends PruebaBase {

    @Test
    public void elValeDelResumenSeCargaYSeGuarda() {
        MenuActivity menu = loguear(MenuActivity.class);
        CarreraFinalizadaActivity resumen = Robolectric.buildActivity(CarreraFinalizadaActivity.class,
                new Intent(menu, CarreraFinalizadaActivity.class).putExtra("co_carrer", 1102).putExtra("tipo", 2)).setup().get();
        // The summary loads asynchronously, so the test waits for the edit button to appear.
        esperar(() -> resumen.findViewById(R.id.edit_vale).getVisibility() == View.VISIBLE);
        resumen.findViewById(R.id.edit_vale).performClick();
        EditarValeActivity v = siguiente(EditarValeActivity.class);
        int[] ids = { R.id.tarifa_txt, R.id.parque_txt, R.id.espera_txt, R.id.peajes_txt, R.id.despla_txt };
        // Waits until the load fills the despla field before reading all five fields.
        esperar(() -> ((EditText) v.findViewById(R.id.despla_txt)).length() > 0);
        String montos = "";
        for (int id : ids) montos += ((EditText) v.findViewById(id)).getText() + " ";
        assertEquals("25.00 3.00 2.00 5.50 0.00 ", montos);

        ((EditText) v.findViewById(R.id.peajes_txt)).setText("");
        ViewGroup raiz = (ViewGroup) v.findViewById(R.id.despla_txt).getParent();
        // The save button is the last child of the fields' parent.
        raiz.getChildAt(raiz.getChildCount() - 1).performClick();
        assertEquals("Necesitas rellenar los campos", ShadowToast.getTextOfLatestToast());
        // A blank field keeps the screen open.
        assertFalse(v.isFinishing());
        ((EditText) v.findViewById(R.id.peajes_txt)).setText("7.5");
        raiz.getChildAt(raiz.getChildCount() - 1).performClick();
        // Saving is asynchronous, and the screen finishing marks it as done.
        esperar(v::isFinishing);
        synchronized (ServidorP1TM.class) {
            for (JsonElement c : ServidorP1TM.estado().getAsJsonArray("carreras"))
                if (c.getAsJsonObject().get("co_carrer").getAsInt() == 1102) {
                    JsonObject vale = c.getAsJsonObject().getAsJsonObject("vale");
                    assertEquals(7.5, vale.get("im_peajes").getAsDouble(), 0);
                    // The stored voucher holds the new toll amount and keeps its own code, 701.
                    assertEquals(701, vale.get("co_taxval").getAsInt());
                }
        }
    }
}
