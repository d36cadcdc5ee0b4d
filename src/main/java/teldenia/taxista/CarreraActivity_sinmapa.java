/*
 * Shows one taxi ride to the driver and drives it through its states. The ride comes from the
 * application's ride manager, or else is fetched from the web service by its code. Rendering waits
 * for the Google Play services location client to connect, and onConnected or onStart starts it.
 * The driver's actions (arrived, client boarded, ride finished) call the web service in an
 * AsyncTask, set the new state on the manager's active ride, and call onCambioEstado to redraw.
 * onCambioEstado shows the panel for the state, switches the location service mode, and leaves for
 * another screen once a ride is cancelled or finished. A side menu can start a panic capture that
 * photographs with the rear and front cameras and then starts the panic service.
 */
package teldenia.taxista;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import teldenia.taxista.adapter.ParadasPagerAdapter;
import teldenia.taxista.camera.CameraPreview;
import teldenia.taxista.interfaces.ICambioEstadoListener;
import teldenia.taxista.interfaces.IReintento;
import teldenia.taxista.manager.CarreraManager;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.servicio.ServicioPanico;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.FotoPanico;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.ReintentoTimerTask;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.SubCarrera;
import teldenia.taxista.util.Util;
import teldenia.taxista.ws.CarreraWS;

/**
 * Clase que muestra todos los datos y acciones de una carrera
 * 
 */
public class CarreraActivity_sinmapa extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, ICambioEstadoListener{
	
	/**
	 * Log tag shared by every log call in this class, including the inner classes.
	 */
	private static final String TAG = "CarreraActivity";
	
	private static final Integer MARGIN_TOP = 160;
	private static final Integer MARGIN_BOTTOM = 60;
	
	//////////////////
	// ELEMENTOS UI //
	//////////////////
	
	// Layouts
	private LinearLayout botones_esptax_layout;
	/**
	 * Along with botones_esptax_layout, these button panels are all hidden by resetEstado, and
	 * then onCambioEstado shows at most one of them, chosen by the ride state.
	 */
	private LinearLayout botones_espcli_layout;
	private LinearLayout botones_encurso_layout;
	/**
	 * Hidden by onCambioEstado when the ride is a call ride (isLlamada), because such a ride has
	 * no client data to show.
	 */
	private RelativeLayout info_cliente_layout;
	private RelativeLayout enrutamiento_layout;
	
	private TextView nombre_cliente_lbl;
	private TextView precio_lbl;
	/**
	 * In-screen message label that only mostrarMensajeToast shows and hides.
	 */
	private TextView toast_lbl;
	
	/**
	 * Pending hide task and the Handler it was posted on. Both are null whenever no hide is
	 * scheduled, and both are cleared together before a new message is posted.
	 */
	private Runnable toast_runnable;
	private Handler toast_handler;
	
	private ViewPager paradas_pager;	// Viewpager para navegar por las paradas
	/**
	 * Rebuilt from scratch on every render of the waiting-for-taxi or reservation state and in
	 * mostrarParadaFinal, so old pages never carry over.
	 */
	private ParadasPagerAdapter paradas_adapter;

	private Menu menu;
	
	/**
	 * Opens external turn-by-turn navigation through startNavigationMode.
	 */
	private ImageButton location_btn;
	private ImageButton voice_btn;
	
	/////////////
	// OBJETOS //
	/////////////
	
	private Carrera carrera;
	private ProgressDialog procesDialog;
	/**
	 * Ride code. It is taken from the intent extra and overridden by saved state, and
	 * cargarCarrera replaces it with the active ride's code. Every web service call and the
	 * ride-recording location service use it.
	 */
	private int co_carrer;
	/**
	 * Its connection gates onCambioEstado. It connects in onStart and disconnects in onStop, so
	 * every return to the foreground runs through onConnected again.
	 */
	private LocationClient mLocationClient;
	/**
	 * Counts error screens shown with retry since the last cargarCarrera. At 0 the next failure
	 * retries automatically after a countdown; after that the driver has to press a button.
	 */
	private int intento_obtcar;					// Intento de obtencion de la carrera
	/**
	 * State of the current panic capture: the id of each camera, the per-camera state and the
	 * saved file paths. A new object replaces it each time comenzarProcesoAlerta runs.
	 */
	private FotoPanico foto_panico;
	
	/**
	 * Set true by onConnected. cargarCarrera and the fetch callback check it so that they only
	 * render once the location client has connected.
	 */
	private boolean gps_connected = false;
	private boolean shouldStart = false;
	/**
	 * Full-screen layer shown behind the side menu; a tap on it closes the menu.
	 */
	private RelativeLayout block_menu;
	private RelativeLayout contenedor_menu_layout;

