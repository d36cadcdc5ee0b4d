/*
 * Robolectric tests of the driver's ride list screen. After login it is opened with an intent from
 * the menu. Its lists are awaited until the adapter's first item id and its count of child rows
 * settle, and each row click is checked through the intent it starts. The tests cover the
 * reservations and history tabs, recreation of the activity, and the month chosen in the date
 * picker.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import teldenia.taxista.util.CarreraResumen;

public class CarrerasActivityTest extends PruebaBase {

    /** Mis carreras con el intent del menu. */
    private ActivityController<CarrerasActivity> abrir() {
        MenuActivity menu = loguear(MenuActivity.class);
        return Robolectric.buildActivity(CarrerasActivity.class, new Intent(menu, CarrerasActivity.class)).setup();
    }

    private static ListView lista(CarrerasActivity a, int id, long primera) {
        ListView lv = (ListView) a.findViewById(id);
        // Waits until the adapter is set, its first row has the expected ride code as item id, and
        // every item has a row view, so that later getChildAt calls find their rows.
        esperar(() -> lv.getAdapter() != null && lv.getAdapter().getItemId(0) == primera
                && lv.getChildCount() == lv.getAdapter().getCount());
        return lv;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void unaReservaAbreSuCarrera() {
        CarrerasActivity a = abrir().get();
        ListView lv = lista(a, R.id.reservas_lv, 1005);
        assertEquals(2, lv.getCount());
        View fila = lv.getChildAt(0);
        assertTrue(texto(fila, R.id.falta_lbl).endsWith(" minutos."));
        assertEquals("Av. San Luis 2100 > Av. Larco 345", texto(fila, R.id.desde_lbl) + " > " + texto(fila, R.id.hasta_lbl));
        // Clicking a reservation opens CarreraActivity with the ride code in co_carrer.
        lv.performItemClick(fila, 0, lv.getItemIdAtPosition(0));
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(CarreraActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1005, i.getIntExtra("co_carrer", 0));
    }

    /** Recreada (p. ej. al girar), la pestana muestra el fragmento que el pager restauro. */
    @Test
    public void elHistorialAbreElResumenAunTrasRecrear() {
        CarrerasActivity a = abrir().recreate().get();
        // Tab 1 is the history, whose first row is ride 1103.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        ListView lv = lista(a, R.id.carreras_lv, 1103);
        assertEquals(3, lv.getCount());
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(CarreraFinalizadaActivity.class.getName(), i.getComponent().getClassName());
        // A history row opens the summary with tipo 2 and the ride as a serialized CarreraResumen;
        // row 1 is ride 1102.
        assertEquals(2, i.getIntExtra("tipo", 0));
        assertEquals(1102, ((CarreraResumen) i.getSerializableExtra("carrera_resumen")).getCo_carrer().intValue());
    }

    private static DatePickerDialog selector(CarrerasActivity a) {
        a.findViewById(R.id.fecha_layout).performClick();
        // The date picker dialog is shown through the main looper, so the looper is idled before
        // the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void elMesElegidoEnElSelectorCargaEseMes() {
        CarrerasActivity a = abrir().get();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        lista(a, R.id.carreras_lv, 1103);
        Calendar mes = Calendar.getInstance();
        // Goes one month back from today, and the picker is then set to the first day of that
        // month.
        mes.add(Calendar.MONTH, -1);
        DatePickerDialog d = selector(a);
        d.updateDate(mes.get(Calendar.YEAR), mes.get(Calendar.MONTH), 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The previous month's history starts at ride 1106 and holds three rides.
        assertEquals(3, lista(a, R.id.carreras_lv, 1106).getCount());
        // Vuelve a abrirse en el mes mostrado
        d = selector(a);
        assertEquals(mes.get(Calendar.MONTH), d.getDatePicker().getMonth());
        assertEquals(mes.get(Calendar.YEAR), d.getDatePicker().getYear());
    }
}
