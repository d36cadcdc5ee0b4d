/*
 * Runs the taxi driver's screen for one trip (carrera). It loads the trip from the application's
 * CarreraManager or fetches it by code through CarreraWS, then shows buttons, client data and stop
 * pages for the trip's state, and moves the trip forward through web service calls. Control meets
 * in onCambioEstado, which acts only while the LocationClient is connected. onConnected, onStart,
 * cargarCarrera, obtenerCarrera and each successful state call lead there. The same method picks
 * the ServicioLocacion mode and leaves for another activity once the trip is finished or
 * cancelled. A panic menu action takes rear and front photos through CameraHandler and starts
 * ServicioPanico once no photo is still processing.
 */
package teldenia.taxista;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import teldenia.taxista.util.CorporIte;
import teldenia.taxista.util.DatosGYM;
import teldenia.taxista.util.FotoPanico;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.ReintentoTimerTask;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.SubCarrera;
import teldenia.taxista.util.Util;
import teldenia.taxista.ws.CarreraWS;
import teldenia.taxista.ws.CorporWS;

/**
 * Receives the LocationClient connection callbacks and the ICambioEstadoListener notification.
 * Each of these ends in loading the trip or redrawing it, so the screen follows both the GPS
 * connection and outside state changes.
 */
public class CarreraActivity   extends ActionBarActivity implements 
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, ICambioEstadoListener {

    		
	private static final String 
		TAG = "CarreraActivity";
	
	private static final Integer 
		MARGIN_TOP = 160,
		MARGIN_BOTTOM = 60;
	

	/**
	 * Holds the menu inflated in onCreateOptionsMenu.
	 */
	private Menu menu;

// Objetos seteados desde el extra del intent que inicia la activity
	   private int 
	   	co_carrer;
	   
	   /**
	    * Set to true in onConnected. cargarCarrera and obtenerCarrera call onCambioEstado only
	    * when it is true, so a trip loaded before the first connection is drawn later by
	    * onConnected.
	    */
	   private boolean gps_connected = false;
	    
// Labels y layouts
	   private LinearLayout 
	   		botones_esptax_layout,
	   		botones_encurso_layout,
	   		botones_espcli_layout;
	   
	   private RelativeLayout
	   		contenedor_menu_layout,
	   		info_cliente_layout;
	   
	   private TextView 
			nombre_cliente_lbl,
			precio_lbl,
			reserva_lbl,
			carrera_lbl,
			comentario_lbl,
			titulo_lbl;
	   
	   private EditText value_txt;
	   
	   private ViewPager paradas_pager;
	   
// Otras variables
		
		private ProgressDialog procesDialog;
		/**
		 * Counts failed trip loads shown by mostrarMensajeError. At 0 the next error starts an
		 * automatic countdown retry; above 0 it shows a manual retry button. cargarCarrera resets
		 * it to 0 before each fresh fetch.
		 */
		private int intento_obtcar;
		
		/**
		 * Created only in onCreate's session branch, so it stays null when the activity is leaving
		 * for the launcher. onStart and onStop check for null before using it.
		 */
		private LocationClient mLocationClient;
		
		/**
		 * Becomes true only after every view has been bound in onCreate. The queued startup load
		 * checks it, so without a session it never touches the unbound views.
		 */
		private boolean shouldStart= false;

		private final Handler handler = new Handler();

		/**
		 * Null until cargarCarrera takes the manager's active trip or armarCarreraFromJson builds
		 * a new one. Almost every button handler and onCambioEstado dereference it.
		 */
		private Carrera carrera;

		private ParadasPagerAdapter paradas_adapter;
		
		/**
		 * A new instance is made on each panic press and tracks the camera ids, states and file
		 * paths for that round of photos.
		 */
		private FotoPanico foto_panico;
	   
		@Override
		public boolean onOptionsItemSelected(MenuItem item) 
		{
			// Menu actions: refresh reloads the trip by its current code, panic starts the photo
			// flow, and any other item goes to the superclass.
			switch(item.getItemId()) {
			case R.id.action_actualizarcarrera:
				// The toast shows before the request finishes. intento_obtcar is not reset here,
				// so a failed refresh after an earlier failure shows the manual retry button
				// rather than the countdown.
				MsActualizar();obtenerCarrera();
				break;
			case R.id.action_panico:
				comenzarProcesoAlerta();
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			return true;
		}
		
		private void MsActualizar()
		{
			Toast.makeText(this,"Se actualizó tu carrera...!",Toast.LENGTH_SHORT).show();
		}	
		
		/**
		 * Metodo que se llama cuando se crea la activity
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			// Reads the session, the trip code and the views. Loading the trip is deferred to a
			// runnable queued on the UI thread.
			super.onCreate(savedInstanceState);
			Log.d(TAG,"OnCreate()");
			
/// Seteando contentview para poder trabajar los elementos
			setContentView(R.layout.carrera);
			
/// Obtener la carrera desde un hilo aparte al iniciar
			new Thread(new Runnable()
	            {
	                public void run()
	                { 
	                       // The runnable is posted from a background thread while onCreate is
	                       // still running on the main thread, so it runs only after onCreate
	                       // returns and shouldStart already has its final value. The thread then
	                       // sleeps two minutes and ends without posting again, so the load runs
	                       // once per onCreate.
	                       runOnUiThread(new Runnable()
	                       {  public void run()
	                    	   { if(shouldStart){ // Sin sesion la activity ya se cierra hacia el launcher
	                    	   cargarCarrera();
	                    	   MsActualizar();}}
	                       });
	                       try {
	                         Thread.sleep(120000);
	                       }
	                       catch (InterruptedException ex) {
	                       }
	                }
	            }).start();
			
			// Any session state other than ESTADO_NUEVA counts as an existing session.
			// ESTADO_NUEVA sends the user back to the launcher.
			if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado()!=SesionManager.ESTADO_NUEVA){
			
/// Obteniendo el codigo de carrera
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					// The trip code first comes from the intent extra. A value saved by
					// onSaveInstanceState, checked next, overrides it after the activity is
					// recreated.
					co_carrer= extras.getInt("co_carrer");
				}
				if (savedInstanceState != null) {
				    if (savedInstanceState.containsKey("co_carrer")) {
				        co_carrer = savedInstanceState.getInt("co_carrer");
				    }
				}
				// The LocationClient built next uses this activity for both its connection and
				// failure callbacks. It only connects in onStart, and onConnected then loads or
				// redraws the trip.
				Log.i(TAG, "co_carrer: "+co_carrer);
				
/// Obteniendo el LocationClient
				mLocationClient = new LocationClient(this, this, this);
				
/// Obteniendo todo los componentes visuales	
			   
				   
				   botones_esptax_layout= (LinearLayout) findViewById(R.id.botones_esptax_layout);
				   botones_espcli_layout= (LinearLayout) findViewById(R.id.botones_espcli_layout);
				   botones_encurso_layout= (LinearLayout) findViewById(R.id.botones_encurso_layout);
				   
				   info_cliente_layout= (RelativeLayout) findViewById(R.id.info_cliente_layout);
				   
				   nombre_cliente_lbl= (TextView) findViewById(R.id.nombre_cliente_lbl);
					precio_lbl= (TextView) findViewById(R.id.precio_lbl);
					reserva_lbl= (TextView) findViewById(R.id.reserva_lbl);
					comentario_lbl= (TextView) findViewById(R.id.comentario_lbl);
					carrera_lbl= (TextView) findViewById(R.id.carrera_lbl);
					titulo_lbl= (TextView) findViewById(R.id.titulo_lbl);
					
					paradas_pager= (ViewPager) findViewById(R.id.paradas_pager);
					
					contenedor_menu_layout= (RelativeLayout) findViewById(R.id.contenedor_menu_layout);
				    
			// Mostrar el boton de regreso
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					
					// Set last, so the queued load in the thread above runs only after all fields
					// it uses have been bound.
					shouldStart= true;
				
			} else { // No existe una sesion, parámetros no validos
				Log.i(TAG, "No hay datos en sesion.");
				Log.i(TAG,"Se volera al launcher");
				
			    // With no session the activity opens LauncherActivity, clears the back stack and
			    // finishes.
			    Intent intent = new Intent(this, LauncherActivity.class); 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices rely on
				// CLEAR_TOP and NEW_TASK alone.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivity(intent);
				finish();
			}
		}

		/**
		 * Redimensionando los 3 botones para cada estado posible
		 */
		private void cambiarSizeBotones() 
		{
			// Sizes the three bottom buttons as equal squares inside middle_layout. It runs 200 ms
			// after onStart because before layout getWidth and getHeight return 0.
			int h_tot= findViewById(R.id.middle_layout).getHeight();
			int w_tot= findViewById(R.id.middle_layout).getWidth();
			
			// Example, assuming dpToPx(20) gives 40 px: a 1080 px wide, 300 px tall layout gives
			// (1080-40)/3 = 346 px. The height limit is 300-40 = 260 px, so the buttons end up 260
			// px square.
			int w_views= (w_tot- Util.dpToPx(20))/3; // Se descuentan 20dp de margen
			
			if(w_views> h_tot-Util.dpToPx(20)) // El ancho no debe superar el alto disponible
				w_views= h_tot-Util.dpToPx(20);
			
			Log.d(TAG,"Cambiando size de botones: w_tot: "+w_tot+" - h_tot: "+h_tot+" - new_width: "+w_views);
			
		/* Botón telefonico */
			@SuppressWarnings("deprecation")
			RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams(findViewById(R.id.telefono_layout).getLayoutParams());
			// All three buttons start from a copy of telefono_layout's params, then take the same
			// square size. Only their alignment rules differ: left, horizontal centre and right,
			// each centred vertically.
			rl.width= w_views;
			rl.height= w_views;
			// Poner la vista en el extremo izquiero
			rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl.addRule(RelativeLayout.CENTER_VERTICAL);
			findViewById(R.id.telefono_layout).setLayoutParams(rl);
			
		/* Botón central */
			@SuppressWarnings("deprecation")
			RelativeLayout.LayoutParams rl_2= new RelativeLayout.LayoutParams(findViewById(R.id.telefono_layout).getLayoutParams());
			rl_2.width= w_views;
			rl_2.height= w_views;
			// Poner la vista en el centro
			rl_2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl_2.addRule(RelativeLayout.CENTER_VERTICAL);
			findViewById(R.id.central_layout).setLayoutParams(rl_2);
			
		/* Botón Mapa */
			@SuppressWarnings("deprecation")
			RelativeLayout.LayoutParams rl_3= new RelativeLayout.LayoutParams(findViewById(R.id.telefono_layout).getLayoutParams());
			rl_3.width= w_views;
			rl_3.height= w_views;
			// Poner la vista en el extremo derecho
			rl_3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl_3.addRule(RelativeLayout.CENTER_VERTICAL);
			findViewById(R.id.mapa_layout).setLayoutParams(rl_3);
		}
		
		
		/**
		 * Metodo que se llama cuando se presiona el boton de navegación
		 */
		public void startNavigationMode()
		{
			// Navigation opens only when the trip is not waiting for the client to board. In that
			// state the driver gets a toast instead.
			if(carrera.getEstado_carrera()!=CarreraManager.ESTADO_ESPERA_CLIENTE){ // 4: esperando que el cliente aborde

				// Uses the first sub-trip only: its start point while the driver heads to pick up,
				// and its destination in every other state.
				SubCarrera sc= carrera.getSubCarrera(1);
				Location last_loc= mLocationClient.getLastLocation();
				// The route starts at the last known location. Without a fix the start is left
				// out, and the maps app routes from where the device is.
				String saddr= last_loc!= null? "saddr="+last_loc.getLatitude()+","+last_loc.getLongitude()+"&": "";
				
				String url_nav;
				// Estados 3 y 8: se navega hacia el punto de recojo
				if(carrera.getEstado_carrera()==CarreraManager.ESTADO_ESPERA_TAXISTA || carrera.getEstado_carrera()==CarreraManager.ESTADO_RESERVA){
					// Builds a maps URL with an optional saddr and a daddr of
					// "latitude,longitude". Android resolves it through ACTION_VIEW to whatever
					// app handles the URL.
					url_nav= "http://maps.google.com/maps?"+saddr
					+"daddr="+sc.getLatlng_ini().getLatitud()+","+sc.getLatlng_ini().getLongitud();
				} else {
					url_nav= "http://maps.google.com/maps?"+saddr
					+"daddr="+sc.getLatlng_des().getLatitud()+","+sc.getLatlng_des().getLongitud();
				}
				
		    	Log.d(TAG,"URL de navegacion: "+url_nav);
		    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url_nav));
		    	startActivity(intent);
			} else {
				Toast.makeText(CarreraActivity.this, "Tienes que comenzar la carrera para iniciar la navegación.", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Metodo para empezar a cargar la carrera en esta activity
		 */
		public void cargarCarrera()
		{
			Log.i(TAG, "Cargando carrera");
			// The trip is looked up in this order: an active trip object in the manager, then an
			// active trip code in the manager, then a co_carrer from the intent or saved state. If
			// none exists, only an error toast is shown.
			Carrera car= ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
			if(car!= null)
			{
				Log.i(TAG, "Existe carrera activa");
		    	// The trip object is taken as-is from the manager, and its code replaces
		    	// co_carrer. Later web service calls then use the code of the trip actually shown.
		    	carrera= ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
		    	co_carrer= carrera.getCo_carrer();

				// Before the first GPS connection nothing is drawn here. onConnected draws the
				// trip once it is set.
				if(gps_connected)
		    		onCambioEstado();
		    	
			} else {
				if(((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva()!= null){
					Log.i(TAG, "Existe el codigo de carrera activa");
					co_carrer= ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva();
		    		intento_obtcar= 0;
		    		obtenerCarrera();
				} else if(co_carrer> 0){
					Log.e(TAG, "Existe cco_carrer enviado como parametro");
					intento_obtcar= 0;
		    		obtenerCarrera();
				} else {
					Log.e(TAG, "No existe nada");
					Toast.makeText(this, "Hubo un error, no se pudo cargar la carrera", Toast.LENGTH_LONG).show();
				}
				
			}
		}
		
		/**
		 * Metodo para obtener la carrera con el ws 
		 */
		public void obtenerCarrera()
		{
			Log.i(TAG, "obtenerCarrera()");
			
			// Fetches the trip by co_carrer in the background. onPostExecute rebuilds carrera on
			// the UI thread.
			AsyncTask<Integer, Object, ResponseWS> tarea= new AsyncTask<Integer, Object, ResponseWS>(){
				
				protected ResponseWS doInBackground(Integer... params){
					return CarreraWS.obtenerCarrera(params[0]);
				}
				
				 // HTTP 200 and 204 count as success. A success with a null response body shows
				 // the application error panel with retry instead of the connection error.
				 protected void onPostExecute(ResponseWS res) {
					 Log.i(TAG, "Hubo respuesta del WS");
					// Si ocurrio un error de comunicacion
			        	if(res.getResponse_code()!= 200 && res.getResponse_code()!=204 )
			        		mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion),true);
			        	else {
			        		
			        		if(res.getResponse()!=null){
				        		try {
				        			// Obtener la carrera del WS
				        			Log.i(TAG, "Se pudo obtener la carrera");
				        			// Switches back from the error panel to the main layout before
				        			// parsing, so a retry that succeeds hides the earlier error.
				        			findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
				        			findViewById(R.id.error_layout).setVisibility(View.GONE);
				        			
				        			// Concatenating with "" turns the response object into the
				        			// JSON text that JSONObject parses.
				        			JSONObject j_carrera= new JSONObject(""+res.getResponse());
				        			
				        			armarCarreraFromJson(j_carrera);
				        			
				        			// numero_paradas is taken from the parsed stop list. For
				        			// example, three stops give 3.
				        			carrera.setNumero_paradas(carrera.getL_paradas().size());
				        			// Reservations are not stored as the manager's active trip.
				        			// Every other state replaces the active trip with the freshly
				        			// fetched one.
				        			if(carrera.getEstado_carrera()!= CarreraManager.ESTADO_RESERVA){
				        				Log.d(TAG,"Se seteara la carrera activa!!!!");
				        				((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCarreraActiva(carrera);
				        			}
				        			if(gps_connected)
			        					onCambioEstado();
				        			Log.d(TAG,"------> Carrera por call: "+carrera.isLlamada());
				        		} catch (Exception ex){
				        			Log.d(TAG, "Error: "+ex);
									ex.printStackTrace();
									mostrarMensajeError(getResources().getString(R.string.mensaje_error_app),true);
				        		}
			        		}else{
			        			mostrarMensajeError(getResources().getString(R.string.mensaje_error_app),true);
			        		}
			        	}
				 }
			};
			
			tarea.execute(co_carrer);
		}
		
		/**
		 * Metodo para obtener la carrera a partir de un objeto json
		 */
		public void armarCarreraFromJson(JSONObject j_carrera)
			throws Exception
		{
			// Rebuilds carrera from the service JSON. co_carrer, co_estcar, va_tarifa and
			// l_paradas are required: getInt, getDouble or getJSONArray throw when one is missing,
			// and obtenerCarrera catches that and shows the application error. All other fields
			// are read only when has() finds them.
			carrera= new Carrera();
			
			carrera.setCo_carrer(j_carrera.getInt("co_carrer"));
			carrera.setEstado_carrera(j_carrera.getInt("co_estcar"));
			carrera.setVa_tarifa(j_carrera.getDouble("va_tarifa"));
			
			if(j_carrera.has("fe_reserv"))
				carrera.setFe_reserv(j_carrera.getLong("fe_reserv"));
			
			// The client and driver objects are mapped by Gson straight from their JSON text into
			// Persona.
			if(j_carrera.has("cliente")){	
				JSONObject j_cli= j_carrera.getJSONObject("cliente");
				Persona cli= new Gson().fromJson(j_cli.toString(), Persona.class);
				carrera.setCliente(cli);
			}
			
	// datos taxista posibles si es llamada
			if(j_carrera.has("taxista")){	
				JSONObject j_tax= j_carrera.getJSONObject("taxista");
				Persona tax= new Gson().fromJson(j_tax.toString(), Persona.class);
				carrera.setTaxista(tax);
			}
			
	// Campos posibles de corporites
			if(j_carrera.has("il_corite"))
				carrera.setIl_corite(j_carrera.getBoolean("il_corite"));
			if(j_carrera.has("il_vertax"))
				carrera.setIl_vertax(j_carrera.getBoolean("il_vertax"));
			
	// Campos posibles de GYM
			if(j_carrera.has("co_docide") && j_carrera.has("co_ordpre") && j_carrera.has("co_cencos")){
				// The GYM data is built only when co_docide, co_ordpre and co_cencos are all
				// present. If any one is missing, datos_gym is left unset.
				DatosGYM gym= new DatosGYM();
				gym.setCo_docide(j_carrera.getString("co_docide"));
				gym.setCo_ordpre(j_carrera.getString("co_ordpre"));
				gym.setCo_cencos(j_carrera.getString("co_cencos"));
				carrera.setDatos_gym(gym);
			}
			
	// Campos posibles de CONNECTA
			if(j_carrera.has("v_no_coment"))
				carrera.setV_no_coment(j_carrera.getString("v_no_coment"));
			if(j_carrera.has("no_corpor"))
				carrera.setNo_corpor(j_carrera.getString("no_corpor"));
	
			
			JSONArray j_sub= j_carrera.getJSONArray("l_paradas");
			// The TypeToken subclass keeps the List<SubCarrera> element type at runtime. Without
			// it Gson could not know the element type of a generic List.
			Type listType = new TypeToken<List<SubCarrera>>() {}.getType();
			List<SubCarrera> l_sub = new Gson().fromJson(j_sub.toString(), listType);
			carrera.setL_paradas(l_sub);
			
		}
		
		/**
		 * Muestra un mensaje de error
		 * @param reintentar Si debe o no en mostrar el botón de reintento
		 */
		public void mostrarMensajeError(String men, boolean reintentar)
		{
			
			// Hides the main layout, shows the error panel and sets up retry according to
			// intento_obtcar.
			findViewById(R.id.principal_layout).setVisibility(View.GONE);
			findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
			
			((TextView)findViewById(R.id.mensaje_error_lbl)).setText(men);

			if(reintentar)
			{
				// First failure: the countdown label runs a ReintentoTimerTask built with 5 and
				// the label. It calls obtenerCarrera through onReintento without any tap.
				if(intento_obtcar== 0){
					findViewById(R.id.reintento_lbl).setVisibility(View.VISIBLE);
					findViewById(R.id.reintento_btn).setVisibility(View.GONE);
					
					// The retry always calls obtenerCarrera. This is also true when the panel was
					// opened by obtenerDatosCorite, so retrying reloads the trip rather than the
					// corporate items.
					new ReintentoTimerTask(this,5,(TextView) findViewById(R.id.reintento_lbl),new IReintento(){
						@Override
						public void onReintento() {
							obtenerCarrera();
						}										
					}).start();
				} else {
					// From the second failure on, retrying waits for a tap on the button.
					findViewById(R.id.reintento_btn).setVisibility(View.VISIBLE);
					findViewById(R.id.reintento_lbl).setVisibility(View.GONE);
					findViewById(R.id.reintento_btn).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							obtenerCarrera();
						}
					});
				}
				// Example: the first error moves the counter from 0 to 1 and retries
				// automatically. The second error sees 1, shows the button and moves the counter
				// to 2.
				intento_obtcar++;
			} else {
				findViewById(R.id.reintento_lbl).setVisibility(View.GONE);
				findViewById(R.id.reintento_btn).setVisibility(View.GONE);
				((TextView) findViewById(R.id.reintento_lbl)).setText("");
			}
		}

		/** Botones de la carrera **/
	
		/**
		 * Deja la carrera que la central cancelo (push de estado 7)
		 */
		public void cancelarCarrera(final View button)
		{
		    	((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();
		    	// Removes the manager's active trip and opens SolicitudesActivity with the
		    	// cancellation message, clearing the back stack. This is the same exit
		    	// onCambioEstado takes for ESTADO_CANCELADA.
		    	Intent intent = new Intent(this, SolicitudesActivity.class);
		    	intent.putExtra("no_mensaj", getResources()
    					.getString(R.string.mensaje_carrera_cancelada));
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
		    	startActivity(intent);
		    	finish();
		}

		/**
		 * Para decir que está esperando al cliente
		 */
		public void esperarCliente(final View button)
		{
			
			// Asks for confirmation before telling the service the driver has arrived at the
			// pickup point.
			new AlertDialog.Builder(CarreraActivity.this)
		    	.setTitle(null)
			    .setMessage("¿Ya llego a la ubicación del cliente?")
			    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
			        // A reservation can start only 15 minutes (900000 ms) before its time. A
			        // missing or zero fe_reserv skips this rule.
			        public void onClick(DialogInterface dialog, int which) { 
			        	// Una reserva solo puede comenzar 15 minutos antes de su hora
			        	if(carrera.getFe_reserv()!= null && carrera.getFe_reserv()> 0 &&
			        			(carrera.getFe_reserv()- (new Date()).getTime())> 15*60000){
			        		// Minutes are cut by integer division. Example: 40.5 minutes left
			        		// gives 40, and the toast says the trip can start in 25 minutes.
			        		Long time_left= (carrera.getFe_reserv()- (new Date()).getTime())/60000;
			        		Toast.makeText(CarreraActivity.this, "Puedes comenzar la carrera dentro de "+(time_left-15)+" minutos.", Toast.LENGTH_LONG).show();
			        	} else {
			        		// The progress dialog is modal and can't be cancelled. onPostExecute
			        		// dismisses it whatever the result.
			        		procesDialog= ProgressDialog.show(CarreraActivity.this, null, "Espere unos segundos...", true, false);
			        		
			        		AsyncTask<Integer, Integer, Boolean> tarea= new AsyncTask<Integer, Integer, Boolean>(){
			        			
			        			protected Boolean doInBackground(Integer... params){
			        				// The field co_carrer is sent, because execute() is called
			        				// with no arguments and params is empty.
			        				return CarreraWS.esperaCliente(co_carrer);
			        			}
			        			
			        			protected void onPostExecute(Boolean result){
			        				procesDialog.dismiss();
			        				// On success the trip becomes the manager's active trip,
			        				// marked ESPERA_CLIENTE, and the screen is redrawn. On failure
			        				// a connection toast is shown and the state stays as it was.
			        				if(result){
			        					((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCarreraActiva(carrera);
			        					((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ESPERA_CLIENTE);
								    	
			        					onCambioEstado();
							    	} else {
							    		Toast toast = Toast.makeText(CarreraActivity.this,"Al parecer ahiu un problema de conexion, intentalo nuevamente.",Toast.LENGTH_LONG);
									    toast.show();
							    	}
			        			}
			        			
			        		};
			        		
			        		tarea.execute();
			        	}
			        }})
			     .setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				 })
			    .show();
		}

		/**
		 * Se llama cuando el cliente ya abordo el vehículo
		 */
		public void abordoCliente(final View view)
		{
			// Asks for confirmation, then registers boarding. Corporate trips that need
			// verification go through the item popup first.
			new AlertDialog.Builder(CarreraActivity.this)
	    	.setTitle(null)
		    .setMessage("¿El cliente ya abordó?")
		    .setPositiveButton("Si", new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) {
					try {
			        	// The popup path applies only when both il_vertax and il_corite are true.
			        	// Every other trip registers boarding directly.
			        	if(carrera.isIl_vertax() && carrera.isIl_corite()){
			        		Log.e(TAG,"corporite obtenido es1:  " + corporite);
			        		
			        		// When the items are already loaded and an item was filled in, the
			        		// popup opens again and that last item is sent again. Otherwise the
			        		// items are fetched first.
			        		if(carrera.getCorite()!= null && corporite!= null){
			        			mostrarPopupCorite();
								regitrarDatosCorpor();
							} else {
								obtenerDatosCorite();
								Log.e(TAG,"corporite obtenido es2:  " + corporite);
							}
			        	} else {
			        		regitrarAbordado();
			        	}
					} catch(Exception ex){
						Log.e(TAG, "Error: "+ex);
						ex.printStackTrace();
					}
		        }
		     })
		     .setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			 })
		    .show();
		}

		public void obtenerDatosCorite()
		{
			Log.i(TAG, "obtenerDatosCorite()");
			// Fetches the corporate items for co_carrer. The progress dialog closes as soon as any
			// response arrives.
			procesDialog= ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
			
			new AsyncTask<Integer, Object, ResponseWS>(){
				
				protected ResponseWS doInBackground(Integer... params){
					return CorporWS.obtenerPopupCorpor(co_carrer);
				}
				
				protected void onPostExecute(ResponseWS res) {
					Log.i(TAG, "Hubo respuesta del WS");
					procesDialog.dismiss();
					
			// Si ocurrio un error de comunicacion
			        	if(res.getResponse_code()!= 200 && res.getResponse_code()!=204 )
			        		mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion),true);
			        	else {
			        		if(res.getResponse()!=null){
				        		try {
					// Obtener los corites del WS
									JSONArray j_o = new JSONArray(""+res.getResponse());
									// Stores the item array on the trip. mostrarPopupCorite builds
									// one input row from each element.
									carrera.setCorite(j_o);
									
				        		} catch (Exception ex){
				        			Log.d(TAG, "Error: "+ex);
									ex.printStackTrace();
									mostrarMensajeError(getResources().getString(R.string.mensaje_error_app),true);
				        		}
			        		}
							// The popup opens after any 200 or 204 response, including after a
							// parse error. With no items stored, mostrarPopupCorite registers
							// boarding directly.
							mostrarPopupCorite();
			        	}
				}
			}.execute();
		}
		
		/**
		 * Kept as a field so the ready and cancel handlers, and the cancel task's onPostExecute,
		 * can dismiss the popup.
		 */
		private AlertDialog dialogo_corite;
		/**
		 * The item last built in the ready handler. regitrarDatosCorpor reads it at call time.
		 */
		private CorporIte corporite=null;

		public void mostrarPopupCorite()
		{
			// Without loaded items there is nothing to ask, so boarding is registered right away.
			if(carrera.getCorite()!=null){

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				LayoutInflater inflater= getLayoutInflater();
				View dialog_layout= inflater.inflate(R.layout.popup_corite, null);
				
				// Each element must have no_corite, va_corite and co_corite. If a key is missing,
				// the exception is logged and that row is skipped while the others are still
				// added.
				for(int i=0; i< carrera.getCorite().length(); i++){
					try { 
						View item_view= inflater.inflate(R.layout.item_popup_corite, null); 
						
						((TextView)item_view.findViewById(R.id.label_txt)).setText(carrera.getCorite().getJSONObject(i).getString("no_corite"));
						((EditText)item_view.findViewById(R.id.value_txt)).setText(carrera.getCorite().getJSONObject(i).getString("va_corite"));
						// The item code is kept as the EditText's tag. The ready handler reads it
						// back to know which item each typed value belongs to.
						item_view.findViewById(R.id.value_txt).setTag(carrera.getCorite().getJSONObject(i).getInt("co_corite"));
						
						((LinearLayout)dialog_layout.findViewById(R.id.item_container)).addView(item_view);
					
					} catch(Exception ex){ Log.e(TAG, "Error", ex); }
				}
				
				((Button)dialog_layout.findViewById(R.id.listo_btn)).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each item's value (tag co_corite, the typed text) is sent before the boarding.
						LinearLayout items= (LinearLayout) dialog_layout.findViewById(R.id.item_container);
						// Each row sends its own request. corporite is rebuilt for each row, and
						// regitrarDatosCorpor copies its code and value before returning, so one
						// row's request does not carry another row's values.
						for(int i=0; i< items.getChildCount(); i++){
							EditText value= (EditText) items.getChildAt(i).findViewById(R.id.value_txt);
							corporite= new CorporIte();
							corporite.setCo_corite((Integer) value.getTag());
							corporite.setVa_corite(value.getText().toString());
							regitrarDatosCorpor();
						}
						// Boarding is registered once every item request has been started. It does
						// not wait for their results.
						regitrarAbordado();
						
						dialogo_corite.dismiss();
					}
				});

				((Button)dialog_layout.findViewById(R.id.cancelar_btn)).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Cancelling from the popup cancels the whole trip after a second
						// confirmation.
						new AlertDialog.Builder(CarreraActivity.this)
				    	.setTitle(null)
					    .setMessage("Se cancelará la carrera\n¿Estas seguro?")
					    .setPositiveButton("Si", new DialogInterface.OnClickListener() { 
					        public void onClick(DialogInterface dialog, int which) {
					        	procesDialog= ProgressDialog.show(CarreraActivity.this, null, "Espere unos segundos...", true, false);
					        	
								AsyncTask<String,Object,Boolean> tarea= new AsyncTask<String,Object,Boolean>(){
									
									protected Boolean doInBackground(String... params){
										return CarreraWS.cancelarCarrera(co_carrer);
									}
									
									// A null or false result leaves the popup open and shows a
									// connection toast. On success the trip is set to
									// ESTADO_CANCELADA, and onCambioEstado leaves for
									// SolicitudesActivity.
									protected void onPostExecute(Boolean res) {
										procesDialog.dismiss();
										
									  // Si ocurrio un error de comunicacion
								        	if(res== null|| res== false){
								        		Context context = getApplicationContext();
								        		int duration = Toast.LENGTH_LONG;

								        		Toast toast = Toast.makeText(context, R.string.mensaje_error_conexion, duration);
								        		toast.show();
								        	} else {
								        		dialogo_corite.dismiss();
								        		carrera.setEstado_carrera(CarreraManager.ESTADO_CANCELADA);
								        		onCambioEstado();
								        	}
									}
								};
								
								tarea.execute();
					        }
					     })
					     .setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
						 })
					    .show();
					}
				});

				builder.setView(dialog_layout);
				
				dialogo_corite= builder.create();
				dialogo_corite.show();
				
			} else {
				//se registra el abordado de una vez
				regitrarAbordado();
			}
		}
		
		public void regitrarDatosCorpor() 
		{
			// The value is copied into a final local on the UI thread. The trip code and item code
			// go in through execute(), so later changes to corporite do not affect this request.
			final String va_corite= corporite.getVa_corite();
			AsyncTask<Integer, String, ResponseWS> tarea = new AsyncTask<Integer,String, ResponseWS>()
			{
				protected ResponseWS doInBackground(Integer... params)
				{
					return CorporWS.insertarDatosCorite(params[0], params[1], va_corite);
				}
				
				protected void onPostExecute(ResponseWS res)
				{
					try {
				// Si la insercion fue correcta
			        	if( (res.getResponse_code()== 200 || res.getResponse_code() == 204) && res.getResponse() != null){
			        		Log.i(TAG, "se inserto corites: "+res.getResponse());
			        	}
					} catch (Exception ex){
						Log.e(TAG, "ERROR: "+ex);
						ex.printStackTrace();
					}
				}
			};
			
			tarea.execute(carrera.getCo_carrer(),corporite.getCo_corite());
		}
		
		/**
		 * Se registra el abordado a traves del ws
		 */
		public void regitrarAbordado()
		{
			// Registers boarding for co_carrer. The boolean false argument is passed as it stands.
			procesDialog= ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
			
			AsyncTask<Integer, Object, Boolean> tarea= new AsyncTask<Integer, Object, Boolean>(){
				
				protected Boolean doInBackground(Integer... params){

					
					return CarreraWS.abordoCliente(params[0], false);
					
				}
				
				protected void onPostExecute(Boolean res){
					// On success the manager's active trip moves to ESTADO_ABORDADA and the screen
					// is redrawn. On failure a toast is shown and the state is kept.
					if(res){
						Log.i(TAG, "Se pudo registrar el abordo");
						((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ABORDADA);
						onCambioEstado();
			    	} else {
				  	  	Toast toast = Toast.makeText(getApplicationContext(),"Al parecer ahiu un problema de conexion, intentalo nuevamente.",Toast.LENGTH_LONG);
				  	  	toast.show();
				  	}
					procesDialog.dismiss();
				}
			};
			
			tarea.execute(co_carrer);
		}

		/**
		 * Se llama cuando ya finalizó la carrera
		 */
		public void finalCarrera(final View view)
		{
			// Asks for confirmation, then closes the trip with the device's last known position.
			new AlertDialog.Builder(CarreraActivity.this)
		    	.setTitle(null)
			    .setMessage("¿Ya terminó la carrera?")
			    .setPositiveButton("Si", new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int which) {
			        	try {
					    	// Showing the dialog is wrapped in try, and so is its dismissal later.
					    	// An exception from either is logged and the request still runs.
					    	procesDialog= ProgressDialog.show(CarreraActivity.this, null, "Espere unos segundos...", true, false);
			        	} catch(Exception ex) {
			        		Log.e(TAG, "OJO: error en el procesDialog: "+ex);
			        	}
				   		
			        	AsyncTask<Integer, Object, Boolean> tarea= new AsyncTask<Integer, Object, Boolean>(){
							
							protected Boolean doInBackground(Integer... params){
								// The closing position is read on the background thread from the
								// last location. Without a connected LocationClient or a fix the
								// trip is not closed, and the driver is asked to try again.
								Location loc= mLocationClient.isConnected()? mLocationClient.getLastLocation(): null;
								if(loc== null)
									return false;
								return CarreraWS.finalizarCarrera(params[0], loc.getLatitude(), loc.getLongitude());
							}
							
							protected void onPostExecute(Boolean res){
								// On success the manager's trip becomes ESTADO_TERMINADA.
								// onCambioEstado then opens CarreraFinalizadaActivity and finishes
								// this screen.
								if(res){
									Log.i(TAG, "Se pudo finalizar la carrera");
									((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_TERMINADA);
				    	        	onCambioEstado();
				    	        } else {
				    	        	  Toast toast = Toast.makeText(getApplicationContext(),"Al parecer hay un problema de conexion. Intentelo nuevamente",Toast.LENGTH_LONG);
				    	        	  toast.show();
				    	        }
								try {
									procesDialog.dismiss();
								} catch(Exception ex) {
					        		Log.e(TAG, "OJO: error en el procesDialog: "+ex);
					        	}
							}
						};
						
						tarea.execute(co_carrer);
			        }
			     })
			     .setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				 })
			    .show();
		}
		
	/**
	 * Se llama cuando el GPS se conecto
	 */
	public void onConnected(Bundle bundle) 
	{
		Log.i(TAG, "LocationListener - conectado");
		// From here on cargarCarrera and obtenerCarrera may draw the trip themselves.
		gps_connected= true;
		
  		// With a trip already loaded the screen is redrawn. Otherwise the load starts now and
  		// draws when it finishes.
  		if(carrera!= null){
    		if(gps_connected) {
     			Log.d(TAG, "Llamand0 a cambioestado en onConnected ");
    			onCambioEstado();
    		}
		} else {
			cargarCarrera();
		}
	}

	/**
	 * Se llama cuando el GPS se desconecto
	 */
	public void onDisconnected() {
		Log.i(TAG, "LocationListener - desconectado");
	}

	/**
	 * Callback - on conexion failed
	 */
	public void onConnectionFailed(ConnectionResult cr) 
	{
		Log.i(TAG, "LocationListener - la conexion fallo");
	}

	 public int getCo_carrer(){
	   	return co_carrer;
	   }

	@Override
	public void onCambioEstadoListener() 
	{
		// Takes the trip again from the manager before redrawing, so a state changed elsewhere is
		// what gets shown.
		carrera = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();

		onCambioEstado();
	}
	
	
	public void onCambioEstado()
	{
		// Does nothing unless the LocationClient is connected. A call made too early is dropped,
		// and onConnected or onStart draws the screen later.
		if ( mLocationClient!= null && mLocationClient.isConnected())
		{
			Log.d(TAG, "Carrera llamada? "+carrera.isLlamada());
			// Hides all three button groups, so only the group chosen by the switch below is
			// visible.
			resetEstado();
			
			// Client details are shown only when isLlamada is false. Otherwise the whole client
			// panel is hidden.
			if(!carrera.isLlamada())
			{
				// A null or blank phone number hides the phone button.
				if(carrera.getCliente().getNu_telefo()== null || carrera.getCliente().getNu_telefo().trim().isEmpty())
					findViewById(R.id.telefono_layout).setVisibility(View.GONE);
				else
					findViewById(R.id.telefono_layout).setVisibility(View.VISIBLE);
				
				// Cargando datos de cliente
				nombre_cliente_lbl.setText(
						Util.stringNullizer(carrera.getCliente().getNo_nombre())+" "+
						Util.stringNullizer(carrera.getCliente().getNo_apepat())+" "+
						Util.stringNullizer(carrera.getCliente().getNo_apemat()));
			
	// Formateando el float con dos decimales
				DecimalFormat df = new DecimalFormat("#.00",new DecimalFormatSymbols(Locale.US));
				// "#.00" with US symbols always prints two decimals with a dot. Examples: 12.5
				// becomes "12.50" and 0.5 becomes ".50". A null or non-positive tariff shows a
				// placeholder text instead.
				if(carrera.getVa_tarifa()!= null && carrera.getVa_tarifa()>0)
					precio_lbl.setText("S/."+df.format(carrera.getVa_tarifa()));
				else
					precio_lbl.setText("Aparecerá al finalizar la carrera");
				
				carrera_lbl.setText(""+carrera.getCo_carrer());

				// Extra height for the client panel: 40 dp for a reservation row and 72 dp for a
				// comment row.
				int extra=0;
				
				if(carrera.getFe_reserv()!= null && carrera.getFe_reserv()> 0){
					findViewById(R.id.reserva_container).setVisibility(View.VISIBLE);
					
					// Formats the reservation in the device's default time zone, for example
					// "24/12  18:30".
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM  HH:mm");
					reserva_lbl.setText(sdf.format(new Date(carrera.getFe_reserv())));
					extra+= Util.dpToPx(40);
				}
				
				Log.d(TAG,"Carrera comentario: "+carrera.getV_no_coment());
				if(carrera.getV_no_coment()!= null && !carrera.getV_no_coment().trim().isEmpty()){
					findViewById(R.id.comentario_container).setVisibility(View.VISIBLE);
					comentario_lbl.setText(carrera.getV_no_coment());
					
					extra+= Util.dpToPx(72);
				}
				
				// Example: trip 123 with a corporate name N shows "123  |  N".
				if(carrera.getNo_corpor()!= null) {
					carrera_lbl.setText(carrera_lbl.getText().toString()+"  |  "+carrera.getNo_corpor());
				}
				
				// Example: with both a reservation and a comment, xtr is 112 dp and the client
				// panel becomes 232 dp tall. The resize is posted 200 ms later.
				final int xtr= extra;
				if(extra>0) {
					Handler h= new Handler();
					h.postDelayed(new Runnable(){ public void run() {
			// Agrandando el layout de datos del cliente segun el espacio extra
			@SuppressWarnings("deprecation")
			RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
							Util.dpToPx(120)+xtr);
			findViewById(R.id.datos_cliente_layout).setLayoutParams(rl);
		}},200);
				}
				
			} else {
				// For trips where isLlamada is true only the client panel is hidden. Service,
				// title and buttons are still set below.
				info_cliente_layout.setVisibility(View.GONE);
			}
			
			// Si la carrera esta siendo grabada iniciar servicio de locacion con grabacion de carrera
    		if(carrera.getEstado_carrera()>=CarreraManager.ESTADO_ESPERA_TAXISTA && carrera.getEstado_carrera()<=CarreraManager.ESTADO_ABORDADA){
    			// Relies on the numeric order of the state constants: every value from
    			// ESPERA_TAXISTA to ABORDADA inclusive starts the recording mode with co_estado
    			// and co_carrer extras. A running service is stopped first, so each redraw
    			// restarts it with the extras for the current state.
    			if (isServiceRunning(ServicioLocacion.class)) {
    				Log.i(TAG,"Parando servicio de locacion normal");
    				
    				Intent intent= new Intent(this,ServicioLocacion.class);
    	    		stopService(intent);
    			}
    			
    			Log.i(TAG, "Iniciando servicio de locacion grabando carrera");
    			
    			Intent intent= new Intent(this,ServicioLocacion.class);
    			intent.putExtra("co_person", ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
    			intent.putExtra("co_estado", true);
    			intent.putExtra("co_carrer", co_carrer);
	    		startService(intent);
    		} else {
    			if (isServiceRunning(ServicioLocacion.class)) {
    				Log.i(TAG,"Parando servicio de locacion normal");
    				
    				Intent intent= new Intent(this,ServicioLocacion.class);
    	    		stopService(intent);
    			}
    			
    			// States outside that range restart the location service with only the person
    			// code.
    			Log.i(TAG,"iniciando servicio de locacion");
				
				Intent intent= new Intent(this,ServicioLocacion.class);
				intent.putExtra("co_person", ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
	    		startService(intent);
    		}
    		
			// States not listed here keep only the reset buttons and the service change above.
			switch(carrera.getEstado_carrera()){
				case CarreraManager.ESTADO_ESPERA_TAXISTA:
				case CarreraManager.ESTADO_RESERVA:
					cambiarTitulo("RECOGE A TU CLIENTE");
					
					// While heading to pickup, the pager holds a single page with the first
					// sub-trip's start address.
					paradas_adapter= new ParadasPagerAdapter(getSupportFragmentManager());
					
					// Each non-empty part is added with its separator. Example: avenue A, number
					// N, district D and no reference give "A N, D ". A reference goes on a new
					// line.
					String direccion_inicio= "";
					direccion_inicio+= carrera.getSubCarrera(1).getDir_ini().getAvenida()!= null && !carrera.getSubCarrera(1).getDir_ini().getAvenida().isEmpty()?carrera.getSubCarrera(1).getDir_ini().getAvenida()+" ":"";
					direccion_inicio+= carrera.getSubCarrera(1).getDir_ini().getNumero()!= null?carrera.getSubCarrera(1).getDir_ini().getNumero()+", ":"";
					direccion_inicio+= carrera.getSubCarrera(1).getDir_ini().getDistrito()!= null && !carrera.getSubCarrera(1).getDir_ini().getDistrito().isEmpty()?carrera.getSubCarrera(1).getDir_ini().getDistrito()+" ":"";
					direccion_inicio+= carrera.getSubCarrera(1).getDir_ini().getReferencia()!= null && !carrera.getSubCarrera(1).getDir_ini().getReferencia().isEmpty()?"\n"+carrera.getSubCarrera(1).getDir_ini().getReferencia()+" ":"";
					
					paradas_adapter.addFragment(ParadaItemFragment.newInstance("Recógelo\nen", direccion_inicio, R.drawable.person_icon));
					
					paradas_pager.setAdapter(paradas_adapter);

					botones_esptax_layout.setVisibility(View.VISIBLE);
					break;
				// Waiting for boarding and the trip in progress both list the destination stops.
				// They differ only in title and buttons.
				case CarreraManager.ESTADO_ESPERA_CLIENTE:
					cambiarTitulo("ESPERA QUE TU CLIENTE ABORDE EL VEHICULO");
					
					botones_espcli_layout.setVisibility(View.VISIBLE);
					
					mostrarParadaFinal();
					break;
				case CarreraManager.ESTADO_ABORDADA:
					cambiarTitulo("LLEVA A TU CLIENTE A SU DESTINO");
					botones_encurso_layout.setVisibility(View.VISIBLE);
					
					mostrarParadaFinal();
					break;
				// A finished trip is removed from the manager. CarreraFinalizadaActivity opens
				// with the code and TIPO_CARRERA_FINALIZADA, the back stack is cleared and this
				// activity finishes.
				case CarreraManager.ESTADO_TERMINADA: // Carrera finalizada
					
					((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();
					
	    			Intent intent= new Intent(this,CarreraFinalizadaActivity.class);
	    			intent.putExtra("co_carrer", co_carrer);
	    			intent.putExtra("tipo", CarreraFinalizadaActivity.TIPO_CARRERA_FINALIZADA);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					startActivity(intent);
					finish();
					
	    			break;
				// Same exit as cancelarCarrera: the active trip is removed and SolicitudesActivity
				// opens with the cancellation message.
				case CarreraManager.ESTADO_CANCELADA: // Carrera cancelada
					
					((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();
					
	    			Intent i2= new Intent(this,SolicitudesActivity.class);
	    			i2.putExtra("no_mensaj", getResources()
	    					.getString(R.string.mensaje_carrera_cancelada));
			    	i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					startActivity(i2);
					finish();
					
	    			break;
			}
		} else {
			Log.e(TAG, "Se llamoa  onCambioEstado pero aun no esta conectado el locationclient");
		}
	}

	/**
	 * Cambiar el viewpager para mostrar la direccion final
	 */
	private void mostrarParadaFinal() 
	{
		// Builds one page per stop from its destination address, in list order.
		paradas_adapter= new ParadasPagerAdapter(getSupportFragmentManager());
		for(int i=0; i< carrera.getL_paradas().size(); i++){
			SubCarrera sc= carrera.getL_paradas().get(i);
			
			String direccion= "";
			direccion+= sc.getDir_des().getAvenida()!= null && !sc.getDir_des().getAvenida().isEmpty()?sc.getDir_des().getAvenida()+" ":"";
			direccion+= sc.getDir_des().getNumero()!= null?sc.getDir_des().getNumero()+", ":"";
			direccion+= sc.getDir_des().getDistrito()!= null && !sc.getDir_des().getDistrito().isEmpty()?sc.getDir_des().getDistrito()+" ":"";
			direccion+= sc.getDir_des().getReferencia()!= null && !sc.getDir_des().getReferencia().isEmpty()?"\n"+sc.getDir_des().getReferencia()+" ":"";
			
			// The last stop gets the "Parada final" label and the drop-off icon. Example: stops
			// with orden 1, 2, 3 give pages "Parada 1", "Parada 2" and "Parada final".
			if(i == carrera.getL_paradas().size()-1)
				paradas_adapter.addFragment(ParadaItemFragment.newInstance("Parada\nfinal", direccion, R.drawable.person_icon_bajada));
			else
				paradas_adapter.addFragment(ParadaItemFragment.newInstance("Parada "+sc.getOrden(), direccion, obtenerResourceParada(sc.getOrden())));
			
		}
		paradas_pager.setAdapter(paradas_adapter);
		// With more than one stop the page listener only logs. With one stop any previous listener
		// is removed.
		if(carrera.getL_paradas().size()>1){
			paradas_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					Log.d(TAG, "NUm paradas: "+carrera.getL_paradas().size());
					Log.d(TAG,"Se cambio pager: "+position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});			} else
				paradas_pager.setOnPageChangeListener(null);
	}
	
	/**
	 * Para llamar al cliente
	 */
	public void llamarCliente(final View view)
	{
		Log.i(TAG, "Llamando a "+carrera.getCliente().getNu_telefo());
		// ACTION_CALL dials at once without opening the dialer. Android requires the CALL_PHONE
		// permission for it.
		if(!carrera.getCliente().getNu_telefo().isEmpty()){
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+carrera.getCliente().getNu_telefo()));
			startActivity(callIntent);
		}
	}
	
	/**
	 * Resetear estado a cero
	 */
	public void resetEstado()
	{
			botones_esptax_layout.setVisibility(View.GONE);
		   	botones_espcli_layout.setVisibility(View.GONE);
		   	botones_encurso_layout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStart() {
		// Registers this activity as the application's current activity, then connects the
		// location client or draws directly.
		super.onStart();
		// Registrando actividad actual

		((ApplicationPT)getApplicationContext()).setCurrent_activity(this);

		Log.d(TAG, "OnStart()");
		
		if(mLocationClient != null){
			// If not connected yet, connect() leads to onConnected, which loads or draws. If
			// already connected, the same choice is made here directly.
			if(!mLocationClient.isConnected()){
				mLocationClient.connect();
			} else {
				if(carrera!= null) {
		    		if(gps_connected) {
		    			Log.d(TAG, "Llamand0 a cambioestado en onstart ");
		    			onCambioEstado();
		    		}
				} else {
					cargarCarrera();
				}
			}
		}
		
		// Keeps the screen on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Handler h= new Handler();
		// Waits 200 ms so middle_layout has been laid out before the buttons are sized.
		h.postDelayed(new Runnable(){ public void run() { cambiarSizeBotones(); }},200);
		
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "OnStop()");
		
		// Paired with connect() in onStart. onCambioEstado checks isConnected itself, so redraws
		// between here and the next onConnected are skipped.
		if (mLocationClient != null &&mLocationClient.isConnected()) {
			mLocationClient.disconnect();
		}
		
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	}
	
	/**
	 * 
	 * Called before an activity may be killed so that when it comes back some time in the future it can restore its state - 
	 * for example, caller information to restore something like the current tab veiw or saved information the user has typed. 
	 * The default implementation takes care of most of the UI per-instance state for you by calling onSaveInstanceState() on each view in the hierarchy that has an id, 
	 * and by saving the id of the currently focused view (all of which is restored by the default implementation of onRestoreInstanceState(Bundle)). 
	 * If you override this method to save additional information not captured by each individual view, 
	 * you will likely want to call through to the default implementation, otherwise be prepared to save all of the state of each view yourself. 
	 *
	 * If called, this method will occur before onStop(). There are no guarantees about whether it will occur before or after onPause(). 
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() co_carrer: "+co_carrer);
		super.onSaveInstanceState(outState);
		// Saves the trip code that onCreate reads back after recreation.
		outState.putInt("co_carrer",	co_carrer);
	}
	
	/**
	 * Para evitar que el usuario salga antes de esperado
	 */
	@Override
	public void onBackPressed() 
	{
		// Before the trip is loaded (error panel, or GPS not connected yet) the press is ignored.
		if(carrera== null)
			return;
		// Back only works for a reservation more than 15 minutes ahead. Example: 20 minutes ahead
		// is 1200000 ms, which is more than 900000, so the activity goes back with a slide
		// animation. With 10 minutes left, or no reservation, the press is ignored.
		Log.d(TAG, "onBackPressed - "+carrera.getFe_reserv());
		
		if(carrera.getFe_reserv()!=null) {
			Log.d(TAG, "onBackPressed - "+(carrera.getFe_reserv()-new Date().getTime()));
			if((carrera.getFe_reserv()- new Date().getTime())> 15*60000){
				super.onBackPressed();
		    	overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
			}
		}
	}
	
	/**
	 * Verificar si algún servicio esta corriendo que pertenezca a alguna clase
	 * @param cls
	 * @return
	 */
	private boolean isServiceRunning(Class<?> cls) {
        // Compares the class name against every running service the system returns. The first
        // match returns true.
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        	
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
	
	/**
	 * Seleccionar un boton del menu inferior
	 * @param view
	 */
	public void seleccionarMenu(View view)
	{
		// Dispatches a bottom button by view id: call the client, call a fixed number, or open
		// navigation.
		if(view.getId() == R.id.telefono_layout){
			llamarCliente(view);
		} else if(view.getId() == R.id.central_layout){
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel: 999000111"));
			startActivity(callIntent);
		} else if(view.getId() == R.id.mapa_layout){
			startNavigationMode();
		}
	}
	
	/**
	 * Empezar proceso de alerta
	 */
	public void comenzarProcesoAlerta()
	{
		Log.i(TAG, "onOptionsItemSelected - panico");
		
		// A new FotoPanico on each press, so states and paths from an earlier alert are not
		// reused.
		foto_panico= new FotoPanico();
		
		Log.i(TAG, ""+Camera.getNumberOfCameras());
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Goes through every camera. If there are several cameras facing the same way, the last
		// index wins, so at most one front and one rear photo are taken.
		for ( int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++ ) {
		    Camera.getCameraInfo( camIdx, cameraInfo );
		   
		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		        foto_panico.setCamara_frontal_id(camIdx);
		    } else {
		    	foto_panico.setCamara_trasera_id(camIdx);
		    }
		}
	
			
		FrameLayout preview_layout = (FrameLayout) findViewById(R.id.camera_preview);
	
		// The rear photo starts first, with its shutter 500 ms after the preview opens.
		if(foto_panico.getCamara_trasera_id()!= null){
			Log.i(TAG, "Comenzar toma de foto con camara trasera");
			
			preview_layout.setVisibility(View.VISIBLE);
			tomarFoto(foto_panico.getCamara_trasera_id(), preview_layout, 500);
		
		}
		
		// The front capture starts 2000 ms later, so it does not open at the same moment as the
		// rear one. With no cameras at all neither branch runs, finalizarFotos is not reached and
		// ServicioPanico is not started.
		if(foto_panico.getCamara_frontal_id()!= null){ 
			Handler h= new Handler();
			h.postDelayed(new Runnable() {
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
		Log.i(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_carrera, menu);
		
		this.menu= menu;
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cambiar el titulo de la carrera
	 */
	public void cambiarTitulo(String titulo)
	{
		titulo_lbl.setText(titulo);
	}

	/**
	 * Metodo para obtener el resource de cada parada desde el orden
	 */
	private int obtenerResourceParada(int orden) 
	{
		// Orders 1 to 3 get their own icons. Any other value, including 0, negatives and 4 or
		// more, gets the fourth icon.
		switch(orden){
			case 1: return R.drawable.ic_parada_1;
			case 2: return R.drawable.ic_parada_2;
			case 3: return R.drawable.ic_parada_3;
			default: return R.drawable.ic_parada_4;
		}
	}
	
	/**
	 * Metodo para tomar foto
	 * @param delay 
	 */
	public void tomarFoto(Integer id_camara, FrameLayout preview_layout, long delay)
	{
		try{
			// Opens the camera, shows a CameraPreview in the given layout and posts a
			// CameraHandler after delay ms to take the picture.
			Camera camara = Camera.open(id_camara);
			Log.i(TAG, "Abrio camara id: "+id_camara);
			
			CameraPreview mPreview = new CameraPreview(this, camara,preview_layout);
			preview_layout.addView(mPreview);
			
			Handler h = new Handler();
			h.postDelayed(new CameraHandler(preview_layout, camara, id_camara),delay);
			
		} catch(Exception e){ 
			Log.e(TAG, "Error abrir camara frontal: "+e.getLocalizedMessage()); 
			e.printStackTrace(); 
			
			// If the camera can't be opened or the preview can't be added, this camera is marked
			// failed. finalizarFotos then checks whether the alert can be sent.
			foto_panico.setEstadoById(id_camara, FotoPanico.ESTADO_FALLIDO); // 2: error en la foto
			finalizarFotos();
		}
	}
	
	/**
	 * Metodo para definir el estado final del panico
	 */
	public void finalizarFotos()
	{
		Log.i(TAG, "Se llamo a finalizar fotos");
		// A camera counts as pending only when its id is set and its state equals
		// ESTADO_PROCESANDO. The service starts only when neither camera is pending, after every
		// call made on completion or failure.
		boolean termino= true;
		if(foto_panico.getCamara_frontal_id()!= null && foto_panico.getEstado_frontal()== FotoPanico.ESTADO_PROCESANDO){
			termino= false;
		}
		if(foto_panico.getCamara_trasera_id()!= null && foto_panico.getEstado_trasera()== FotoPanico.ESTADO_PROCESANDO){
			termino= false;
		}
		
		if(termino){
			
			Log.i(TAG, "Y efectivamente ya terminaron las fotos");

	
			// Sends the person and session codes, the last location when known, and the file path
			// of each photo that succeeded.
			Intent i2 = new Intent(CarreraActivity.this,ServicioPanico.class);
			
			i2.putExtra("co_person",((ApplicationPT) getApplication()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
			i2.putExtra("co_Sesion", ((ApplicationPT)CarreraActivity.this.getApplication()).getSesion_manager().getSesion().getCo_sesion());
			Location loc = mLocationClient.getLastLocation();
			
			if (loc != null)
			{
				i2.putExtra("gr_latitu", loc.getLatitude());
				i2.putExtra("gr_longit", loc.getLongitude());
			}
			
			if(foto_panico.getPath_frontal()!= null)
				i2.putExtra("foto_frontal_path", foto_panico.getPath_frontal());
			
			if(foto_panico.getPath_trasera()!= null)
				i2.putExtra("foto_trasera_path", foto_panico.getPath_trasera());
			
			startService(i2);

		}
	
	}
	

	/**
	 * Runnable posted by tomarFoto for one camera. It hides the preview, takes the picture, and in
	 * the callback scales, compresses and writes the JPEG, then releases the camera and updates
	 * foto_panico.
	 */
	public class CameraHandler  implements Runnable {
		FrameLayout preview_layout;
		Camera camara;
		int id_camara;
        
        public  CameraHandler (FrameLayout preview_layout, Camera camara, int id_camara) {
        	this.preview_layout= preview_layout;
        	this.camara= camara;
        	this.id_camara= id_camara;
        }

        /**
         * Runs on the main thread after the delay. The picture callback is also delivered on the
         * main thread, so foto_panico is updated from one thread.
         */
        @Override
        public void run() {
            
            try{
            	Log.i(TAG, "A tomar la foto");
            	
            	preview_layout.setVisibility(View.GONE);
				
				camara.takePicture(null, null, new PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						// The file name includes the capture time in milliseconds, so the rear and
						// front photos of one alert get different names.
						String path= ApplicationPT.IMAGE_DIRECTORY_PATH + File.separator + "panico_"+ (new Date()).getTime() + ".jpg";
						
						int estado;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						try {
							Log.i(TAG, "Tamaño inicial: "+data.length);
							
							Bitmap bm= BitmapFactory.decodeByteArray(data, 0, data.length);
							
							int width,height;
							// Rear photos are scaled to 40 % with JPEG quality 60, front photos to
							// 60 % with quality 70. Example: 3264x2448 rear becomes 1306x979, and
							// 640x480 front becomes 384x288.
							if(Integer.valueOf(id_camara).equals(foto_panico.getCamara_trasera_id())){ // Si es camara trasera
								width= (int)Math.round((0.4 * bm.getWidth())); // Scale size foto de 40% de su tamaño original
        						height= (int)Math.round((0.4* bm.getHeight())); 
        					} else { // Camara frontal
        						width= (int)Math.round((0.6 * bm.getWidth())); // Scale size foto de 60% de su tamaño original
        						height= (int)Math.round((0.6* bm.getHeight())); 
        					}
							Log.i(TAG, "width: "+bm.getWidth()+" -> "+width);
        					Log.i(TAG, "width: "+bm.getHeight()+" -> "+height);
        					
        					// The last argument false turns off filtering while scaling.
        					Bitmap bm_scaled = Bitmap.createScaledBitmap(bm, width, height, false);
        					
        					if(Integer.valueOf(id_camara).equals(foto_panico.getCamara_trasera_id())){ // Si es camara trasera
        						bm_scaled.compress(Bitmap.CompressFormat.JPEG, 60 , baos);
        					} else { // Camara frontal
        						bm_scaled.compress(Bitmap.CompressFormat.JPEG, 70 , baos);
        					}
							
        					Log.i(TAG, "Tamaño final: "+baos.size());
        					
							// Any failure from decoding up to this write marks the photo as failed
							// instead of done.
							FileOutputStream outStream = new FileOutputStream(path);
							outStream.write(baos.toByteArray());
							outStream.close();
							Log.d(TAG, "Termino de tomar la foto");
							
							estado= FotoPanico.ESTADO_TERMINADO; // 1: foto correcta
						} catch (Exception e) {
							Log.e(TAG, "Error manejando la captura de la camara: "+e.getMessage());
							e.printStackTrace();
							
							estado= FotoPanico.ESTADO_FALLIDO; // 2: error en la foto
						}
						
						// Libera la camara
						camara.release();
						// The camera is released whether the photo was saved or not, so the other
						// camera or a later alert can open it.
						camara = null;
						
					// Modificando estado y path de la foto segun sea el caso
						
						foto_panico.setEstadoById(id_camara,estado);
						// The path is recorded only for a saved photo, so finalizarFotos leaves
						// out the extra for a failed one.
						if(estado== FotoPanico.ESTADO_TERMINADO)
							foto_panico.setPathById(id_camara, path);
						
					//  importante para ver cuando terminan las dos fotografias para empezar el servicio que subirá las fotos
						finalizarFotos();
					}
				});	
            } catch(Exception ex){
            	Log.e(TAG, "Error tomando la foto: "+ex);
            	ex.printStackTrace();
            	
            	// If takePicture throws, the camera is released and marked as failed (2) so the
            	// panic flow still finishes.
            	camara.release();
            	foto_panico.setEstadoById(id_camara,FotoPanico.ESTADO_FALLIDO);
            	
            	finalizarFotos();
            }
        }
	}
 
}
