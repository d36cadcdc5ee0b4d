package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;

import p1tm.ServidorP1TM;
import teldenia.taxista.util.Mensaje;

public class BuzonEntradaActivityTest extends PruebaBase {

    private ListView lv;
    private MenuActivity menu;

    private BuzonEntradaActivity abrirBuzon() {
        menu = loguear(MenuActivity.class);
        BuzonEntradaActivity buzon = Robolectric.buildActivity(BuzonEntradaActivity.class,
                new Intent(menu, BuzonEntradaActivity.class)).setup().get();
        lv = buzon.findViewById(R.id.mensajes_lv);
        // The list fills after a server call, so the adapter is awaited before any row is read.
        esperar(() -> lv.getAdapter() != null);
        return buzon;
    }

    /**
     * Builds a fresh row view from the adapter, found by item id, so the row need not be laid out
     * on screen.
     */
    private View fila(int id_mensaj) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == id_mensaj) return lv.getAdapter().getView(i, null, lv);
        throw new AssertionError("falta el mensaje " + id_mensaj);
    }

    private int indicador(int id_mensaj) {
        return ((ColorDrawable) fila(id_mensaj).findViewById(R.id.indicador_vista_view).getBackground()).getColor();
    }

    /** Toca la fila del mensaje y devuelve la MensajeActivity que se abre. */
    private MensajeActivity tocar(int id_mensaj) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == id_mensaj) lv.performItemClick(fila(id_mensaj), i, id_mensaj);
        return siguiente(MensajeActivity.class);
    }

    private static int noLeidos() {
        return app().getSesion_manager().getNumero_avisos();
    }

    private static boolean leidoEnServidor(int id_mensaj) {
        // Locks on the server class, like every other read of its state, since that state is also
        // touched from other threads.
        synchronized (ServidorP1TM.class) {
            for (JsonElement e : ServidorP1TM.estado().getAsJsonArray("mensajes"))
                if (e.getAsJsonObject().get("id_mensaj").getAsInt() == id_mensaj)
                    return e.getAsJsonObject().get("il_revisa").getAsBoolean();
        }
        throw new AssertionError();
    }

    @Test
    public void tocarLosNoLeidosLosMarcaEnElServidorYBajaLaCuenta() {
        synchronized (ServidorP1TM.class) { // el 803 es de una tarde
            ServidorP1TM.estado().getAsJsonArray("mensajes").get(2).getAsJsonObject()
                    .addProperty("fe_mensaj", new GregorianCalendar(2014, Calendar.MARCH, 5, 15, 30).getTimeInMillis());
        }
        BuzonEntradaActivity buzon = abrirBuzon();
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(buzon.getResources().getColor(R.color.app_yellow), indicador(803));
        assertEquals(buzon.getResources().getColor(R.color.app_black), indicador(801));
        // Two messages are unread at the start. 801 is already read, so opening it leaves the
        // count at 2.
        assertEquals(2, noLeidos());
        tocar(801);
        assertEquals(2, noLeidos());
        tocar(802);
        // Marking as read goes through a server call, so the count is polled rather than asserted
        // at once.
        esperar(() -> noLeidos() == 1);
        // Once read, 802 takes the same indicator colour as 801.
        assertEquals(indicador(801), indicador(802));
        MensajeActivity m = tocar(803);
        assertEquals("Contabilidad", ((Mensaje) m.getIntent().getSerializableExtra(MensajeActivity.PARAM_MENSAJE)).getNo_userem());
        assertEquals("05/03 15:30", ((TextView) m.findViewById(R.id.fecha_lbl)).getText().toString());
        esperar(() -> noLeidos() == 0 && leidoEnServidor(803));
        menu.onStart(); // el menu vuelve al frente
        assertEquals(View.GONE, MenuActivityTest.item(menu, 2, R.id.nu_pendiente_txt).getVisibility());
    }

    @Test
    public void unPushDeNoLeidosRecargaElBuzonYSuAvisoAbreElBuzon() {
        abrirBuzon();
        synchronized (ServidorP1TM.class) {
            JsonObject nuevo = ServidorP1TM.estado().getAsJsonArray("mensajes").get(2).getAsJsonObject().deepCopy();
            nuevo.addProperty("id_mensaj", 805);
            ServidorP1TM.estado().getAsJsonArray("mensajes").add(nuevo);
        }
        // The count of 3 is set as soon as the push arrives. The list reloads from the server,
        // which now holds 805, so its fourth row is awaited.
        enviarPush("8", "7", "3");
        assertEquals(3, noLeidos());
        esperar(() -> lv.getAdapter().getCount() == 4);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent[] abre = shadowOf(n.contentIntent).getSavedIntents();
        // The notification may open a stack of screens, and the last intent is the one shown on
        // top.
        assertEquals(BuzonEntradaActivity.class.getName(), abre[abre.length - 1].getComponent().getClassName());
    }
}
