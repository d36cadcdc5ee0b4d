package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import teldenia.taxista.adapter.MenuPrincipalAdapter;
import teldenia.taxista.interfaces.IListenerAviso;
import teldenia.taxista.util.MenuPrincipalItem;
import teldenia.taxista.ws.LoginWS;

/**
 * Menu principal: una grilla de opciones (MenuPrincipalAdapter); la de mensajes muestra el numero
 * de avisos no leidos de la sesion.
 */
public class MenuActivity extends ActionBarActivity implements IListenerAviso {
    private static final String TAG = "MenuActivity";

    /**
     * These codes become the tags of the grid images and are what seleccionarMenu switches on, so
     * they must stay distinct.
     */
    private static final int MENU_SOLICITUDES = 1;
    private static final int MENU_CARRERAS = 2;
    private static final int MENU_BUZON = 3;
    private static final int MENU_CONTABILIDAD = 4;
    private static final int MENU_CUENTAS = 5;
    private static final int MENU_ESTADISTICA = 6;
    private static final int MENU_CERRAR_SESION = 7;
    private static final int MENU_SALIR = 8;

    private GridView menu_grid;
    private ProgressDialog procesDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
        setContentView(R.layout.menu);

        // Any state except 0 may use the menu.
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() != 0) {
            menu_grid = (GridView) findViewById(R.id.menu_grid);
        } else {
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            volverAlLauncher();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
        // Repainted on every start, so the unread count is current after returning from the inbox.
        mostrarNumeroAvisos();
    }

    /**
     * Pinta la grilla con el numero de avisos actual: se pone un adapter nuevo con los items.
     */
    @Override
    public void mostrarNumeroAvisos() {
        Log.i(TAG, "mostrarNumeroAvisos: " + ((ApplicationPT) getApplicationContext()).getSesion_manager().getNumero_avisos());
        List<MenuPrincipalItem> l_items = new ArrayList<MenuPrincipalItem>();
        l_items.add(new MenuPrincipalItem(MENU_SOLICITUDES, R.drawable.menu_solicitudes, getString(R.string.menu_solicitudes), null));
        l_items.add(new MenuPrincipalItem(MENU_CARRERAS, R.drawable.menu_carreras, getString(R.string.menu_carreras), null));
        l_items.add(new MenuPrincipalItem(MENU_BUZON, R.drawable.menu_buzon, getString(R.string.menu_buzon),
                ((ApplicationPT) getApplicationContext()).getSesion_manager().getNumero_avisos()));
        l_items.add(new MenuPrincipalItem(MENU_CONTABILIDAD, R.drawable.menu_contabilidad, getString(R.string.menu_contabilidad), null));
        l_items.add(new MenuPrincipalItem(MENU_CUENTAS, R.drawable.menu_cuentas, getString(R.string.menu_cuentas), null));
        l_items.add(new MenuPrincipalItem(MENU_ESTADISTICA, R.drawable.menu_estadistica, getString(R.string.menu_estadistica), null));
        l_items.add(new MenuPrincipalItem(MENU_CERRAR_SESION, R.drawable.menu_cerrar_sesion, getString(R.string.menu_cerrar_sesion), null));
        l_items.add(new MenuPrincipalItem(MENU_SALIR, R.drawable.menu_salir, getString(R.string.menu_salir), null));
        // A new adapter is set each time instead of updating the old one.
        menu_grid.setAdapter(new MenuPrincipalAdapter(this, l_items));
    }

    /**
     * Clic en la imagen de un item (android:onClick de menu_principal_item); su tag es el codigo.
     */
    public void seleccionarMenu(View view) {
        // The tag must be an Integer; the cast unboxes it.
        int codigo = (Integer) view.getTag();
        Log.i(TAG, "seleccionarMenu: " + codigo);
        switch (codigo) {
            case MENU_SOLICITUDES:
                startActivity(new Intent(this, SolicitudesActivity.class));
                break;
            case MENU_CARRERAS:
                startActivity(new Intent(this, CarrerasActivity.class));
                break;
            case MENU_BUZON:
                startActivity(new Intent(this, BuzonEntradaActivity.class));
                break;
            case MENU_CONTABILIDAD:
                startActivity(new Intent(this, ContabilidadActivity.class));
                break;
            case MENU_CUENTAS:
                startActivity(new Intent(this, CuentasActivity.class));
                break;
            case MENU_ESTADISTICA:
                startActivity(new Intent(this, EstadisticaActivity.class));
                break;
            case MENU_CERRAR_SESION:
                cerrarSesion();
                break;
            case MENU_SALIR:
                // ExitActivity se cierra al crearse; como limpia la pila, se cierra la app
                Intent intent = new Intent(this, ExitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= 11)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // The menu also finishes, so nothing of it is left under ExitActivity.
                finish();
                break;
        }
    }

    /**
     * Cierra la sesion en el servidor y luego en el dispositivo (aunque el servidor no responda),
     * y vuelve al login.
     */
    private void cerrarSesion() {
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
        new AsyncTask<Integer, Object, Boolean>() {
            @Override
            protected void onPostExecute(Boolean res) {
                procesDialog.dismiss();
                Log.i(TAG, "Se cerro la sesion en el servidor: " + res);
                ((ApplicationPT) getApplicationContext()).getPersistence_manager().cerrarSesion(MenuActivity.this);
                ((ApplicationPT) getApplicationContext()).getSesion_manager().desloguear(MenuActivity.this);
                // Persistence is cleared first, then the session manager, and only then the app
                // returns to the launcher.
                volverAlLauncher();
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                return LoginWS.cerrarSesion(params[0]);
            }
        }.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getCo_sesion());
    }

    private void volverAlLauncher() {
        // Se vuelve al inicio y se limpia toda la pila de menus
        Intent intent = new Intent(this, LauncherActivity.class);
        // CLEAR_TOP with NEW_TASK returns to the launcher and removes the screens stacked above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK exists only from API 11. Below that, only CLEAR_TOP trims the stack.
        if (Build.VERSION.SDK_INT >= 11)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