	/**
	 * Kept as a field so that the reply to the corporate-data request can close the popup once it
	 * succeeds.
	 */
	private AlertDialog dialogo_gym;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate()");
		setContentView(R.layout.carrera);
		// A session in ESTADO_NUEVA means there is no driver data, so the screen cannot work and
		// the else branch redirects.
		if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA){
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				co_carrer = extras.getInt("co_carrer");
			}
			// Saved state is read after the intent extra, so after a recreation it takes priority
			// over the extra.
			if(savedInstanceState != null && savedInstanceState.containsKey("co_carrer")){
				co_carrer = savedInstanceState.getInt("co_carrer");
			}
			Log.i(TAG, "co_carrer: "+co_carrer);
			// The activity serves as context, connection callback and failure listener, so
			// onConnected and onConnectionFailed below receive the results.
			mLocationClient = new LocationClient(this, this, this);
			
			// UI
			botones_esptax_layout = (LinearLayout) findViewById(R.id.botones_esptax_layout);
			botones_espcli_layout = (LinearLayout) findViewById(R.id.botones_espcli_layout);
			botones_encurso_layout = (LinearLayout) findViewById(R.id.botones_encurso_layout);
			info_cliente_layout = (RelativeLayout) findViewById(R.id.info_cliente_layout);
			enrutamiento_layout = (RelativeLayout) findViewById(R.id.enrutamiento_layout);
			nombre_cliente_lbl = (TextView) findViewById(R.id.nombre_cliente_lbl);
			precio_lbl = (TextView) findViewById(R.id.precio_lbl);
			toast_lbl = (TextView) findViewById(R.id.toast_lbl);
			paradas_pager = (ViewPager) findViewById(R.id.paradas_pager);
			location_btn = (ImageButton) findViewById(R.id.location_btn);
			voice_btn = (ImageButton) findViewById(R.id.voice_btn);
			block_menu = (RelativeLayout) findViewById(R.id.block_menu);
			// The blocking layer and the menu button together make a toggleable side menu; see
			// abrirMenu and cerrarMenu.
			block_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cerrarMenu();
				}
			});
			contenedor_menu_layout = (RelativeLayout) findViewById(R.id.contenedor_menu_layout);
			findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					abrirMenu();
				}
			});
			
			location_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startNavigationMode();
				}
			});
			// The home/up button is enabled, but the shown code has no handler for it.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			shouldStart = true;
			
			// Mantener la pantalla encendida
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else{
			Log.i(TAG, "No hay datos en sesion.");
			// Volver al launcher
			Log.i(TAG, "Se volera al launcher");
			// NEW_TASK with CLEAR_TOP, plus CLEAR_TASK where available, empties the back stack so
			// that Back cannot return to this screen. CLEAR_TASK only exists from Honeycomb on,
			// which is why the version check is there.
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Opens an external maps view for the current leg. It is refused while the driver is waiting
	 * for the client to board.
	 */
	public void startNavigationMode(){
		if(carrera.getEstado_carrera() != CarreraManager.ESTADO_ESPERA_CLIENTE){
			// The subride returned for 1 supplies both the pickup point and the destination of the
			// route.
			SubCarrera sc = carrera.getSubCarrera(1);
			String url_nav = "";
			if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_TAXISTA){
				// The start point is the last known location. Without one it is left out, and the
				// maps app routes from where the device is.
				Location last_loc = mLocationClient.getLastLocation();
				url_nav = "http://maps.google.com/maps?"
						+ (last_loc != null ? "saddr="+last_loc.getLatitude()+","+last_loc.getLongitude()+"&" : "")
						+ "daddr="+sc.getLatlng_ini().getLatitud()+","+sc.getLatlng_ini().getLongitud();
			}
			else{
				// In the other allowed states the route runs from this subride's start to its
				// destination, for example saddr=lat1,lng1&daddr=lat2,lng2.
				url_nav = "http://maps.google.com/maps?"
						+ "saddr="+sc.getLatlng_ini().getLatitud()+","+sc.getLatlng_ini().getLongitud()
						+ "&daddr="+sc.getLatlng_des().getLatitud()+","+sc.getLatlng_des().getLongitud();
			}
			Log.d(TAG, "URL de navegacion: "+url_nav);
			// ACTION_VIEW with a maps URL lets the system pick whichever installed app handles it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_nav));
			startActivity(intent);
		}
		else{
			Toast.makeText(this, "Tienes que comenzar la carrera para iniciar la navegación.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Carga la carrera activa, el codigo de carrera activo, o una carrera recibida como parametro (en ese orden de prioridad).
	 */
	public void cargarCarrera(){
		Log.i(TAG, "Cargando carrera");
		// Extraccion de la carrera
		Carrera car = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
		if(car != null){
			Log.i(TAG, "Existe carrera activa");
			this.carrera = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
			this.co_carrer = this.carrera.getCo_carrer();
			// If the location client is not connected yet, no render happens here; onConnected
			// renders later because carrera is then set.
			if(gps_connected){
				onCambioEstado();
			}
		}
		// Codigo de carrera activa almacenado
		else if(((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva() != null){
			Log.i(TAG, "Existe el codigo de carrera activa");
			this.co_carrer = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva();
			// The counter is reset so that the first failure of this fetch gets the automatic
			// countdown retry.
			intento_obtcar = 0;
			obtenerCarrera();
		}
		else if(this.co_carrer > 0){
			Log.e(TAG, "Existe cco_carrer enviado como parametro");
			intento_obtcar = 0;
			obtenerCarrera();
		}
		else{
			// With no source at all, nothing is fetched and only a toast appears; the screen keeps
			// its current layout.
			Log.e(TAG, "No existe nada");
			Toast.makeText(this, "Hubo un error, no se pudo cargar la carrera", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Obtiene la carrera a partir de lo obtenido en cargarCarrera
	 */
    public void obtenerCarrera(){
    	Log.i(TAG, "obtenerCarrera()");
		// Indeterminate, non-cancelable dialog that blocks input until the web service replies. It
		// is dismissed first thing in onPostExecute.
		this.procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
		AsyncTask<Integer, Object, ResponseWS> procesAsyncTask = new AsyncTask<Integer, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS res){
				Log.i(TAG, "Hubo respuesta del WS");
				procesDialog.dismiss();
				// Any status other than 200 or 204 counts as a connection problem and shows the
				// error screen with retry.
				if(res.getResponse_code() != HttpStatus.SC_OK && res.getResponse_code() != HttpStatus.SC_NO_CONTENT){
					mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion), true);
				}
				else{
					// A 200 or 204 reply without a body falls through to the generic app error,
					// also with retry.
					if(res.getResponse() != null){
						try{
							Log.i(TAG, "Se pudo obtener la carrera");
							findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
							findViewById(R.id.error_layout).setVisibility(View.GONE);
							
							// The response object is turned into a string before parsing, whatever
							// its runtime type.
							JSONObject j_carrera = new JSONObject(""+res.getResponse());
							armarCarreraFromJson(j_carrera);
							// The stop count is derived from the list that armarCarreraFromJson
							// filled, e.g. three subrides give 3.
							carrera.setNumero_paradas(carrera.getL_paradas().size());
							// Reservations are not stored as the active ride; any other state is
							// stored so the manager and state listeners can see it.
							if(carrera.getEstado_carrera() != CarreraManager.ESTADO_RESERVA){
								Log.d(TAG, "Se seteara la carrera activa!!!!");
								((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCarreraActiva(carrera);
							}
							
							if(gps_connected){
								onCambioEstado();
							}
							 
							Log.d(TAG, "------> Carrera por call: "+carrera.isLlamada());
						}
						catch(Exception ex){
							Log.d(TAG, "Error: "+ex);
							ex.printStackTrace();
							mostrarMensajeError(getResources().getString(R.string.mensaje_error_app), true);	
						}
					}
					else{
						mostrarMensajeError(getResources().getString(R.string.mensaje_error_app), true);
					}
				}
			}
			
			@Override
			protected ResponseWS doInBackground(Integer... params) {
				return CarreraWS.obtenerCarrera(params[0]); 
			}
		};
		// The ride code is the only parameter; doInBackground reads it as params[0].
		procesAsyncTask.execute(this.co_carrer);
	}
    
	/**
	 * Armar el Objeto carrera a partir de un JSONObject
	 * @param j_carrera		JSONObject obtenido en el WS
	 * @throws Exception
	 */
    public void armarCarreraFromJson(JSONObject j_carrera) throws Exception{
		carrera = new Carrera();
		carrera.setCo_carrer(j_carrera.getInt("co_carrer"));
		carrera.setEstado_carrera(j_carrera.getInt("co_estcar"));
		carrera.setVa_tarifa(j_carrera.getDouble("va_tarifa"));
		if(j_carrera.has("fe_reserv")){
			carrera.setFe_reserv(j_carrera.getLong("fe_reserv"));
		}
		// Si posee cliente, setear el objecto
		if(j_carrera.has("cliente")){
			JSONObject j_cli = j_carrera.getJSONObject("cliente");
			Persona cli = new Gson().fromJson(j_cli.toString(), Persona.class);
			carrera.setCliente(cli);
		}
		// Si posee taxista, setear el objecto
		if(j_carrera.has("taxista")){
			JSONObject j_tax = j_carrera.getJSONObject("taxista");
			Persona tax = new Gson().fromJson(j_tax.toString(), Persona.class);
			carrera.setTaxista(tax);
		}
		// Si posee parametro corporativo
		if(j_carrera.has("il_corgym")){
			carrera.setIl_corgym(j_carrera.getBoolean("il_corgym"));
		}
		
		// Extraccion de la/las subcarreras (paradas)
		JSONArray j_sub = j_carrera.getJSONArray("l_paradas");
	    // A TypeToken keeps the generic List<SubCarrera> type, which erasure would lose, so that
	    // Gson builds SubCarrera elements.
	    Type listType = new TypeToken<List<SubCarrera>>() {}.getType();
	    List<SubCarrera> l_sub = new Gson().fromJson(j_sub.toString(), listType);
		carrera.setL_paradas(l_sub);
    }
    
    /**
     * Muestra mensaje cuando no haya cargado la carrera (el layout con el mensaje de error estara disponible en vez del de carrera) 
     * @param mensaje
     * @param set_reintento
     */
    public void mostrarMensajeError(String mensaje, boolean set_reintento){
    	// Swaps the ride layout for the error layout and sets the message. A retry re-runs
    	// obtenerCarrera, which restores the ride layout on success.
    	findViewById(R.id.principal_layout).setVisibility(View.GONE);
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.mensaje_error_lbl)).setText(mensaje);
		
		if(set_reintento){
			// First failure: ReintentoTimerTask counts down 5 in reintento_lbl and then re-runs
			// obtenerCarrera. Any later failure shows the manual retry button instead.
			if(this.intento_obtcar == 0){
				findViewById(R.id.reintento_lbl).setVisibility(View.VISIBLE);
				findViewById(R.id.reintento_btn).setVisibility(View.GONE);
				new ReintentoTimerTask(this, 5, (TextView)findViewById(R.id.reintento_lbl), new IReintento() {	
					@Override
					public void onReintento() {
						obtenerCarrera();
					}
				}).start();
			}
			else{
				findViewById(R.id.reintento_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.reintento_lbl).setVisibility(View.GONE);
				findViewById(R.id.reintento_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						obtenerCarrera();
					}
				});
			}
			// Example: the first failure (counter 0) retries on its own and raises the counter to
			// 1; if that retry also fails, the button appears.
			this.intento_obtcar ++;
		}
		else{
			// Without retry, both retry widgets are hidden and the countdown label is cleared.
			findViewById(R.id.reintento_lbl).setVisibility(View.GONE);
			findViewById(R.id.reintento_btn).setVisibility(View.GONE);
			((TextView)findViewById(R.id.reintento_lbl)).setText("");
		}
    }
    
    /**
     * Cancelar carrera
     * @param button
     */
    public void cancelarCarrera(View button){
    	// Only navigates to the requests screen with the cancelled-ride message and clears the
    	// task; no web service call or change to the stored ride happens here.
    	Intent intent = new Intent(this, SolicitudesActivity.class);
    	intent.putExtra("no_mensaj", getResources().getString(R.string.mensaje_carrera_cancelada));
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	}
    	startActivity(intent);
    	finish();
    }
    
    /**
     * Accion cuando el taxista se encuentre delante de la direccion del cliente
     * @param button
     */
    public void esperarCliente(View button){
		// Asks for confirmation, then reports arrival at the pickup through the web service and
		// moves the ride to waiting-for-client.
		new AlertDialog.Builder(this)
		.setTitle(null)
		.setMessage("¿Ya llego a la ubicación del cliente?")
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// Si es reserva y aun no llega a la hora seleccionada: mostrar mensaje de que falta X tiempo para comenzar
	        	if(carrera.getFe_reserv() != null 
	        			&& carrera.getFe_reserv() > 0 
	        			&& carrera.getFe_reserv() - new Date().getTime() > 900000L){
	        		// Integer division gives whole minutes. Example: 40 minutes to go gives
	        		// time_left 40, and the message says 25 minutes, which is how long until the
	        		// 15-minute window opens.
	        		Long time_left = (carrera.getFe_reserv() - new Date().getTime()) / (60*1000); // minutos que faltan
	        		mostrarMensajeToast("Puedes comenzar la carrera dentro de "+ (time_left - 15) +" minutos.", 60000);
	        	}
	        	else{
	    			procesDialog = ProgressDialog.show(CarreraActivity_sinmapa.this, null, "Espere unos segundos...", true, false);
	    			AsyncTask<Integer, Integer, Boolean> procesAsyncTask = new AsyncTask<Integer, Integer, Boolean>() {
	    				@Override
	    				protected void onPostExecute(Boolean result){
	    					procesDialog.dismiss();
	    					if(result){
	    						// Actualizar estado de carrera a esperando al cliente
	    						((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCarreraActiva(carrera);
    							((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ESPERA_CLIENTE);
	    						onCambioEstado();
	    					}
	    					else{
	    						Toast.makeText(CarreraActivity_sinmapa.this, "Al parecer ahiu un problema de conexion, intentalo nuevamente.", Toast.LENGTH_LONG).show();
	    					}
	    				}

	    				@Override
	    				protected Boolean doInBackground(Integer... params) {
	    					// The ride code is read from the field, because execute is called with
	    					// no parameters.
	    					return CarreraWS.esperaCliente(co_carrer); 
	    				}
	    			};
	    			procesAsyncTask.execute();
	        	}
	        }
	     })
	     .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// Cancel the alert box and go back to the application
	        	dialog.dismiss();
	        }
	     })
	     .show();
    }
    
    /**
     * Accion cuando el cliente aborde la unidad
     * @param view
     */
    public void abordoCliente(View view){
		// After confirmation, corporate rides collect extra data in the popup first; all other
		// rides register boarding straight away. Exceptions are only logged.
		new AlertDialog.Builder(this)
	     .setTitle(null)
	     .setMessage("¿El cliente ya abordó?")
	     .setPositiveButton("Si", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	try{
	        		if(carrera.isIl_corgym()){
	        			mostrarPopupGYM();
	        		}
	        		else{
	        			regitrarAbordado();
	        		}
	        	}
	        	catch(Exception ex){
	        		Log.e(TAG, "Error: "+ex);
	        		ex.printStackTrace();
	        	}
	        }
	     })
	     .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// Cancel the alert box and go back to the application
	        	dialog.dismiss();
	        }
	     })
	     .show();
    }
    
    /**
     * Mostrar popup GYM (en caso la carrera sea corporativa)
     */
	public void mostrarPopupGYM(){
        // Builds a custom dialog from popup_gym. It has no built-in buttons, so the only way
        // forward is listo_btn after a successful request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
		View dialog_layout = inflater.inflate(R.layout.popup_gym, null);
        final EditText dni_dialog_txt = (EditText) dialog_layout.findViewById(R.id.dni_txt);
        final EditText op_dialog_txt = (EditText) dialog_layout.findViewById(R.id.op_txt);
        final EditText cc_dialog_txt = (EditText) dialog_layout.findViewById(R.id.cc_txt);
        Button listo_btn = (Button) dialog_layout.findViewById(R.id.listo_btn);
        listo_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dni = dni_dialog_txt.getText().toString();
				String op = op_dialog_txt.getText().toString();
				String cc = cc_dialog_txt.getText().toString();
				// All three fields must be non-empty; blank input shows a toast and the popup
				// stays open.
				if(!dni.isEmpty() && !op.isEmpty() && !cc.isEmpty()){
					regitrarDatosCorpor(dni, op, cc); 
				}
				else{
					Toast.makeText(CarreraActivity_sinmapa.this, "Se necesita rellenar los campos", Toast.LENGTH_LONG).show();
				}
			}
		});
        builder.setView(dialog_layout);
        // Stored so that regitrarDatosCorpor can close the popup only after the data was accepted.
        dialogo_gym = builder.create();
        dialogo_gym.show();
	}
	
	/**
	 * Registro de datos de corporativo
	 * @param co_docide	DNI
	 * @param co_ordpre	Orden de trabajo
	 * @param co_cencos	Centro de costos
	 */
	public void regitrarDatosCorpor(String co_docide, String co_ordpre, String co_cencos){
		// Sends the corporate data in the background. Once it is accepted, the popup closes and
		// boarding is registered.
		this.procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
		AsyncTask<String, Object, ResponseWS> procesAsyncTask = new AsyncTask<String, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS res){
				procesDialog.dismiss();
				// A null result counts as a connection error, the same as a status other than 200
				// or 204.
				if(res == null || (res.getResponse_code() != HttpStatus.SC_OK && res.getResponse_code() != HttpStatus.SC_NO_CONTENT)){
					Toast toast = Toast.makeText(getApplicationContext(), R.string.mensaje_error_conexion,  Toast.LENGTH_LONG);
	        		toast.show();
				}
				else{
					if(res.getResponse() != null){
						// Cerrar dialogo
						dialogo_gym.dismiss();
						regitrarAbordado();
					}
					else{
						Toast toast = Toast.makeText(getApplicationContext(), "No se ha podido registrar tus datos",  Toast.LENGTH_LONG);
			    		toast.show();
					}
				}
			}
			
			@Override
			protected ResponseWS doInBackground(String... params) {
				// FALTA IMPLEMENTAR
				return null; 
			}
		};
		procesAsyncTask.execute(co_docide, co_ordpre, co_cencos);
	}
	
	/**
	 * Regstrar abordaje (a hacia el WS)
	 */
    public void regitrarAbordado(){
		// Reports boarding for co_carrer. On success the manager's active ride moves to
		// ESTADO_ABORDADA and the screen redraws; on failure a toast asks the driver to try again.
		this.procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
		AsyncTask<Integer, Object, Boolean> procesAsyncTask = new AsyncTask<Integer, Object, Boolean>() {
			@Override
			protected void onPostExecute(Boolean res){
				if(res){
					Log.i(TAG, "Se pudo registrar el abordo");
					((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ABORDADA);
					onCambioEstado();
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), "Al parecer ahiu un problema de conexion, intentalo nuevamente.",  Toast.LENGTH_LONG);
		    		toast.show();
				}
				// The dialog is dismissed after the result is handled, on both branches.
				procesDialog.dismiss();
			}
			
			@Override
			protected Boolean doInBackground(Integer... params) {
				return CarreraWS.abordoCliente(params[0], false); 
			}
		};
		procesAsyncTask.execute(co_carrer);
    }

    
    /**
     * Preguntar al taxista si la carrera habia terminada, si es asi, se finalizara la carrera con el WS
     * @param view
     */
    public void finalCarrera(View view){
		// After confirmation, the ride is closed through the web service with the device's last
		// known coordinates. On success the state becomes ESTADO_TERMINADA, and onCambioEstado
		// then clears the ride and opens the finished-ride screen.
		new AlertDialog.Builder(this)
	     .setTitle(null)
	     .setMessage("¿Ya terminó la carrera?")
	     .setPositiveButton("Si", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        		try{
	        			// A failure to show or dismiss the progress dialog is logged and does not
	        			// stop the request.
	        			procesDialog = ProgressDialog.show(CarreraActivity_sinmapa.this, null, "Espere unos segundos...", true, false);
	        		}
	        		catch(Exception ex){
	        			Log.e(TAG, "OJO: error en el procesDialog: "+ex);
	        		}
	    			AsyncTask<Integer, Object, Boolean> procesAsyncTask = new AsyncTask<Integer, Object, Boolean>() {
	    				@Override
	    				protected void onPostExecute(Boolean res){
	    					if(res){
	    						Log.i(TAG, "Se pudo finalizar la carrera");
	    						((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_TERMINADA);
	    						onCambioEstado();
	    					}
	    					else{
		    					Toast toast = Toast.makeText(getApplicationContext(), "Al parecer hay un problema de conexion. Intentelo nuevamente",  Toast.LENGTH_LONG);
					    		toast.show();
	    					}
	    					try{
	    						procesDialog.dismiss();
	    					}
	    	        		catch(Exception ex){
	    	        			Log.e(TAG, "OJO: error en el procesDialog: "+ex);
	    	        		}
	    				}
	    				
	    				@Override
	    				protected Boolean doInBackground(Integer... params) {
	    					// The end coordinates come from the last known location, read on the
	    					// background thread. Without a connected client or a last location the
	    					// race is not closed, and the driver is asked to try again.
	    					Location loc = mLocationClient.isConnected() ? mLocationClient.getLastLocation() : null;
	    					if(loc == null){
	    						return false;
	    					}
	    					return CarreraWS.finalizarCarrera(params[0], 
	    							loc.getLatitude(),
	    		        			loc.getLongitude()); 
	    				}
	    			};
	    			procesAsyncTask.execute(co_carrer);
	        }
	     })
	     .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// Cancel the alert box and go back to the application
	        	dialog.dismiss();
	        }
	     })
	     .show();
    }
	
    ////////////////
    // GOOGLE API //
    ////////////////
    
    /**
     * Cuando se conecte al LocationClient
     * @param bundle
     */
    @Override
	public void onConnected(Bundle bundle) {
    	// Called after each connect(). With no ride yet it starts loading one; otherwise it
    	// redraws the ride already held.
    	Log.i(TAG, "LocationListener - conectado");
    	gps_connected = true;
    	if(carrera != null){
    		if(gps_connected){
    			Log.d(TAG, "Llamand0 a cambioestado en onConnected ");
    			onCambioEstado();
    		}
    	}
    	else{
			cargarCarrera();
    	}
    }

    /**
     * Cuando se desconecte el LocationClient
     */
    @Override
	public void onDisconnected() {
    	// Only logs; gps_connected stays as it was.
    	Log.i(TAG, "LocationListener - desconectado");
    }
    
    /**
     * Cuando haya un fallo con la conexion al LocationClient
     */
    @Override
	public void onConnectionFailed(ConnectionResult cr) {
    	// Only logs. With no connection the screen never renders and the ride is not loaded.
    	Log.i(TAG, "LocationListener - la conexion fallo");
    }
    
    ////////////////////////////
    // EVENTO CAMBIO DE ESTADO CARRERA //
    ////////////////////////////
    
	public int getCo_carrer() {
		// Exposes the current ride code to other classes.
		return co_carrer;
	}

	@Override
	public void onCambioEstadoListener() {
		// Called from outside when the ride state changes. It reloads this.carrera from the
		// manager's active ride and redraws.
		this.carrera = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
		onCambioEstado();
	}
    
    ////////////////////////////
    // EVENTO CAMBIO DE CARRERA //
    ////////////////////////////
    
    /**
     * Actualiza la pantalla y el servicio de locacion segun el estado de la carrera.
     */
    public void onCambioEstado(){
    	// Solo si el LocationClient ya se conecto
    	if(mLocationClient != null && mLocationClient.isConnected()){
    		// The whole redraw is skipped while the client is disconnected; onConnected or onStart
    		// calls it again later.
    		Log.d(TAG, "Carrera llamada? "+carrera.isLlamada());
    		
    		// Resetear estado
    		resetEstado();
    		
    		// For ordinary rides, the client's three name parts are joined with spaces through
    		// Util.stringNullizer, and the tariff is shown.
    		if(!carrera.isLlamada()){
    			// Se mostrara el nombre y la tarifa
    			this.nombre_cliente_lbl.setText(
    					Util.stringNullizer(carrera.getCliente().getNo_nombre())
    					+" "+Util.stringNullizer(carrera.getCliente().getNo_apepat())
    					+" "+Util.stringNullizer(carrera.getCliente().getNo_apemat()));
    			// "#.00" always gives two decimals and no forced leading zero, e.g. 12.5 gives
    			// "12.50" and 0.5 gives ".50".
    			DecimalFormat df = new DecimalFormat("#.00");
    			this.precio_lbl.setText("S/."+df.format(carrera.getVa_tarifa()));
    		}
    		else{
    			// Se ocultara el btn de info cliente, ya que no hay cliente
    			info_cliente_layout.setVisibility(View.GONE);
    		}
    		
    		
        	// Si la carrera esta en los estados 3 a 5 -> Iniciar el logeo de las coordenadas de la carrera
    		if(carrera.getEstado_carrera() >= CarreraManager.ESTADO_ESPERA_TAXISTA 
    				&& carrera.getEstado_carrera() <= CarreraManager.ESTADO_ABORDADA){
    			// Si existe el otro servicio de locacion, apagarlo y prender el de carrera
    			if(isServiceRunning(ServicioLocacion.class)){
    				// Any running ServicioLocacion is stopped first, so the start below creates a
    				// fresh instance with this intent's extras.
    				Log.i(TAG, "Parando servicio de locacion normal");
    				Intent intent = new Intent(this, ServicioLocacion.class);
    				stopService(intent);
    			}
    			// Inicar servicio de locacion pero a la vez qe registra la carrera
    			Log.i(TAG, "Iniciando servicio de locacion grabando carrera");
        		// The person code, co_estado true and the ride code put the service in
        		// ride-recording mode.
        		Intent intent = new Intent(this, ServicioLocacion.class);
        		intent.putExtra("co_person", ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
        		intent.putExtra("co_estado", true);
        		intent.putExtra("co_carrer", co_carrer);
        		startService(intent);
        	}
    		else{
    			// Si existe el servicio de carrera, apagarlo y prender el servicio normal
    			if(isServiceRunning(ServicioLocacion.class)){
    				Log.i(TAG, "Parando servicio de locacion normal");
    				Intent intent = new Intent(this, ServicioLocacion.class);
    				stopService(intent);
    			}
    			// Enviar solo la persona para que envie su ubicacion al webservice
    			Log.i(TAG, "iniciando servicio de locacion");
 			   	// Only the person code is sent, so the service only reports the driver's position.
 			   	Intent intent = new Intent(this, ServicioLocacion.class);
			   	intent.putExtra("co_person", ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
			   	startService(intent);
        	}
        	
    		// Segun el estado de la carrera, hara diferentes acciones
        	switch(carrera.getEstado_carrera()){
        	// Cancelled: the active ride is removed and the app returns to the requests list with
        	// the cancel message, with the task cleared so Back cannot return here.
        	case CarreraManager.ESTADO_CANCELADA:
        		// Si la carrera fue cancelada, entonces se mostrará el mensaje de vuelta al inicio
				((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();
				Intent i = new Intent(this, SolicitudesActivity.class);
				i.putExtra("no_mensaj", getResources().getString(R.string.mensaje_carrera_cancelada));
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivity(i);
				finish();
        		break;
        	// A reservation falls through to the same handling as waiting-for-taxi: the pickup
        	// panel and a single pickup page.
        	case CarreraManager.ESTADO_ESPERA_TAXISTA:
        	case CarreraManager.ESTADO_RESERVA:
    			new MarkerOptions()
    					.position(new LatLng(this.carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(), this.carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
    					.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_icon)).title("Tu cliente");
    			
    			// Mostrar panel 'botones_esptax_layout'
    			botones_esptax_layout.setVisibility(View.VISIBLE);
    			
    			// A new adapter replaces any earlier pages before the pickup page is added.
    			paradas_adapter = new ParadasPagerAdapter(getSupportFragmentManager());
    			
    			String direccion_inicio = "";
    			// Pickup text is built from optional parts. Example: avenida "Av A", numero 12,
    			// distrito "B", referencia "C" give "Av A 12, B \nC ". Empty avenida, distrito or
    			// referencia are skipped; numero is only checked for null.
    			direccion_inicio += (this.carrera.getSubCarrera(1).getDir_ini().getAvenida() != null 
    					&& !this.carrera.getSubCarrera(1).getDir_ini().getAvenida().isEmpty()) ? this.carrera.getSubCarrera(1).getDir_ini().getAvenida()+" " : "";
    			direccion_inicio += (this.carrera.getSubCarrera(1).getDir_ini().getNumero() != null) ? this.carrera.getSubCarrera(1).getDir_ini().getNumero()+", ": "";
    			direccion_inicio += (this.carrera.getSubCarrera(1).getDir_ini().getDistrito() != null 
    					&& !this.carrera.getSubCarrera(1).getDir_ini().getDistrito().isEmpty()) ? this.carrera.getSubCarrera(1).getDir_ini().getDistrito()+" ": "";
    			direccion_inicio += (this.carrera.getSubCarrera(1).getDir_ini().getReferencia() != null 
    					&& !this.carrera.getSubCarrera(1).getDir_ini().getReferencia().isEmpty()) ? "\n"+this.carrera.getSubCarrera(1).getDir_ini().getReferencia()+" ": "";
    			
    			this.paradas_adapter.addFragment(ParadaItemFragment.newInstance("Recógelo\nen", direccion_inicio, R.drawable.person_icon));
    			
    			// Setear el adapter
    			paradas_pager.setAdapter(paradas_adapter);
    			break;
        	// Finished: the active ride is removed and the finished-ride screen opens with the
        	// code and TIPO_CARRERA_FINALIZADA. The task is cleared and this screen is closed.
        	case CarreraManager.ESTADO_TERMINADA:
    			// Eliminar carrera activa
        		((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();
        		
				Intent finalizada_intent = new Intent(this, CarreraFinalizadaActivity.class);
				finalizada_intent.putExtra("co_carrer", co_carrer);
				finalizada_intent.putExtra("tipo", CarreraFinalizadaActivity.TIPO_CARRERA_FINALIZADA);
				finalizada_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finalizada_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					finalizada_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivity(finalizada_intent);
				finish();
        		break;
        	// Boarded: a 6-second message, the in-progress buttons and the destination pages.
        	case CarreraManager.ESTADO_ABORDADA:
				// Mostrar mensaje (duracion: 6 segundo) acerca de que el cliente ya ha abordado
				mostrarMensajeToast("Lleva al cliente a su destino.", 6000);
				// Ocultar panel y mostrar botones en curso
				botones_encurso_layout.setVisibility(View.VISIBLE);
				// Mostrar parada final
				mostrarParadaFinal();
        		break;
        	// Waiting for the client: a 10-second message, the client buttons and the destination
        	// pages.
        	case CarreraManager.ESTADO_ESPERA_CLIENTE:
				// Mostrar mensaje (duracion: 10 segundos) acerca de que se espere al cliente
				mostrarMensajeToast("Espera que el cliente aborde el vehículo y presiona Comnezar Carrera", 10000);
				// Ocultar panel y mostrar botones del cliente
				botones_espcli_layout.setVisibility(View.VISIBLE);
				// Mostrar parada final
				mostrarParadaFinal();
        		break;
        	}
    	}
    	else{
    		Log.e(TAG, "Se llamoa  onCambioEstado pero aun no esta conectado el locationclient");
    	}
    }

    /**
     * Builds one pager page per subride from its destination address, using the same address
     * assembly as the pickup text. The last page is labelled as the final stop with the drop-off
     * icon; earlier pages use "Parada" with the order and the icon from obtenerResourceParada.
     */
    private void mostrarParadaFinal() {
		paradas_adapter = new ParadasPagerAdapter(getSupportFragmentManager());
		for(int i=0 ; i<this.carrera.getL_paradas().size() ; i++){
			SubCarrera sc = this.carrera.getL_paradas().get(i);
			String direccion = "";
			direccion += (sc.getDir_des().getAvenida() != null && !sc.getDir_des().getAvenida().isEmpty()) ? sc.getDir_des().getAvenida()+" " : "";
			direccion += (sc.getDir_des().getNumero() != null) ? sc.getDir_des().getNumero()+", " : "";
			direccion += (sc.getDir_des().getDistrito() != null && !sc.getDir_des().getDistrito().isEmpty()) ? sc.getDir_des().getDistrito()+" " : "";
			direccion += (sc.getDir_des().getReferencia() != null && !sc.getDir_des().getReferencia().isEmpty()) ? "\n"+sc.getDir_des().getReferencia()+" " : "";
			
			if(i == this.carrera.getL_paradas().size()-1){
				this.paradas_adapter.addFragment(ParadaItemFragment.newInstance("Parada\nfinal", direccion, R.drawable.person_icon_bajada));
			}
			else{
				this.paradas_adapter.addFragment(ParadaItemFragment.newInstance("Parada "+sc.getOrden(), direccion, obtenerResourceParada(sc.getOrden())));
			}
		}
		// Setear el adapter
		paradas_pager.setAdapter(paradas_adapter);
		// Si hay mas de una parada, aplicar el pageChangeListener
		if(this.carrera.getL_paradas().size() > 1){
			paradas_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override
	            public void onPageScrolled(int i, float v, int i1) {
	            }

	            @Override
	            public void onPageSelected(int i) {
	            	Log.d(TAG, "NUm paradas: "+carrera.getL_paradas().size());
	            	Log.d(TAG, "Se cambio pager: "+i);
	            }

	            @Override
	            public void onPageScrollStateChanged(int i) {

	            }

	        });
		}
		else{
			paradas_pager.setOnPageChangeListener(null);
		}
    }
    
    /**
     * Llamar al cliente, si se tiene su telefono
     */
    public void llamarCliente(View view){
    	// ACTION_CALL dials straight away without the dialer confirming, which needs the call
    	// permission. An empty number does nothing.
    	Log.i(TAG, "Llamando a "+carrera.getCliente().getNu_telefo());
    	if(!carrera.getCliente().getNu_telefo().isEmpty()){
    		Intent callIntent = new Intent(Intent.ACTION_CALL);
        	callIntent.setData(Uri.parse("tel:"+carrera.getCliente().getNu_telefo()));
        	startActivity(callIntent);
    	}
    }
    
    //////////////////////
    // FUNCIONES GENERALES
    //////////////////////
    
    /**
     * Setea el estado de los paneles de la carrera activa
     */
    public void resetEstado(){
    	// Hides the state button panels; onCambioEstado calls this before showing the one that
    	// applies.
    	botones_esptax_layout.setVisibility(View.GONE);
		botones_espcli_layout.setVisibility(View.GONE);
		botones_encurso_layout.setVisibility(View.GONE);
    }
    
    /////////////////////
	// CICLO DE VIDA
	/////////////////////

	@Override
	protected void onStart(){
		// Registers this screen as the application's current activity and then connects the
		// location client; onConnected continues from there.
		super.onStart();
		((ApplicationPT)getApplicationContext()).setCurrent_activity(this);
		Log.d(TAG, "OnStart()");
		// Conexion al LocationClient (de ahi viene el evento onConnected)
		if(mLocationClient != null){
			// If the client is already connected, onConnected will not fire again, so the redraw
			// or the ride load happens here directly.
			if(!mLocationClient.isConnected()){
				mLocationClient.connect();
			}
			else{
				if(carrera != null){
		    		if(gps_connected){
		    			Log.d(TAG, "Llamand0 a cambioestado en onstart ");
		    			// si el locationclient ya estaba conectado y ya existen datos de la carrera
		    			onCambioEstado();
		    		}
					
				}
				else{
					cargarCarrera();
				}
			}
		}
	}
	
	@Override
	protected void onStop(){
		// Disconnecting here means the next onStart connects again and onConnected runs again.
		Log.d(TAG, "OnStop()");
		// Desconexion del LocationClient
		if(mLocationClient != null && mLocationClient.isConnected()){
			mLocationClient.disconnect();
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Only the ride code is kept; onCreate reads it back and the ride itself is reloaded.
		Log.i(TAG, "onSaveInstanceState() co_carrer: "+co_carrer);
        super.onSaveInstanceState(outState);
        outState.putInt("co_carrer", co_carrer);
    }

	@Override
	public void onBackPressed(){
		// Before the race is loaded (error screen, or GPS not connected yet) the press is ignored.
		if(carrera == null){
			return;
		}
		// Back leaves only for a reservation more than 15 minutes (900000 ms) away. Example: 20
		// minutes ahead gives 1200000 > 900000, so the screen closes with a slide animation. Rides
		// without fe_reserv, and reservations that are closer, ignore Back.
		Log.d(TAG, "onBackPressed - "+carrera.getFe_reserv());
		if(carrera.getFe_reserv() != null){
			Log.d(TAG, "onBackPressed - "+(carrera.getFe_reserv() - new Date().getTime()));
			if(carrera.getFe_reserv() - new Date().getTime() > 900000L){
				super.onBackPressed();
				overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
			}
		}
	}
	
	/**
	 * Compares the class name with every running service; Integer.MAX_VALUE asks for the whole
	 * list, without a limit.
	 */
	private boolean isServiceRunning(Class cla){
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
			if(cla.getName().equals(service.service.getClassName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Metodo para abrir o cerrar el menu
	 */
	public void abrirMenu(){
		// Toggles the menu: open closes it, and closed shows the menu and its blocking layer
		// together.
		if(contenedor_menu_layout.getVisibility() == View.VISIBLE){
			cerrarMenu();
		}
		else{
			block_menu.setVisibility(View.VISIBLE);
			contenedor_menu_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Metodo para cerrar el menu
	 */
	public void cerrarMenu(){
		// Hides the menu and the blocking layer together so they never get out of step.
		block_menu.setVisibility(View.GONE);
		contenedor_menu_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Captura el evento desde las opciones del menu
	 * @param view
	 */
	public void seleccionarMenu(View view){
		// Dispatches on the tapped view's id: panic starts the photo capture, the central item
		// dials a fixed number directly, and the inbox item opens BuzonEntradaActivity.
		if(view.getId() == R.id.menu_panico){
			comenzarProcesoAlerta();
		}
		else if(view.getId() == R.id.menu_central){
			Intent callIntent = new Intent(Intent.ACTION_CALL);
	    	callIntent.setData(Uri.parse("tel: 999000111"));
	    	startActivity(callIntent);
	    	
	    	overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
		}
		else if(view.getId() == R.id.menu_bandeja){
			Intent intent = new Intent(this, BuzonEntradaActivity.class);
	    	startActivity(intent);
	    	
	    	overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
		}
	}
	
	/**
	 * Se activará el proceso de toma de foto, como autopanico
	 */
	public void comenzarProcesoAlerta(){
		// Starts the panic sequence: it records the camera ids and captures rear and front photos
		// one after the other, and finalizarFotos starts the panic service when both are done.
		Log.i(TAG, "onOptionsItemSelected - panico");
		// Generar datos de pánico
		foto_panico = new FotoPanico();
		
		Log.i(TAG, ""+Camera.getNumberOfCameras());
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    // Each front-facing camera is recorded as front and every other one as rear, so with
	    // several of one kind the last index wins.
	    for ( int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++ ) {
	        Camera.getCameraInfo( camIdx, cameraInfo );
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
	        	foto_panico.setCamara_frontal_id(camIdx);
	        } 
	        else {
	        	foto_panico.setCamara_trasera_id(camIdx);
	        }
	    }
	    
	    FrameLayout preview_layout = (FrameLayout) findViewById(R.id.camera_preview);
	    
	    // Comenzar a tomar la foto trasera
	    if(foto_panico.getCamara_trasera_id() != null){
	    	Log.i(TAG, "Comenzar toma de foto con camara trasera");
	    	preview_layout.setVisibility(View.VISIBLE);
	    	tomarFoto(foto_panico.getCamara_trasera_id(), preview_layout, 500);
	    }
	    // Despues de 2 segundos, comenzar a tomar la foto frontal
	    if(foto_panico.getCamara_frontal_id() != null){
	    	Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Comenzar toma de foto con camara frontal");
					FrameLayout preview_layout = (FrameLayout) findViewById(R.id.camera_preview);
					preview_layout.setVisibility(View.VISIBLE);
					tomarFoto(foto_panico.getCamara_frontal_id(), preview_layout, 500);
				}
			}, 2000);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates menu_carrera and keeps a reference to the Menu in the field.
		Log.i(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_carrera, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	//////////////
	// UI
	//////////////

	/**
	 * Muestra un mensaje temporal en toast_lbl durante 'tiempo' milisegundos; si el mensaje es null, lo oculta
	 * @param mensaje
	 * @param tiempo
	 */
	public void mostrarMensajeToast(String mensaje, Integer tiempo){
		// A null message hides the label and cancels any pending hide. A non-null one cancels the
		// previous hide, shows the text and schedules a hide after 'tiempo' ms. Example: a 10 s
		// message replaced after 3 s by a 6 s one stays for 6 s from the replacement.
		if(mensaje == null){
			toast_lbl.setVisibility(View.GONE);
			if(toast_handler != null){
				toast_handler.removeCallbacks(toast_runnable);
				toast_handler = null;
				toast_runnable = null;
			}
		}
		else{
			if(toast_handler != null){
				toast_handler.removeCallbacks(toast_runnable);
				toast_handler = null;
				toast_runnable = null;
			}
			toast_lbl.setVisibility(View.VISIBLE);
			toast_lbl.setText(mensaje);
			toast_runnable = new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mostrarMensajeToast(null ,null);
						}
					});
				}
			};
			// new Handler() binds to the calling thread's looper, so this must be called on the UI
			// thread, as the current callers all are.
			toast_handler = new Handler();
			toast_handler.postDelayed(toast_runnable, tiempo);
		}
	}
	
	private int obtenerResourceParada(int orden){
		// Orders 1 to 3 get their own icon; any other order, 0 and negatives included, gets
		// ic_parada_4.
		int res_id = R.drawable.ic_parada_1;
		switch(orden){
		case 1:
			res_id = R.drawable.ic_parada_1;
			break;
		case 2:
			res_id = R.drawable.ic_parada_2;
			break;
		case 3:
			res_id = R.drawable.ic_parada_3;
			break;
		default:
			res_id = R.drawable.ic_parada_4;
			break;
		}
		return res_id;
	}
	
    /**
     * Crear preview y tomar foto a partir de la camara
     * @param id_camara : id de la camara deseada a usar
     * @param preview_layout : FrameLayout donde estará el preview
     * @param delay : Delay para tomar la foto
     */
    public void tomarFoto(Integer id_camara, FrameLayout preview_layout, long delay){
		// Opens the camera and adds a CameraPreview to the layout, then after 'delay' ms
		// CameraHandler takes the shot. If opening fails, that camera is marked failed and
		// finalizarFotos checks whether the capture is over.
		try{
			Camera camara = Camera.open(id_camara);
			Log.i(TAG, "Abrio camara id: "+id_camara);
			// Mostrar preview de la foto
			CameraPreview mPreview = new CameraPreview(this, camara, preview_layout);
			preview_layout.addView(mPreview);

			Handler h = new Handler();
			h.postDelayed(new CameraHandler(preview_layout, camara, id_camara), delay);
		}
		catch(Exception e){
			Log.e(TAG, "Error abrir camara frontal: "+e.getLocalizedMessage());
			e.printStackTrace();
			foto_panico.setEstadoById(id_camara, FotoPanico.ESTADO_FALLIDO);
			finalizarFotos();
		}
    }
    
    /**
     * Finaliza la obtencion de las fotos desde las camaras
     */
	public void finalizarFotos(){
		// The capture counts as finished when no camera with a known id is still
		// ESTADO_PROCESANDO. It is called after each camera ends, so the panic service starts once
		// the last one finishes.
		Log.i(TAG, "Se llamo a finalizar fotos");
		// Verificar si es que llegaron las dos fotos
		boolean termino = true;
		if(foto_panico.getCamara_frontal_id() != null && foto_panico.getEstado_frontal() == FotoPanico.ESTADO_PROCESANDO){
			termino = false;
		}
		if(foto_panico.getCamara_trasera_id() != null && foto_panico.getEstado_trasera() == FotoPanico.ESTADO_PROCESANDO){
			termino = false;
		}
		
		// Si ya terminaron las fotos, entonces se debe de empezar el servicio panico
		if(termino){
			Log.i(TAG, "Y efectivamente ya terminaron las fotos");
			Intent i2 = new Intent(this, ServicioPanico.class);
			// The panic service gets the person and session codes, the last known coordinates when
			// there are any, and the path of each photo that was saved.
			i2.putExtra("co_person", ((ApplicationPT)getApplication()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
			i2.putExtra("co_Sesion", ((ApplicationPT)getApplication()).getSesion_manager().getSesion().getCo_sesion());
			Location loc = mLocationClient.getLastLocation();
			if(loc != null){
				i2.putExtra("gr_latitu", loc.getLatitude());
				i2.putExtra("gr_longit", loc.getLongitude());
			}
			if(foto_panico.getPath_frontal() != null){
				i2.putExtra("foto_frontal_path", foto_panico.getPath_frontal());
			}
			if(foto_panico.getPath_trasera() != null){
				i2.putExtra("foto_trasera_path", foto_panico.getPath_trasera());
			}
			startService(i2);
		}
	}
	
	/**
	 * Delayed caller para tomar foto desde la camara
	 */
	public class CameraHandler implements Runnable{
		/**
		 * Runnable posted per camera that holds that camera's opened Camera, its preview layout
		 * and its id, so the delayed shot acts on the right device.
		 */
		FrameLayout preview_layout;
		Camera camara;
		int id_camara;
		public CameraHandler(FrameLayout preview_layout, Camera camara, int id_camara){
			this.preview_layout = preview_layout;
			this.camara = camara;
			this.id_camara = id_camara;
		}
		@Override
		public void run() {
			try{
				Log.i(TAG, "A tomar la foto");
				// Ocultar preview
				preview_layout.setVisibility(View.GONE);
				
				// Tomar la foto y guardarla
				camara.takePicture(null, null, new Camera.PictureCallback() {

					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						// The file name uses the current time in milliseconds, so the two photos
						// of one panic get different files inside the application's image
						// directory.
						String path = ApplicationPT.IMAGE_DIRECTORY_PATH + File.separator + "panico_"+(new Date()).getTime()+".jpg";
						int estado = FotoPanico.ESTADO_TERMINADO;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try{
							Log.i(TAG, "Tamaño inicial: "+data.length);
							Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
							int width, height = 0;
							// The rear photo is scaled to 40% and saved as JPEG quality 60; the
							// front one to 60% and quality 70. Example: a 3264×2448 rear frame
							// becomes 1306×979.
							if(Integer.valueOf(id_camara).equals(foto_panico.getCamara_trasera_id())){
								width = (int)Math.round(bm.getWidth()*0.4);
								height = (int)Math.round(bm.getHeight()*0.4);
							}
							else{
								width = (int)Math.round(bm.getWidth()*0.6);
								height = (int)Math.round(bm.getHeight()*0.6);
							}
							Log.i(TAG, "width: "+bm.getWidth()+" -> "+width);
							Log.i(TAG, "width: "+bm.getHeight()+" -> "+height);
							Bitmap bm_scaled = Bitmap.createScaledBitmap(bm, width, height, false);
							
							// Reducir calidad dependiendo de  camara
							if(Integer.valueOf(id_camara).equals(foto_panico.getCamara_trasera_id())){
								bm_scaled.compress(Bitmap.CompressFormat.JPEG, 60, baos);
							}
							else{
								bm_scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos);
							}
							
							Log.i(TAG, "Tamaño final: "+baos.size());
							FileOutputStream outStream = new FileOutputStream(path);
							outStream.write(baos.toByteArray());
							outStream.close();
							Log.d(TAG, "Termino de tomar la foto");
						}
						catch(Exception e){
						    Log.e(TAG, "Error manejando la captura de la camara: " + e.getMessage());
						    e.printStackTrace();
						    estado = FotoPanico.ESTADO_FALLIDO;
						}
						
						// Liberar la memoria del objecto camera
						camara.release();
				        camara = null;
				        
				        // Setear estado de fotos
				        foto_panico.setEstadoById(id_camara, estado);
				        
						// The path is stored only on success, so finalizarFotos only sends files
						// that were written.
						if(estado == FotoPanico.ESTADO_TERMINADO){
					        // Guardar el path del archivo
					        foto_panico.setPathById(id_camara, path);
						}
						finalizarFotos();
					}
				});
			}
			catch(Exception ex){
				Log.e(TAG, "Error tomando la foto: "+ex);
				ex.printStackTrace();
				// Error en la camara: se libera
				camara.release();
				foto_panico.setEstadoById(id_camara, FotoPanico.ESTADO_FALLIDO);
				finalizarFotos();
			}
		}
	}
}
