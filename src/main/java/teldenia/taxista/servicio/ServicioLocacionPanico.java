/*
 * Streams the driver's position to the panic endpoint for as long as the service runs.
 * onStartCommand stores the person and panic codes and connects the location client; onConnected
 * subscribes to high-accuracy updates, and each fix goes through onLocationChanged to
 * registrarLocacion, which posts it on its own AsyncTask. The service never stops itself once
 * started; only onDestroy disconnects the client.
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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import teldenia.taxista.util.GeoPosicion;
import teldenia.taxista.ws.TaxistaWS;

public class ServicioLocacionPanico extends Service implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

   private static final String TAG = "ServicioLocacionPanico";
   private int co_person;
   private boolean should_start = false;
   /**
    * Panic code sent with every position; it is read from the "co_panico" extra and stays 0 until
    * an intent supplies it.
    */
   private int co_panico;
   private LocationRequest mLocationRequest;
   private LocationClient mLocationClient;

   @Override
   public void onLocationChanged(Location lctn) {

      Log.i(TAG, "OnLocationChanged");

      try {

         // Each fix is sent independently; a failed send is not retried, and the next fix simply
         // tries again.
         registrarLocacion(lctn);

      } catch (Exception ex) {

         Log.e(TAG, "Error: "+ex);
         ex.printStackTrace();
      }
   }

   @Override
   public void onConnected(Bundle bundle) {

      Log.i(TAG, "OnConnected");
      // Updates can only be requested on a connected client, so the subscription is made here
      // rather than in onStartCommand.
      mLocationClient.requestLocationUpdates(mLocationRequest, this);
   }

   @Override
   public void onDisconnected() {

      Log.i(TAG, "OnDisconnected");
   }

   @Override
   public void onConnectionFailed(ConnectionResult cr) {

      Log.i(TAG, "OnConnectionFailed");
   }

   public void registrarLocacion (Location location) {

      //Preparar objeto en base a la locacion recibida
      final GeoPosicion geo = new GeoPosicion();
      // Uses the current device time, not the Location's own fix time.
      geo.setFecha(new java.util.Date().getTime());
      geo.setLatitud(location.getLatitude());
      geo.setLongitud(location.getLongitude());

      new AsyncTask<GeoPosicion, Object, Object>() {

         @Override
         protected Object doInBackground(GeoPosicion... params) {

            try {

               Log.i(TAG, "Registrando posicion panico: ");

               // The reply is ignored; exceptions are only logged, so a network failure drops just
               // this one position.
               TaxistaWS.enviarPosicionTaxistaPanico(params[0], co_panico, co_person);

            } catch (Exception ex) {

               Log.e(TAG, "Error registrandolocacion: "+ex);
            }

            return null;
         }
      }.execute(geo);
   }

   public ServicioLocacionPanico() {}

   @Override
   public IBinder onBind(Intent intent) {

      return null;
   }

   @Override
   public void onCreate() {

      super.onCreate();

      try {

         Log.i(TAG, "onCreate()");
         // The service itself receives both connection and failure callbacks.
         mLocationClient = new LocationClient(this.getApplicationContext(), this, this);
         mLocationRequest = LocationRequest.create();

         //Actualizaciones de locacion. Intervalos.
         mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
         // Asks for a fix about every 10 s, but accepts fixes as often as every 9 s if other apps
         // request them sooner.
         mLocationRequest.setInterval(10000);
         mLocationRequest.setFastestInterval(9000);

         // Stays false if anything above threw, which makes onStartCommand stop the service.
         should_start = true;

      } catch (Exception ex) {

         Log.e(TAG, "No se pudo iniciar: "+ex);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      int res = Service.START_NOT_STICKY;

      Log.i(TAG, "onStartCommand()");

      if (should_start) {

         // Logged before the extras are read, so this shows the previous value (0 on the first
         // start).
         Log.i(TAG, "co_panico: "+co_panico);

         if (intent != null && intent.getExtras() != null) {

            Log.i(TAG, "Hay parametros y se actualizaran los valores");

            // Uses the same key as ServicioLocacion so callers can fill both services' intents the
            // same way.
            co_person = intent.getExtras().getInt(ServicioLocacion.PARAM_CO_PERSON);
            co_panico = intent.getExtras().getInt("co_panico");
            Log.i(TAG, "co_panico: "+co_panico);
         }

         // Runs on every start command, so a repeated start with new extras updates the codes used
         // by later sends.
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
   public void onDestroy() {

      Log.i(TAG, "onDestroy");

      if (mLocationClient!=null) {

         // Disconnecting also ends the stream of location updates started in onConnected.
         mLocationClient.disconnect();
      }

      super.onDestroy();
   }
}
