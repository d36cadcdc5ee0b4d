/*
 * Sends the driver's last known position to the server once and then shuts the service down.
 * onStartCommand reads the person code from the extras and connects the location client;
 * onConnected takes the cached location and hands it to registrarLocacion, whose background task
 * posts it and then calls detenerServicio from onPostExecute. Each other connection outcome (no
 * cached location, disconnect, connection failure) also ends in detenerServicio.
 */
package teldenia.taxista.servicio;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import teldenia.taxista.util.GeoPosicion;
import teldenia.taxista.ws.TaxistaWS;

public class ServicioLocacionNoDisponible extends Service implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = "ServicioLocacionNoDisponible";
    /**
     * Becomes true only once onCreate has built the location client, so onStartCommand never
     * connects a client that failed to construct.
     */
    private boolean should_start = false;
    /**
     * Stays 0 when no start intent has supplied extras, and the position is then sent with 0.
     */
    private int co_person;

    private LocationClient mLocationClient;

    public void registrarLocacion (Location location) {

        Log.d(TAG, "Enviando locacion");

        //Preparar objeto en base a la locacion recibida
        final GeoPosicion geo = new GeoPosicion();
        // The timestamp is the device clock at send time, not the fix time stored in the Location.
        geo.setFecha(new java.util.Date().getTime());
        geo.setLatitud(location.getLatitude());
        geo.setLongitud(location.getLongitude());

        // onPostExecute runs on the main thread after doInBackground returns, and doInBackground
        // catches its own exceptions, so the service stops after a single attempt whether or not
        // the send succeeded.
        new AsyncTask<GeoPosicion, Object, Object>() {

            @Override
            protected void onPostExecute(Object res) {

                detenerServicio();
            }

            @Override
            protected Object doInBackground(GeoPosicion... params) {

                try {

                    // The server's reply is not read; nothing here retries a failed send.
                    TaxistaWS.enviarPosicionTaxista2(params[0], co_person);

                } catch (Exception ex) {

                    Log.e(TAG, "Error registrandolocacion: "+ex);
                    ex.printStackTrace();
                }

                return null;
            }
        }.execute(geo);
    }

    /**
     * The shared stop path for a finished send, a missing location, a disconnect and a connection
     * failure.
     */
    public void detenerServicio() {

        stopSelf();
    }

    public ServicioLocacionNoDisponible() {}

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try {

            Log.i(TAG, "onCreate()");

            // The service itself is both the connection callback and the failure listener.
            mLocationClient = new LocationClient(this.getApplicationContext(), this, this);

            should_start = true;

        } catch (Exception ex) {

            Log.e(TAG, "No se pudo iniciar: "+ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int res = Service.START_NOT_STICKY;

        Log.i(TAG, "onStartCommand() ");

        if (should_start) {

            // Extras are optional; without them the person code keeps its current value.
            if (intent != null && intent.getExtras() != null) {

                Log.i(TAG, "Hay parametros y se actualizaran los valores");

                //Obtener parametros pasados al servicio
                co_person = intent.getExtras().getInt(ServicioLocacion.PARAM_CO_PERSON);
            }

            Log.i(TAG, "co_person: "+co_person);

            // The connection is asynchronous; the position is only sent once onConnected fires.
            mLocationClient.connect();
            res = Service.START_STICKY;

        } else {

            Log.e(TAG, "No se iniciara el servicio");
            stopSelf();
            res = Service.START_NOT_STICKY;
        }

        return res;
    }

    @Override
    public void onConnected(Bundle bundle) {

        Log.i(TAG, "OnConnected");

        //Si hay locacion
        if (mLocationClient.getLastLocation()!=null) {

            // No update request is made, so the position is whatever fix the client already has
            // cached, which may be old.
            registrarLocacion(mLocationClient.getLastLocation());

        } else {

            Log.e(TAG, "No hay ultima locacion");
            detenerServicio();
        }
    }

    @Override
    public void onDisconnected() {

        Log.i(TAG, "OnDisconnected");
        detenerServicio();
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {

        Log.i(TAG, "OnConnectionFailed");
        detenerServicio();
    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "onDestroy");

        if (mLocationClient!=null) {

            mLocationClient.disconnect();
        }

        super.onDestroy();
    }
}
