/*
 * Tests of the accounts screen, which is filled from the first entry of the server's cuentas
 * array. One test checks every amount and label once the screen has loaded. The other removes that
 * entry to force the error view, then restores it and uses the retry button.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import p1tm.ServidorP1TM;

public class CuentasActivityTest extends PruebaBase {

    private CuentasActivity c;

    private String texto(int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    private void abrir() {
        c = Robolectric.buildActivity(CuentasActivity.class,
                new Intent(loguear(MenuActivity.class), CuentasActivity.class)).setup().get();
    }

    @Test
    public void muestraAdelantoPrepagoEfectivoDescuentoYMensaje() {
        long fe_adelant;
        synchronized (ServidorP1TM.class) {
            // The deposit date is read from the server, so the expected dd - MM - yyyy text
            // matches whatever the server holds.
            fe_adelant = ServidorP1TM.estado().getAsJsonArray("cuentas").get(0).getAsJsonObject().get("fe_adelant").getAsLong();
        }
        abrir();
        // The screen loads asynchronously, and a non-empty footnote is taken to mean it has
        // loaded.
        esperar(() -> texto(R.id.posdata_lbl).length() > 0);
        assertEquals(View.VISIBLE, c.findViewById(R.id.ultimo_deposito_layout).getVisibility());
        assertEquals(new SimpleDateFormat("dd - MM - yyyy").format(new Date(fe_adelant)), texto(R.id.ultdep_fecha_lbl));
        assertEquals("S/. 50.00", texto(R.id.ultdep_monto_lbl));
        // 69.00 and 39.50 match the credit and cash ride totals in ContabilidadActivityTest, and
        // 10.85 is the sum of both commissions.
        assertEquals("S/. 69.00", texto(R.id.penpre_monto_lbl));
        assertEquals("S/. 39.50", texto(R.id.penefe_monto_lbl));
        assertEquals("S/. - 10.85", texto(R.id.pendes_monto_lbl));
        assertEquals("Tu liquidacion se deposita el lunes", texto(R.id.posdata_lbl));
    }

    @Test
    public void sinCuentasMuestraElErrorYReintentarLasTrae() {
        JsonArray cuentas;
        JsonElement propia;
        synchronized (ServidorP1TM.class) {
            cuentas = ServidorP1TM.estado().getAsJsonArray("cuentas");
            // The removed entry is kept so it can be put back in the same array later.
            propia = cuentas.remove(0);
        }
        abrir();
        esperar(() -> c.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(c.getString(R.string.mensaje_error_app), texto(R.id.mensaje_error_lbl));
        assertEquals(View.GONE, c.findViewById(R.id.contenedor_layout).getVisibility());

        synchronized (ServidorP1TM.class) {
            cuentas.add(propia);
        }
        // Retry issues a new load, and the restored entry fills the screen and hides the error.
        c.findViewById(R.id.reintentar_btn).performClick();
        esperar(() -> texto(R.id.posdata_lbl).length() > 0);
        assertEquals(View.GONE, c.findViewById(R.id.error_layout).getVisibility());
        assertEquals("S/. 69.00", texto(R.id.penpre_monto_lbl));
    }
}
