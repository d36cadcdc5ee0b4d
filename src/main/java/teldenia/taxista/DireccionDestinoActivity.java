/*
 * Adds the destination to a ride taken by call. The typed address is geocoded on a background
 * thread, and the last GPS fix is taken as the origin. Both are sent to the server as stop 1, and
 * then the ride is read back. The rebuilt Carrera is stored as the active ride before
 * PresupuestoActivity opens. Any failure is shown as a toast, and the screen stays open for
 * another try.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.SubCarrera;
import teldenia.taxista.ws.CarreraWS;

/**
 * Destino de una carrera por llamada: la direccion escrita se ubica con el Geocoder, el origen es
 * la posicion actual; registrada la parada 1, la carrera pasa a ser la activa y se abre el
 * presupuesto encima (su "cambiar destino" vuelve aqui).
 */
public class DireccionDestinoActivity extends ActionBarActivity {

    private static final String TAG = "DireccionDestinoActivity";

    /**
     * Ride id from the launching intent. It is sent with both server calls.
     */
    private int co_carrer;
    private EditText direccion_txt;
    private Geocoder geocoder;
    private ProgressDialog procesDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
        setContentView(R.layout.direccion_destino);

        // Any state except 0 is accepted here. State 0 restarts at LauncherActivity.
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() != 0) {
            co_carrer = getIntent().getExtras().getInt("co_carrer");
            direccion_txt = (EditText) findViewById(R.id.direccion_txt);
            geocoder = new Geocoder(this);
        } else {
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TASK exists only from Honeycomb on, so older versions get CLEAR_TOP and
            // NEW_TASK alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        }
    }

    public void aceptarDestino(View view) {
        String direccion = direccion_txt.getText().toString().trim();
        // Only a blank address is caught here. An address the Geocoder cannot place is reported
        // later with its own message.
        if (direccion.isEmpty()) {
            Toast.makeText(this, R.string.mensaje_direccion_vacia, Toast.LENGTH_LONG).show();
            return;
        }
        // Indeterminate and not cancellable, so the user cannot act until onPostExecute dismisses
        // it.
        procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
        new AsyncTask<String, Object, Object>() {
            @Override
            protected void onPostExecute(Object res) {
                procesDialog.dismiss();
                // doInBackground returns either a Carrera or an Integer string id, so the type of
                // the result selects the branch.
                if (res instanceof Carrera) {
                    Log.i(TAG, "Se registro el destino");
                    ((ApplicationPT) getApplicationContext()).getCarrera_manager().insertarCarreraActiva((Carrera) res);
                    // This activity is not finished, so going back from the budget lands here
                    // again.
                    startActivity(new Intent(DireccionDestinoActivity.this, PresupuestoActivity.class));
                } else {
                    // Any result that is not a Carrera is one of the string ids returned below.
                    Toast.makeText(DireccionDestinoActivity.this, (Integer) res, Toast.LENGTH_LONG).show();
                }
            }

            /** The ride read back with its new stop, or the id of the message to show. */
            @Override
            protected Object doInBackground(String... params) {
                try {
                    // Runs off the main thread because ubicar may block for up to 30 seconds.
                    Address destino = ubicar(params[0]);
                    if (destino == null) {
                        return R.string.mensaje_direccion_no_encontrada;
                    }
                    // If no GPS fix is known, origen is null and the call below throws. The catch
                    // turns that into the connection error.
                    Location origen = ((LocationManager) getSystemService(LOCATION_SERVICE))
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // Registers stop number 1 from the current position to the geocoded point and
                    // passes the typed text as the address. The other optional fields go as null.
                    Boolean res = CarreraWS.registrarSubCarrera(co_carrer, 1, origen.getLatitude(), origen.getLongitude(),
                            destino.getLatitude(), destino.getLongitude(), null, params[0], null, null, null, null);
                    // A null reply (no answer) and a false reply both give the connection error.
                    if (res == null || !res) {
                        return R.string.mensaje_error_conexion;
                    }
                    // The "" + turns the response into text. A null response becomes "null", fails
                    // to parse and ends in the catch.
                    JSONObject j_carrera = new JSONObject("" + CarreraWS.obtenerCarrera(co_carrer).getResponse());
                    Carrera carrera = new Carrera();
                    carrera.setCo_carrer(j_carrera.getInt("co_carrer"));
                    carrera.setEstado_carrera(j_carrera.getInt("co_estcar"));
                    carrera.setVa_tarifa(j_carrera.getDouble("va_tarifa"));
                    carrera.setLlamada(true);
                    // The TypeToken keeps the element type, so Gson builds SubCarrera objects
                    // instead of generic maps.
                    List<SubCarrera> l_sub = new Gson().fromJson(j_carrera.getJSONArray("l_paradas").toString(),
                            new TypeToken<List<SubCarrera>>() {}.getType());
                    carrera.setL_paradas(l_sub);
                    // The stop count comes from the list the server returned, not from a separate
                    // field.
                    carrera.setNumero_paradas(l_sub.size());
                    return carrera;
                } catch (Exception ex) {
                    Log.e(TAG, "Ex: " + ex);
                    return R.string.mensaje_error_conexion;
                }
            }
        }.execute(direccion);
    }

    /** First place the Geocoder finds for the address, or null; from Android 13 it answers a listener. */
    private Address ubicar(String direccion) throws Exception {
        List<Address> l_dir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            l_dir = geocoder.getFromLocationName(direccion, 1);
        } else {
            // Capacity 1 is enough because the listener delivers a single answer. offer() does not
            // block the callback.
            final BlockingQueue<List<Address>> respuesta = new ArrayBlockingQueue<List<Address>>(1);
            geocoder.getFromLocationName(direccion, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    respuesta.offer(addresses);
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Geocoder: " + error);
                    // An empty list releases the waiting poll at once, and ubicar then reports the
                    // address as not found.
                    respuesta.offer(new ArrayList<Address>());
                }
            });
            // Returns null if no answer arrives within 30 seconds. That null is also treated as
            // not found.
            l_dir = respuesta.poll(30, TimeUnit.SECONDS);
        }
        return l_dir == null || l_dir.isEmpty() ? null : l_dir.get(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
        Log.i(TAG, "OnStar()");
    }
}
