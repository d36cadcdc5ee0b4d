package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import teldenia.taxista.adapter.MensajesArrayAdapter;
import teldenia.taxista.interfaces.IListenerAviso;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.Mensaje;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.ws.AvisoWS;

/**
 * Bandeja de entrada del taxista: sus mensajes, leidos y no leidos; al tocar uno se marca como
 * leido y se abre. Un push de mensajes no leidos (tipo 8) la vuelve a cargar.
 */
public class BuzonEntradaActivity extends ActionBarActivity implements IListenerAviso {
    private static final String TAG = "BuzonEntradaActivity";

    private ListView mensajes_lv;
    private TextView mensaje_lbl;
    private MensajesArrayAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
        setContentView(R.layout.buzon_entrada);

        // Estado 2: sesion autenticada
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == 2) {
            mensajes_lv = (ListView) findViewById(R.id.mensajes_lv);
            mensaje_lbl = (TextView) findViewById(R.id.mensaje_lbl);
            // The listener reads adapter at click time. Reloads replace it, so a click always uses
            // the list currently shown.
            mensajes_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    abrirMensaje(adapter.getItem(position));
                }
            });

            obtenerMensajes();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 11)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void obtenerMensajes() {
        // Un push puede recargar mientras otra carga sigue: cada carga cierra su propio dialogo.
        final ProgressDialog procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
        new AsyncTask<Integer, Object, ResponseWS>() {
            @Override
            protected ResponseWS doInBackground(Integer... params) {
                return AvisoWS.obtenerMensajesTaxista(params[0]);
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(ResponseWS result) {
                // Dismissed before the result is checked, so the error branch also closes it.
                procesDialog.dismiss();
                Log.i(TAG, "retorno: " + result.getResponse_code());
                if (result.getResponse_code() == 200 && result.getResponse() != null) {
                    // On a 200 response, AvisoWS.obtenerMensajesTaxista puts a List<Mensaje> here.
                    List<Mensaje> l_mensajes = (List<Mensaje>) result.getResponse();
                    // Hidden even for an empty list, so an empty inbox shows an empty list, not
                    // the error text.
                    mensaje_lbl.setVisibility(View.GONE);
                    // A reload replaces the whole adapter. Mensaje objects from the earlier load
                    // are no longer the ones shown.
                    adapter = new MensajesArrayAdapter(BuzonEntradaActivity.this, R.layout.mensaje_item,
                            l_mensajes.toArray(new Mensaje[l_mensajes.size()]));
                    mensajes_lv.setAdapter(adapter);
                } else {
                    mensaje_lbl.setVisibility(View.VISIBLE);
                    mensaje_lbl.setText(getResources().getString(R.string.mensaje_error_conexion));
                }
            }
        }.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari());
    }

    /**
     * Un mensaje no leido se marca como leido en el servidor y baja la cuenta de no leidos; el
     * mensaje se abre en todo caso.
     */
    private void abrirMensaje(final Mensaje mensaje) {
        // Only unread messages go to the server; read ones just open.
        if (!mensaje.isIl_revisa()) {
            new AsyncTask<Integer, Object, ResponseWS>() {
                @Override
                protected ResponseWS doInBackground(Integer... params) {
                    return AvisoWS.actualizarLeidaTaxista(params[0]);
                }

                @Override
                protected void onPostExecute(ResponseWS result) {
                    Log.i(TAG, "actualizarLeidaTaxista: " + result.getResponse_code());
                    if (result.getResponse_code() == 200) {
                        // Marked locally only after a 200. A failed call leaves the message
                        // unread, and a later tap tries again.
                        mensaje.setIl_revisa(true);
                        SesionManager sesion_manager = ((ApplicationPT) getApplicationContext()).getSesion_manager();
                        // The unread count drops by one for each message the server confirms.
                        sesion_manager.setNumero_avisos(sesion_manager.getNumero_avisos() - 1);
                        adapter.notifyDataSetChanged();
                    }
                }
            }.execute(mensaje.getId_mensaj());
        }
        // Opens right away, without waiting for the marking. The Mensaje travels as an extra, so
        // it must be Serializable or Parcelable.
        startActivity(new Intent(this, MensajeActivity.class).putExtra(MensajeActivity.PARAM_MENSAJE, mensaje));
    }

    /** Llega un push con el numero de mensajes no leidos: se vuelve a cargar la bandeja. */
    @Override
    public void mostrarNumeroAvisos() {
        // The whole inbox is fetched again, not just the count.
        obtenerMensajes();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
        Log.i(TAG, "OnStar()");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the animation applies to the closing transition.
        overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i(TAG, "onOptionsItemSelected - home");
                // The Up button behaves like Back, with the same animation.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
