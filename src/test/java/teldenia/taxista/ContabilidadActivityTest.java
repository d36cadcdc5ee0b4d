/*
 * Tests of the accounting screen. It is opened after login and awaited until the total is filled,
 * then its cash and credit counts, amounts, commissions and balance are compared with the rides
 * held by the server.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;

import p1tm.ServidorP1TM;

public class ContabilidadActivityTest extends PruebaBase {

    private ContabilidadActivity c;

    private String texto(int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    private void abrir() {
        c = Robolectric.buildActivity(ContabilidadActivity.class,
                new Intent(loguear(MenuActivity.class), ContabilidadActivity.class)).setup().get();
        // The totals arrive asynchronously, and an empty total means the load has not finished.
        esperar(() -> texto(R.id.total_tv).length() > 0);
    }

    @Test
    public void efectivoYCreditoDeLasCarrerasFinalizadas() {
        abrir();
        // efectivo 1101, 1103, 1104: 12 + 18.5 + 9, comision 1.2 + 1.85 + 0.9, la paga el taxista
        assertEquals("3", texto(R.id.cant_efectivo_tv));
        assertEquals("S/.39.50", texto(R.id.monto_carreras_efectivo_tv));
        assertEquals("S/.3.95", texto(R.id.comision_efectivo_tv));
        assertEquals("S/.-3.95", texto(R.id.subtotal_efectivo_tv));
        // credito 1102, 1105, 1106: 25 + 30 + 14, comision 2.5 + 3 + 1.4, se le paga al taxista
        assertEquals("3", texto(R.id.cant_credito_tv));
        assertEquals("S/.69.00", texto(R.id.monto_carreras_credito_tv));
        assertEquals("S/.6.90", texto(R.id.comision_credito_tv));
        assertEquals("S/.62.10", texto(R.id.subtotal_credito_tv));
        assertEquals("Tienes que cobrar: ", texto(R.id.total_mensaje_tv));
        // The balance is the credit subtotal plus the cash subtotal: 62.10 - 3.95 = 58.15, which
        // is positive, so the driver collects.
        assertEquals("S/.58.15", texto(R.id.total_tv));
    }

    @Test
    public void soloEfectivoDejaElSaldoPorPagar() {
        synchronized (ServidorP1TM.class) {
            // Sets every ride to ti_pagcar 1, the value the screen counts as cash.
            for (JsonElement e : ServidorP1TM.estado().getAsJsonArray("carreras"))
                e.getAsJsonObject().addProperty("ti_pagcar", 1);
        }
        abrir();
        assertEquals("6", texto(R.id.cant_efectivo_tv));
        assertEquals("0", texto(R.id.cant_credito_tv));
        assertEquals("Tienes que pagar: ", texto(R.id.total_mensaje_tv));
        // With all six rides as cash, 39.50 + 69.00 = 108.50, and the 10% commission gives 10.85
        // owed by the driver.
        assertEquals("S/.10.85", texto(R.id.total_tv));
    }
}
