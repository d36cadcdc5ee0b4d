package teldenia.taxista.servicio;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.CarreraActivity;
import teldenia.taxista.R;
import teldenia.taxista.SolicitudesActivity;
import teldenia.taxista.interfaces.ICarreraActivaListener;
import teldenia.taxista.manager.CarreraManager;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.GeoPosicion;
import teldenia.taxista.util.NotificationFactory;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.Util;
import teldenia.taxista.ws.TaxistaWS;

/**
 * Foreground service that sends the taxi driver's position to the web service every few seconds
 * while the client is connected. It sends to the trip endpoint when encarrera is true and to the
 * driver endpoint otherwise. It also applies the state changes the server returns for the active
 * trip.
 */
public class ServicioLocacion extends Service implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    public static final int SERVICE_NOTIFICATION_ID = 1001;
    private static final String TAG = "ServicioLocacion";
    /**
     * Set to true only when onCreate finishes without an exception. onStartCommand refuses to
     * start while it is false.
     */
    private boolean should_start = false;
    private boolean encarrera;
    private int co_carrera;
    public static final String PARAM_CO_PERSON = "co_person";
    private int co_person;
    private LocationRequest mLocationRequest;

    private LocationClient mLocationClient;

    /**
     * Takes a timestamp on the calling thread, then does the network call on an AsyncTask so the
     * location callback is not blocked. The flags and codes are read when the task runs, not when
     * the fix arrives; the trip flag is read once, so the reply is checked by the endpoint's rules.
     */
    public void registrarLocacion (Location location) {

        //Preparar objeto en base a la locacion recibida
        final GeoPosicion geo = new GeoPosicion();
        geo.setFecha(new java.util.Date().getTime());
        geo.setLatitud(location.getLatitude());
        geo.setLongitud(location.getLongitude());

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                boolean encarrera = ServicioLocacion.this.encarrera;
                try {

                    Log.i(TAG, "Registrando posicion encarrera: "+ encarrera);

                    if(encarrera) {

                        // In a trip the position is keyed by co_carrera. Otherwise it is keyed by
                        // co_person.
                        validarRespuesta(TaxistaWS.enviarPosicionTaxistaCarrera2((GeoPosicion) params[0], co_carrera), encarrera);
                    } else {

                        validarRespuesta(TaxistaWS.enviarPosicionTaxista2((GeoPosicion) params[0], co_person), encarrera);
                    }

                } catch (Exception ex) {

                    Log.e(TAG, "Error registrandolocacion: "+ex);
                }

                return null;
            }
        }.execute(geo);
    }

    /**
     * Called on the background thread. The server JSON can carry "ce" (trip state), "ct" (driver
     * code) and "ca" (active trip code). Anything other than HTTP 200 with a body is ignored.
     * encarrera is the flag the position was sent with.
     */
    private void validarRespuesta(final ResponseWS res, boolean encarrera) {

        Log.d(TAG, "A validar respuesta - encarrera: "+encarrera);

        try {

            //Si el codigo de respuesta es 200
            if (res.getResponse_code()==200) {

                //si la respuesta no es nula
                if (res.getResponse()!=null) {

                    //Insertar respuesta en objeto JSON
                    final JSONObject jo = new JSONObject("" + res.getResponse());

                    //Si esta en una carrera
                    if (encarrera) {

                        //Si tiene datos de la encarrera
                        if (jo.has("ce")) {

                            // Nothing is applied unless a trip is stored locally. With none
                            // stored, "ce" and "ct" are ignored.
                            final Carrera obj_carrera = ((ApplicationPT) getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();

                            Log.d(TAG, "Carrera activa: " + ((ApplicationPT) getApplicationContext()).getCarrera_manager().obtenerCarreraActiva());

                            //Si hay carrera guardada en carrera manager
                            if (obj_carrera != null) {

                                boolean cont = true;

                                //Si viene el codigo de taxista
                                if (jo.has("ct")) {

                                    Log.d(TAG, "Comparando codigo de taxistas: " + ((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person() + " - " + jo.getInt("ct"));

                                    //Si taxista recibido es difernte al taxista guardado
                                    if (((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person() != jo.getInt("ct")) {

                                        Log.e(TAG, "Codigo de taxistas diferentes. se cancelara la carrera");

                                        ((ApplicationPT) getApplicationContext()).getCarrera_manager().cambiarEstadoCarreraActiva(CarreraManager.ESTADO_CANCELADA);
                                        cont = false;
                                    }
                                }

                                if (cont) {

                                    Log.d(TAG, "Comparando estados: " + obj_carrera.getEstado_carrera() + " - " + jo.getInt("ce"));

                                    //Si estado de carrera recibida es diferente a la carrera guardada
                                    if (obj_carrera.getEstado_carrera() != jo.getInt("ce")) {

                                        Log.d(TAG, "A cambiado el estado de la carrera a " + jo.getInt("ce") + " !!!");

                                        ((ApplicationPT) getApplicationContext()).getCarrera_manager().cambiarEstadoCarreraActiva(jo.getInt("ce"));
                                    }
                                }

                            }
                        }
                    } else {

                        // Outside a trip, "ca" means the server assigned this driver a trip.
                        if (jo.has("ca")) {

                            Log.d(TAG, "Existe la carrera activa " + jo.getInt("ca") + " !!!");
                            Integer co_caract = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva();
                            // Acts only once per assignment. After the code is stored, later
                            // responses with "ca" do nothing until the stored code is cleared.
                            if (co_caract==null) {
                                Log.d(TAG, "Se ira a la pantalla de carrera");
                                NotificationFactory.crearNotificacionElegido(this);
                                ((ApplicationPT) getApplicationContext()).getCarrera_manager().insertarCodigoCarreraActiva(jo.getInt("ca"));

                                final Activity current = ((ApplicationPT) ApplicationPT.getContext().getApplicationContext()).getCurrent_activity();

                                // The listener must be called on the UI thread because this code
                                // runs inside the AsyncTask. Activities that do not implement the
                                // interface rely on the notification alone.
                                if (current instanceof ICarreraActivaListener) {

                                    final ICarreraActivaListener current_listener = (ICarreraActivaListener) current;

                                    current.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            current_listener.onCarreraActiva();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {

            Log.e(TAG, "ERROR: "+ex);
            ex.printStackTrace();
        }
    }

    public ServicioLocacion() {}

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try {

            Log.i(TAG, "onCreate()");

            // The client's callbacks point to this service. Connecting happens in onStartCommand,
            // and updates are requested only in onConnected.
            mLocationClient = new LocationClient(this.getApplicationContext(), this, this);

            mLocationRequest = LocationRequest.create();

            //Actualizaciones de locacion. Intervalos.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Requests updates about every 10 s, accepting them as often as every 9 s.
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(9000);

            should_start = true;

        } catch (Exception ex) {

            Log.e(TAG, "No se pudo iniciar: "+ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int res = Service.START_NOT_STICKY;

        Log.i(TAG, "onStartCommand() ");

        // Without GPS, or after a failed onCreate, the service stops itself and asks not to be
        // restarted.
        if (should_start && Util.isGpsConnected(this)) {

            // A null intent, as on a sticky restart, keeps the previous values of the fields.
            if (intent != null && intent.getExtras() != null) {

                Log.i(TAG, "Hay parametros y se actualizaran los valores");

                //Obtener parametros pasados al servicio
                co_person = intent.getExtras().getInt(ServicioLocacion.PARAM_CO_PERSON);
                // The trip flag and trip code are read under the keys "co_estado" and "co_carrer".
                // When the keys are missing they default to false and 0.
                encarrera = intent.getExtras().getBoolean("co_estado");
                co_carrera = intent.getExtras().getInt("co_carrer");
            }

            Log.i(TAG, "en_carrera: "+encarrera);
            Log.i(TAG, "co_carrera: "+co_carrera);
            Log.i(TAG, "co_person: "+co_person);

            // Called on every start command, including repeated ones. A connected client gets no
            // second onConnected, so the notification is built again here for the new values.
            mLocationClient.connect();
            if (mLocationClient.isConnected())
                startForeground(SERVICE_NOTIFICATION_ID, getNotification());
            res = Service.START_STICKY;

        } else {

            Log.e(TAG, "No se iniciara el servicio");
            stopSelf();
            res = Service.START_NOT_STICKY;
        }

        return res;
    }

    @Override
    public void onLocationChanged(Location lctn) {

        Log.i(TAG, "OnLocationChanged");

        try {

            //Si ya se tiene el co_person
            if (co_person>0) {

                registrarLocacion(lctn);

            //El codigo de persona no se trajo aun
            } else {

                Log.e(TAG, "El codigo de persona es 0, se chekeara si hay co_person grabado.");

                Integer co_pe = null;

                //Intentar traer el codigo de persona guardado en los datos de sesion
                try {

                    Integer[] dat = ((ApplicationPT) getApplicationContext()).getPersistence_manager().obtenerDatosSesion(this.getBaseContext());

                    if (dat!=null && dat[3]>0) {

                        co_pe = dat[3];
                    }

                } catch (Exception e) {

                    Log.e(TAG, "No se pudo traer el co_person");
                }

                //Si hay codigo de persona guardado
                if (co_pe!=null && co_pe>0) {

                    co_person = co_pe;
                    registrarLocacion(lctn);

                //No hay co_person
                } else {

                    Log.e(TAG, "No hay co_person. Se cerrara el servicio");
                    // Without any driver code, positions cannot be attributed, so the service
                    // ends.
                    stopSelf();
                }
            }

        } catch (Exception ex) {

            Log.e(TAG, "Error: "+ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        Log.i(TAG, "OnConnected");
        // The service goes to the foreground only once the location client is connected.
        startForeground(SERVICE_NOTIFICATION_ID, getNotification());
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

    @Override
    public void onDestroy() {

        Log.i(TAG, "onDestroy");

        if (mLocationClient!=null) {

            mLocationClient.disconnect();
        }

        // The true argument also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The tap target depends on encarrera at build time. In a trip it opens the trip screen with
     * its code, otherwise the requests screen. Request code 0 with FLAG_UPDATE_CURRENT means each
     * build replaces the extras of the earlier pending intent.
     */
    public Notification getNotification() {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("TeldeNia");

        Intent notificationIntent = null;

        if (encarrera) {

            mBuilder = mBuilder.setContentText("Estás en una carrera");
            notificationIntent = new Intent(this, CarreraActivity.class);
            notificationIntent.putExtra("co_carrer", co_carrera);

        } else {

            mBuilder = mBuilder.setContentText("Estás disponible");
            notificationIntent = new Intent(this, SolicitudesActivity.class);
        }

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }
}
