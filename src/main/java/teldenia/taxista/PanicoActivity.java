/*
 * Shows an active panic alert on a map and lets the driver call the client, attend the alert or
 * cancel it. onStart reuses the loaded panico or fetches it (from the app's trip manager or the
 * web service) and then connects the location client. cambioEstado(false) switches from the normal
 * location service to the panic one and draws the client's marker and route once. The route comes
 * from ConsultarUrl, which runs on a URL built by getDirectionsUrl. finalizarPanico reports the
 * outcome, and on success cambioEstado(true) restores the normal service and moves to
 * SolicitudesActivity. The panico, map, mLocationClient, pintado and location_modo_tracking fields
 * are shared by the UI callbacks, the location callbacks and the AsyncTask results, all on the UI
 * thread.
 */
package teldenia.taxista;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.servicio.ServicioLocacionPanico;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.CarreraPanico;
import teldenia.taxista.util.DirectionsJSONParser;
import teldenia.taxista.util.LatLon;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.ws.CarreraWS;

/**
 * The activity is its own connection callback, connection-failure listener and LocationListener,
 * so it is passed as `this` three times when the LocationClient is built.
 */
public class PanicoActivity extends ActionBarActivity
        implements GooglePlayServicesClient.ConnectionCallbacks, 
                   GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	
	private final static String TAG = "PanicoActivity";
	/**
	 * Turned on by a long press on the location button and off by a short click. While it is on,
	 * each location update moves the camera to the fix and turns it to the device's bearing.
	 */
	private boolean location_modo_tracking = false;
	private GoogleMap map;
	/**
	 * Set only after the client marker and the route request have been issued without an
	 * exception. It keeps repeated cambioEstado(false) calls from onStart and onConnected from
	 * adding duplicate markers or routes.
	 */
	private boolean pintado = false;
	// controles de ubucación
	private LocationClient mLocationClient;
	/**
	 * Asks for high-accuracy fixes about every 1000 ms, and accepts them no faster than every 900
	 * ms.
	 */
	private LocationRequest mLocationRequest;
	// controles de la vista
	private TextView nombre_cliente_lbl;
	private ImageButton location_btn;
	// Despachador de la carrera
	private CarreraPanico panico;
	
	/**
	 * Shared by obtenerPanico and finalizarPanico. Each call replaces it, and the matching
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog procesDialog;
	
	/**
	 * Both are kept so that resetEstado can remove them before a redraw.
	 */
	private Marker marker_cliente;
	private Polyline polyline_cliente;
	/**
	 * The taxi icon for the device. It starts at the map's initial camera target and is then moved
	 * by each onLocationChanged.
	 */
	private Marker posicion_actual_marker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate()");
		setContentView(R.layout.carrera_panico);
		// A session still in the ESTADO_NUEVA state has no user to work with, so the activity
		// sends the user to the launcher instead of building the screen. The location client and
		// the map then stay null.
		if (((ApplicationPT) getApplicationContext())
				.getSesion_manager().getEstado() == SesionManager.ESTADO_NUEVA){
			Log.i(TAG,"No hay datos en sesion.");
			Log.i(TAG,"Se volera al launcher");
			Intent intent = new Intent(this,LauncherActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so it is added only there. Older
	        // devices rely on CLEAR_TOP and NEW_TASK alone.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	             intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        }
	        startActivity(intent);
	        finish();
		}
		else {
			// declaramos el controlador
	        mLocationClient = new LocationClient(this,this,this);
			mLocationRequest = LocationRequest.create();
		    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		    mLocationRequest.setInterval(1000);
		    mLocationRequest.setFastestInterval(900);
		    
			// Declaramos variables de la interfaz
			nombre_cliente_lbl = (TextView) findViewById(R.id.nombre_cliente_lbl);
			// configuramos el boton de ubicacion
			location_btn = (ImageButton) findViewById(R.id.location_btn);
			location_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A short click while tracking only turns tracking off. Otherwise it flattens
					// the tilt to 0, keeping target, zoom and bearing, and then pans to the last
					// fix if there is one.
					if (location_modo_tracking) {
                        location_modo_tracking = false;
                    } else {
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition(map.getCameraPosition().target,
                                        map.getCameraPosition().zoom, 0,
                                        map.getCameraPosition().bearing)));
                        // getLastLocation is null before the first fix; then the camera is only
                        // flattened.
                        Location loc = mLocationClient.getLastLocation();
                        if (loc != null) {
                            LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                            map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
                        }
                    }
				}
			});
			location_btn.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    location_modo_tracking = true;
                    Location loc = mLocationClient.getLastLocation();
                    if (loc != null) {
                        final LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                        map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
                    }

                    // After starting the pan to the last fix, it sets zoom 18 and tilt 90 around
                    // the camera's current target, keeping the bearing.
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(map.getCameraPosition().target,
                                    18,90,
                                    map.getCameraPosition().bearing)));

                    v.setPressed(true);
                    // Returning true consumes the event, so the click listener does not also run
                    // after the long press and switch tracking back off.
                    return true;
                }
            });

            // Declaramos el mapa
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            
            // The bitmap is decoded once here and reused as the marker icon.
            Bitmap src = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_taxi);
            posicion_actual_marker = map.addMarker(new MarkerOptions()
            .icon(BitmapDescriptorFactory.fromBitmap(src))
            .position(map.getCameraPosition().target));
            
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	/**
	 * The app's trip manager may already hold the active trip. It is used only when it is a
	 * CarreraPanico, and in any other case, null included, the alert is requested from the web
	 * service.
	 */
	public void cargarPanico() {
		Log.i(TAG,"Cargando carrera");
        Carrera obj = ((ApplicationPT) getApplicationContext())
				.getCarrera_manager().obtenerCarreraActiva();

		if (obj != null && obj instanceof CarreraPanico) {
			panico = (CarreraPanico) obj;
			Log.i(TAG, "Se cargó la carrera");
	        cambioEstado(false);
		} else {
			Log.i(TAG,"Se consultarab a la BD por la carrera activa");
			obtenerPanico();
		}
    }

    public void obtenerPanico() {
    	Log.i(TAG, "obtenerCarrera()");
    	// The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
    	// dismisses it.
    	procesDialog = ProgressDialog.show(PanicoActivity.this,
    	        "Obteniendo carrera", "Espere unos segundos...", true, false);
    	
    	new AsyncTask<Integer, Object, ResponseWS>() {
    		@Override
    		protected void onPostExecute(ResponseWS res) {
                Log.i(TAG, "Hubo respuesta del WS");
    			procesDialog.dismiss();
    			// The codes 200 and 204 both count as a reply. A null payload still shows the app
    			// error message, and any other code shows the connection error message.
    			if (res.getResponse_code() == 200
						|| res.getResponse_code() == 204) {

					if (res.getResponse() != null) {
						Log.i(TAG, "Se pudo obtener la carrera");
						panico = (CarreraPanico) res.getResponse();
                        cambioEstado(false);
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.mensaje_error_app, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.mensaje_error_conexion, Toast.LENGTH_LONG)
							.show();
				}
    		}

    		@Override
    		protected ResponseWS doInBackground(Integer... params) {
    			// params[0] is the session person's co_person, passed in through execute below.
    			return CarreraWS.obtenerPanico(params[0]);
    		}

    	}.execute(((ApplicationPT) getApplicationContext())
    			.getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
    }

    public void cancelarPanico(View view) {
    	finalizarPanico(false);
    }

    public void atender(View view) {
    	finalizarPanico(true); 
    }

    /**
     * Finaliza el panico, indicando si el usuario lo atendio o solo lo cancela.
     */
    public void finalizarPanico(final boolean il_atenci) {
    	procesDialog = ProgressDialog.show(PanicoActivity.this, null,
                "Espere unos segundos...", true, false);
    	
    	// The boolean passed to execute reaches doInBackground as params[0]. It is true for
    	// atender and false for cancelarPanico.
    	new AsyncTask<Boolean, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS result) {

				procesDialog.dismiss();
				if (result.getResponse_code() == 200
						|| result.getResponse_code() == 204) {

					// The cast does not unbox. `res` is unboxed only after the null check passes,
					// because `&&` short-circuits. A false payload shows the app error message.
					Boolean res = (Boolean) result.getResponse();
					if (result.getResponse() != null && res) {
                        Toast.makeText(PanicoActivity.this,
                                "Gracias por tu ayuda.",
                                Toast.LENGTH_LONG).show();
                        cambioEstado(true);
					} else {
						Toast.makeText(PanicoActivity.this,
								R.string.mensaje_error_app, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(PanicoActivity.this,
							R.string.mensaje_error_conexion, Toast.LENGTH_LONG)
							.show();
				}
			}

			@Override
			protected ResponseWS doInBackground(Boolean... params) {
				// Runs off the UI thread and reads the panico field, so an alert must already be
				// loaded before atender or cancelarPanico is used.
				return CarreraWS.finalizarCarreraPanico(panico.getCo_panico(),
						((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person(), params[0]);
			}
		}.execute(il_atenci);
    }

    /**
     * ***********************************************************************************
     ********************************** CONTROLES DE UBICACION
     * ***********************************************************************************
     */
    /**
     * LocationListener - conectado
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "LocationListener - conectado");
        // Before the first fix there is no last location, and the camera stays where it is.
        if (mLocationClient.getLastLocation() != null)
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocationClient.getLastLocation().getLatitude(), mLocationClient.getLastLocation().getLongitude())));
        // Updates are requested only once the client is connected. From then on onLocationChanged
        // moves the taxi marker.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
        // A draw attempted in onStart before the connection can fail for lack of a last location.
        // This call retries it now that the client is connected.
        if (panico != null)
            cambioEstado(false);
    }

    /**
     * LocationListener - desconectado
     */
    @Override
    public void onDisconnected() {
        Log.i(TAG, "LocationListener - desconectado");
    }

    /**
     * LocationListener - la conexion fallo
     */
    @Override
    public void onConnectionFailed(ConnectionResult cr) {
        Log.e(TAG, "LocationListener - la conexion fallo");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "****LocationUpdate!!!!");
        Log.i(TAG, "tracking? : " + location_modo_tracking);
        // Every fix moves the taxi marker, whether or not tracking is on.
        LatLng latlng = new LatLng(location.getLatitude(),
                location.getLongitude());

        // In tracking mode the camera centres on the fix and rotates to location.getBearing(),
        // keeping the current zoom and tilt.
        if (location_modo_tracking) {
        
        	map.animateCamera(CameraUpdateFactory.newLatLng(latlng));

            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(latlng,
                            map.getCameraPosition().zoom,
                            map.getCameraPosition().tilt,
                            location.getBearing())));
        }
        posicion_actual_marker.setPosition(latlng);
    }

    /**
     * With finalizo false, this swaps the normal location service for the panic one and draws the
     * client once. With true, it stops the panic service, starts the normal one again, clears the
     * active trip and goes to SolicitudesActivity. Any exception is only logged.
     */
    public void cambioEstado(boolean finalizo) {
    	Toast.makeText(this, "pintarPanico() ", Toast.LENGTH_LONG).show();
    	try {
    		
            if (!finalizo) {
            	// si se estaba usando el servicio de locacion normal, lo paramos
    			if (isServiceRunning(ServicioLocacion.class)) {
    				Log.i(TAG,"Parando servicio de locacion normal");
    				Intent intent = new Intent(this, ServicioLocacion.class);
    		        this.stopService(intent);
    			}
                // The running-service check lets cambioEstado(false) run many times, from onStart
                // and onConnected, without starting the panic service again.
                if (!isServiceRunning(ServicioLocacionPanico.class)) {
                	// iniciamos el servicio de posiciones del Panico
                	Log.i(TAG,"Iniciando servicio de locacion grabando carrera");
                	Intent intentPanico = new Intent(this, ServicioLocacionPanico.class);
                	// The panic service receives the alert id and the session person's id as
                	// extras.
                	intentPanico.putExtra("co_panico", panico.getCo_panico());
                	intentPanico.putExtra("co_person",((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());

                	this.startService(intentPanico);
                }

                // resetEstado clears any leftover marker and route first. The client's full name
                // is then built from the first name and both surnames, separated by spaces.
                if (!pintado) {
                    resetEstado();
                    nombre_cliente_lbl.setText(panico.getCliente().getNo_nombre()+" "+panico.getCliente().getNo_apepat()+" "+panico.getCliente().getNo_apemat());

                    MarkerOptions opciones = new MarkerOptions().position(
                                    new LatLng(panico.getPosicion()
                                                    .getLatitud(), panico
                                                    .getPosicion().getLongitud()))
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.person_icon_bajada))
                            .title("Sálvame");
                    marker_cliente = map.addMarker(opciones);
                    marker_cliente.showInfoWindow();
                    // The route runs from the last known device location to the client's position,
                    // with no waypoints. If there is no last location yet, this throws before
                    // pintado is set, the catch logs it, and a later call draws again.
                    new ConsultarUrl()
                    		.execute(getDirectionsUrl(
                                new LatLon(Double.valueOf(mLocationClient
                                        .getLastLocation().getLatitude()),
                                        Double.valueOf(mLocationClient
                                                .getLastLocation().getLongitude())),
                                panico.getPosicion(), null));
                    pintado = true;
                }
                
            } else {
            	// paramos el servicio que lleva las posiciones del despachador
            	if (isServiceRunning(ServicioLocacionPanico.class)) {
            		Log.i(TAG,"Parando servicio de locacion panico");
            		Intent intent = new Intent(this, ServicioLocacionPanico.class);
                    stopService(intent);
                }
            	Log.i(TAG,"Iniciando servicio de locacion normal");
            	Intent intentLocacion = new Intent(this, ServicioLocacion.class);
            	intentLocacion.putExtra("co_person", ((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
            	startService(intentLocacion);
            	
            	((ApplicationPT) getApplicationContext())
                .getCarrera_manager().eliminarCarreraActiva();
            	
            	Toast.makeText(PanicoActivity.this,
    					"Alguien ya atendio al cliente. Muchas gracias por tu interes.",
    					Toast.LENGTH_LONG).show();
            	((ApplicationPT) getApplicationContext())
                 	.getCarrera_manager().eliminarCarreraActiva();
            	
            	// Clearing the task makes SolicitudesActivity the only screen left, and finish()
            	// closes this one.
            	Intent i = new Intent(this, SolicitudesActivity.class);
            	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                     i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(i);
                finish();
            }
        } catch (Exception ex) {
            // Any failure in either branch, such as an alert not yet loaded or a missing last
            // location, is logged here and not thrown.
            Log.e("PanicoActivity", "Error pintando Panico: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * ACTION_CALL places the call directly, which needs the CALL_PHONE permission. An empty number
     * does nothing.
     */
    public void llamarCliente(View view) {
    	Log.i(TAG,"Llamando a "+panico.getCliente().getNu_telefo());
    	if(panico.getCliente().getNu_telefo().isEmpty()==false){
	    	Intent callIntent = new Intent(Intent.ACTION_CALL);
	    	callIntent.setData(Uri.parse("tel:"+panico.getCliente().getNu_telefo()));
	        startActivity(callIntent);
    	}
    }
    
    /**
     * Removes the client marker and route from the map and nulls them, so that calling it twice is
     * harmless.
     */
    public void resetEstado() {
        if (marker_cliente != null) {
            marker_cliente.remove();
            marker_cliente = null;
        }
        if (polyline_cliente != null) {
            polyline_cliente.remove();
            polyline_cliente = null;
        }
    }

    /**
     * The activity registers itself as the app's current activity. It then draws an alert already
     * in memory or loads one, and only after that connects the location client. This is why a
     * first draw may fail and be retried from onConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
    	((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
        Log.d(TAG, "OnStart()");
        
        if (panico != null) {
            cambioEstado(false);
        } else {
            cargarPanico();
        }
        
        // Connect the client.
        if (mLocationClient!=null && !mLocationClient.isConnected()) {
            mLocationClient.connect();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "OnStop()");
        // disconnecting the client invalidates it
        if (mLocationClient!=null && mLocationClient.isConnected()) {
            // Updates stop while the activity is not visible, and onStart connects again.
            mLocationClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // panico is not put into the bundle. A recreated activity starts with a null panico and
        // reloads it through cargarPanico in onStart.
        Log.i("PanicoActivity", "onSaveInstanceState() panico: " + panico);
        super.onSaveInstanceState(outState);
    }
    
    // se ignora el boton de volver
    @Override
    public void onBackPressed() {
    }

	// Fetches data from url passed
	private class ConsultarUrl extends AsyncTask<String, Integer, String> {
		int tipo_polyline = 0;

		public ConsultarUrl() {
		}

		public ConsultarUrl(int tipo_polyline) {
			this.tipo_polyline = tipo_polyline;
		}

		/**
		 * Downloads the whole response into one string, joining lines without separators. On any
		 * exception `data` is never assigned, so the result is the empty string.
		 */
		@Override
		protected String doInBackground(String... url) {

			Log.e("ConsultarUrl", "A consltar la URL: " + url[0]);

			// Para guardar datos recibidos desde la URL
			String data = "";

			// Se crean variable de tipo conexion a la URL
			InputStream iStream = null;
			HttpURLConnection urlConnection = null;
			try {
				// se crea la variable de tipo URL y se crea la conexion
				URL url_router = new URL(url[0]);
				urlConnection = (HttpURLConnection) url_router.openConnection();
				urlConnection.connect();
				// se setea la conexion a variable de tipo InputStream
				iStream = urlConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						iStream));
				String line;
				StringBuffer sb = new StringBuffer();

				while ((line = br.readLine()) != null) {
					// Append the contents to data.
					sb.append(line);
				}

				data = sb.toString();

				br.close();
			} catch (Exception e) {
				Log.d("[EndMapaActivity]Excepcion descargando ruta: ",
						e.toString());
			} finally {
				// iStream is null here if the connection failed.
				try {
					if (iStream != null)
						iStream.close();
					// If the URL could not be opened, urlConnection is still null here, and the
					// resulting exception is caught by the inner catch.
					urlConnection.disconnect();
				} catch (Exception e) {
					Log.d("[EndMapaActivity]Excepcion descargando ruta: ",
							e.toString());
				}
			}
			return data;
		}

		// Para mantener los objetos que sirven para poder generar la InfoRuta
		List<List<HashMap<String, String>>> routes = null;
		ArrayList<LatLng> points = null;
		PolylineOptions lineOptions = null;
		JSONObject jObject;

		// Executes in UI thread, after receiving the result from
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			// An empty result makes the JSONObject constructor throw. The exception is printed,
			// routes stays null, and no polyline is drawn.
			Log.i("ConsultarUrl", "ResultadO: " + result.length());
			try {
				jObject = new JSONObject(result);
				DirectionsJSONParser parser = new DirectionsJSONParser();
				// se parsea el json a un array de punto de lugares
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Verificar si se pudo obtener la ruta - la ruta se carga en la
			// variable routes
			if (routes != null && !routes.isEmpty()) {
				// Recorrer cada tramo de la ruta
				for (int indice = 0; indice < routes.size(); indice++) {
					// points and lineOptions are replaced on each pass, so only the last route's
					// points reach addPolyline below.
					points = new ArrayList<LatLng>();
					lineOptions = new PolylineOptions();

					// se obtiene el tramo de la ru que se esta recorriendo
					List<HashMap<String, String>> path = routes.get(indice);

					// Recorremos los lugares que tiene cada tramo
					for (int indicePunto = 0; indicePunto < path.size(); indicePunto++) {
						HashMap<String, String> point = path.get(indicePunto);

						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);
						points.add(position);
					}

					// Se adiciona a un array todos los puntos del tramo
					lineOptions.addAll(points);
					lineOptions.width(4);
					lineOptions.color(Color.GREEN);
				}

				Log.i("PanicoActivity", "Calculando distancia final...");

				Location inicio = new Location("Inicio");
				Location fin = new Location("Fin");

				// The polyline is stored in the activity so that resetEstado can remove it later.
				polyline_cliente = map.addPolyline(lineOptions);
			}
		}
	}
    
    // Metodo que genera la URL de consulta de ruta a la API de Google
    private String getDirectionsUrl(LatLon origin, LatLon dest,
            List<LatLon> l_waypoints) {

        // Puntos de partida
        String str_origin = "origin=" + origin.getLatitud() + ","
                + origin.getLongitud();

        // Lugar de destino
        String str_dest = "destination=" + dest.getLatitud() + ","
                + dest.getLongitud();

        // Sensor habilitado
        String sensor = "sensor=false";
        // Builds the Google Directions web service query. For example, origin (-12.05,-77.04) and
        // destination (-12.1,-77.0) with no waypoints give
        // "origin=-12.05,-77.04&destination=-12.1,-77.0&sensor=false", with each coordinate
        // written as Java string concatenation prints its type.
        String parameters;

        // si tiene puntos intermedios
        if (l_waypoints != null) {
            // Each waypoint adds "lat,lng|", so the list ends with a trailing bar.
            String waypoints = "waypoints=";
            for (LatLon ll : l_waypoints)
                waypoints += ll.getLatitud() + "," + ll.getLongitud() + "|";

            // Building the parameters to the web service
            parameters = str_origin + "&" + str_dest + "&" + sensor + "&"
                    + waypoints;
        } else {
            parameters = str_origin + "&" + str_dest + "&" + sensor;
        }

        // Formato json
        String output = "json";

        // Se genera la URL de A el servicio web
        String url = "http://maps.googleapis.com/maps/api/directions/" + output
                + "?" + parameters;

        return url;
    }
    
    /**
     * Looks through the running services for a service whose fully qualified class name equals
     * that of `clase`. Passing Integer.MAX_VALUE lists them without a limit.
     */
    private boolean isServiceRunning(Class clase) {
    	ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (clase.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
