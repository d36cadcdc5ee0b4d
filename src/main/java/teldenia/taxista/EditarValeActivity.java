/*
 * Loads the voucher of one ride and lets the driver correct its five amounts. obtenerVale fetches
 * it when the screen opens and fills the fields with two decimals. A failed load closes the
 * screen. guardarVale checks that every field has text, sends the amounts with the voucher id and
 * the session user's person id, and closes on success. Up and Back both leave through
 * onBackPressed with a slide animation.
 */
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
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.ValeCarrera;
import teldenia.taxista.ws.TaxistaWS;

/**
 * Vale de una carrera (desde el resumen): tarifa, estacionamiento, espera, peajes y desplazamiento,
 * que el taxista corrige y guarda.
 */
public class EditarValeActivity extends ActionBarActivity {
    private static final String TAG = "EditarValeActivity";

    private Integer co_carrer;
    /**
     * Null until obtenerVale succeeds. guardarVale reads its id, and the blocking dialog plus the
     * finish on failure keep the save from running before the load.
     */
    private ValeCarrera vale;
    private EditText tarifa_txt, parque_txt, espera_txt, peajes_txt, despla_txt;
    private ProgressDialog procesDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
        setContentView(R.layout.editar_vale);

        // Estado 2: sesion autenticada
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == 2) {
            // Required in the extras. The same id is used for loading and for saving.
            co_carrer = getIntent().getExtras().getInt("co_carrer");
            tarifa_txt = (EditText) findViewById(R.id.tarifa_txt);
            parque_txt = (EditText) findViewById(R.id.parque_txt);
            espera_txt = (EditText) findViewById(R.id.espera_txt);
            peajes_txt = (EditText) findViewById(R.id.peajes_txt);
            despla_txt = (EditText) findViewById(R.id.despla_txt);
            obtenerVale();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            Intent intent = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 11) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
        Log.i(TAG, "OnStar()");
    }

    private void obtenerVale() {
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
        new AsyncTask<Integer, Object, ResponseWS>() {
            @Override
            protected void onPostExecute(ResponseWS result) {
                procesDialog.dismiss();
                Log.i(TAG, "retorno: " + result);
                // Any code other than 200, or a 200 with no body, closes the screen after the
                // toast.
                if (result.getResponse_code() == 200 && result.getResponse() != null) {
                    vale = (ValeCarrera) result.getResponse();
                    // Locale.US forces a dot separator, so 12.5 is shown as 12.50 and
                    // Double.valueOf can read it back on save.
                    DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                    tarifa_txt.setText(df.format(vale.getVa_tarifa()));
                    parque_txt.setText(df.format(vale.getIm_parque()));
                    espera_txt.setText(df.format(vale.getIm_espera()));
                    peajes_txt.setText(df.format(vale.getIm_peajes()));
                    despla_txt.setText(df.format(vale.getIm_despla()));
                } else {
                    Toast.makeText(EditarValeActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            protected ResponseWS doInBackground(Integer... params) {
                return TaxistaWS.obtenerValeCarrera(params[0]);
            }
        }.execute(co_carrer);
    }

    public void guardarVale(View view) {
        // Only empty text is rejected here. Text that is not a number is not checked at this
        // point.
        for (EditText monto_txt : new EditText[] { tarifa_txt, parque_txt, espera_txt, peajes_txt, despla_txt }) {
            if (monto_txt.getText().toString().isEmpty()) {
                Toast.makeText(this, "Necesitas rellenar los campos", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The order is tarifa, parque, espera, peajes, despla. doInBackground passes m[0] to m[4]
        // to the server in that same order.
        Double[] montos = new Double[] { Double.valueOf(tarifa_txt.getText().toString()),
                Double.valueOf(parque_txt.getText().toString()), Double.valueOf(espera_txt.getText().toString()),
                Double.valueOf(peajes_txt.getText().toString()), Double.valueOf(despla_txt.getText().toString()) };
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
        new AsyncTask<Double, Object, ResponseWS>() {
            @Override
            protected void onPostExecute(ResponseWS result) {
                procesDialog.dismiss();
                Log.i(TAG, "retorno: " + result);
                if (result.getResponse_code() != 200) {
                    Toast.makeText(EditarValeActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
                } else if (Boolean.parseBoolean(result.getResponse() + "")) {
                    Toast.makeText(EditarValeActivity.this, R.string.mensaje_vale_guardado, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(EditarValeActivity.this, R.string.mensaje_error_app, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected ResponseWS doInBackground(Double... m) {
                // The person id is read from the current session at save time.
                return TaxistaWS.actualizarValeCarrera(co_carrer, ((ApplicationPT) getApplicationContext())
                        .getSesion_manager().getSesion().getUsuario().getPersona().getCo_person(),
                        vale.getCo_taxval(), m[0], m[1], m[2], m[3], m[4]);
            }
        }.execute(montos);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The animation is set right after super.onBackPressed, so it applies to the transition
        // that leaves this screen.
        overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate takes the same path as Back.
            case android.R.id.home:
                Log.i(TAG, "onOptionsItemSelected - home");
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
