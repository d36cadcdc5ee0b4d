/*
 * Runs the taxi driver's screen for one active ride (carrera): it shows a map, the stops, the
 * route and the buttons that move the ride from pickup to drop-off. The ride comes from the shared
 * CarreraManager, or from the CarreraWS web service when only its id is known, and onCambioEstado
 * redraws markers, route, pager and button bar for its current state. Each button confirms with a
 * dialog, calls CarreraWS in an AsyncTask, writes the new state into the manager and calls
 * onCambioEstado again. Location fixes from LocationClient move the taxi marker, drive spoken turn
 * instructions from the cached directions JSON and trigger a boarding prompt. Nothing is drawn
 * until the location client has connected, because drawing reads the last known location; a
 * separate panic flow takes photos with each camera and hands them to ServicioPanico.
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
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import teldenia.taxista.util.CustomMarker;
import teldenia.taxista.util.DirectionsJSONParser;
import teldenia.taxista.util.FotoPanico;
import teldenia.taxista.util.LatLon;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.ReintentoTimerTask;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.RouteHelper;
import teldenia.taxista.util.SubCarrera;
import teldenia.taxista.util.TouchableWrapper;
import teldenia.taxista.util.Util;
import teldenia.taxista.ws.CarreraWS;

/**
 * Also acts as the location client's callbacks and location listener, the map-touch listener, the
 * text-to-speech init listener and the ICambioEstadoListener that other parts of the app call when
 * the active ride changes.
 */
public class CarreraActivity_b extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, TouchableWrapper.MapTouchInterface,
                TextToSpeech.OnInitListener, ICambioEstadoListener {
	private final static String TAG = "CarreraActivity";
	
	/**
	 * Created in onCreate only when a session exists, so it stays null on the launcher path;
	 * onStart and onCambioEstado check for that before using it. It is connected in onStart and
	 * disconnected in onStop.
	 */
	private LocationClient mLocationClient;
	/**
	 * High-accuracy request for a fix every 1000 ms, registered in onConnected once the client is
	 * connected.
	 */
	private LocationRequest mLocationRequest;
	
	private static final  String MAPTAG = "startmapfragment";
	/**
	 * Taken from the SupportMapFragment in onCreate and used by every drawing step; it holds the
	 * taxi marker, the client and stop markers and the route polyline.
	 */
	private GoogleMap map;
        
        /**
         * One button bar per ride state (waiting for the driver, waiting for the client, ride
         * under way); resetEstado hides all three and onCambioEstado shows the one for the current
         * state.
         */
        private LinearLayout botones_esptax_layout;
        private LinearLayout botones_espcli_layout;
        private LinearLayout botones_encurso_layout;
        
        /**
         * Panel with the client's name and fare; onCambioEstado hides it for phone-booked rides
         * and stopNavigationMode shows it again.
         */
        private RelativeLayout info_cliente_layout;
        private TextView nombre_cliente_lbl;
        private TextView precio_lbl;
        
        /**
         * Turn-by-turn panel; stopNavigationMode hides it together with the voice button.
         */
        private RelativeLayout enrutamiento_layout;
        
        /**
         * Pager with one card per stop, rebuilt with a new ParadasPagerAdapter on each state
         * render.
         */
        private ViewPager paradas_pager;
        private ParadasPagerAdapter paradas_adapter;
        
        /**
         * Label, handler and runnable behind the in-screen message that mostrarMensajeToast shows
         * and hides after a delay; only that method replaces them.
         */
        private TextView toast_lbl;
        private Handler toast_handler;
        private Runnable toast_runnable;
        
	/**
	 * Taxi icon marker, first placed at the camera target in onCreate and moved on every fix; its
	 * getDistanceMoved feeds dist_acum while the driver waits for the client.
	 */
	private CustomMarker posicion_actual_marker;
	/**
	 * One of MODO_NO_TRACKING, MODO_PEN_TRACKING or MODO_TRACKING. In MODO_TRACKING the camera
	 * follows the taxi and route guidance runs, a pending mode becomes tracking on the next camera
	 * change, and dragging the map while tracking drops back to no tracking.
	 */
	private int location_modo = MODO_NO_TRACKING;
	
	/**
	 * Set to true in onConnected and nowhere else, so it marks that the location client has
	 * connected at least once; cargarCarrera and obtenerCarrera only draw the ride when it is
	 * true.
	 */
	private boolean gps_connected=false;

	/**
	 * Bundle keys under which onSaveInstanceState stores the two cached route JSON strings and
	 * onCreate reads them back.
	 */
	private static final String JSON_RUTA_CLIENTE_PARAMETRO = "json_ruta_cliente";
	private static final String JSON_RUTA_CARRERA_PARAMETRO = "json_ruta_carrera";
	
	/**
	 * Id of the ride; it comes from the intent extras, is replaced by the saved state on
	 * re-creation and by the manager's active ride in cargarCarrera, and it is the argument of
	 * every CarreraWS call.
	 */
	private int co_carrer;
	/**
	 * First leg of the first route in the last directions JSON drawn by pintarRuta; its "steps"
	 * array is what route guidance walks. While it is null, validarEnrutamiento does nothing.
	 */
	private JSONObject current_leg;
	/**
	 * Ride currently shown; null until cargarCarrera or obtenerCarrera fills it, and
	 * onLocationChanged and onBackPressed ignore events until then.
	 */
	private Carrera carrera;
        
	/**
	 * Pickup marker added by each state render and removed by resetEstado.
	 */
	private Marker marker_cliente;
	/**
	 * Polyline of whichever route pintarRuta drew last, either to the client or through the stops;
	 * removed by resetEstado and eliminarRuta.
	 */
	private Polyline polyline_cliente;
	
	/**
	 * Raw directions JSON for the route to the client and for the ride route. While a value is
	 * present it is redrawn without a new download, and it survives re-creation through the saved
	 * state; eliminarRuta clears only the ride route.
	 */
	private String json_ruta_cliente;
	private String json_ruta_carrera;
        
        /**
         * Destination markers added by mostrarParadaFinal, one per stop, so that resetEstado can
         * remove them before the next render.
         */
        private List<Marker> l_markers_fin = null;
	
	/**
	 * Corporate data dialog, kept so that regitrarDatosCorpor can close it after a successful
	 * reply.
	 */
	private AlertDialog dialogo_gym;
	/**
	 * Blocking progress dialog shared by every web service call; each call shows a new one and its
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog procesDialog;
	/**
	 * Count of failed ride downloads since cargarCarrera reset it to 0; mostrarMensajeError uses
	 * it to choose between an automatic retry and a retry button.
	 */
	private int intento_obtcar;
	
        /**
         * Boxed mode values 0, 1 and 2; location_modo is an int, so the == comparisons unbox them
         * and compare by value.
         */
        private static final Integer MODO_NO_TRACKING = 0;
	private static final Integer MODO_PEN_TRACKING = 1;
	private static final Integer MODO_TRACKING = 2;
        
        /**
         * Tells ConsultarUrl which cache field receives a downloaded route.
         */
        private static final int TIPO_JSON_RUTA_CLIENTE = 0;
        private static final int TIPO_JSON_RUTA_CARRERA = 1;
        
        /**
         * Top and bottom map padding in dp, converted with Util.dpToPx while the camera is fitted
         * to a route so the route stays clear of the panels.
         */
        private static final Integer MARGIN_TOP = 160;
        private static final Integer MARGIN_BOTTOM = 60;
        
        /**
         * Full-screen overlay and menu container; tapping the overlay closes the menu.
         */
        private RelativeLayout block_menu,contenedor_menu_layout;
        
        private ImageButton location_btn;
        private ImageButton voice_btn;
        
        private TextToSpeech tts;
        
        private Menu menu;
        
        /**
         * Index into current_leg's steps of the step the driver is on; null makes
         * validarEnrutamiento search the whole leg instead of moving forward from the last index.
         */
        private Integer current_position_route = null;
        
        private boolean shouldStart = false;
        
        /**
         * Speech needs both flags: speech_activated is set by onInit once the Spanish voice is
         * available, and voice_enabled is toggled by the voice button.
         */
        private boolean speech_activated = false;
        private boolean voice_enabled = true;
        
        /**
         * Step index shown by the previous mostrarEnrutamiento call; a different index makes the
         * new instruction be spoken.
         */
        private Integer past_position_route = null;
        
        /**
         * Metres moved while in ESTADO_ESPERA_CLIENTE, summed from the taxi marker on each fix and
         * set back to 0 after the boarding prompt is shown at more than 200 m.
         */
        private float dist_acum = 0;
        
        /**
         * Camera ids, states and file paths for the current panic capture; comenzarProcesoAlerta
         * replaces it on each press and finalizarFotos reads it.
         */
        private FotoPanico foto_panico;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Everything below depends on a session being present: otherwise the activity goes to
            // the launcher and finishes, and the location client, the map and the listeners are
            // not set up.
            super.onCreate(savedInstanceState);
            Log.d(TAG, "OnCreate()");
            setContentView(R.layout.carrera);
            
            getSupportActionBar().hide();
            
            // A session in ESTADO_NUEVA counts as having no data, which sends the user back to the
            // launcher.
            if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA){
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // The id from the extras is read first so that a saved instance state, checked
                    // next, replaces it when the activity is re-created.
                    co_carrer = extras.getInt("co_carrer");
                }
                if(savedInstanceState != null && savedInstanceState.containsKey("co_carrer")){
                    co_carrer = savedInstanceState.getInt("co_carrer");
                }
                if(savedInstanceState != null && savedInstanceState.containsKey(JSON_RUTA_CARRERA_PARAMETRO)){
                    json_ruta_carrera = savedInstanceState.getString(JSON_RUTA_CARRERA_PARAMETRO);
                }
                if(savedInstanceState != null && savedInstanceState.containsKey(JSON_RUTA_CLIENTE_PARAMETRO)){
                    json_ruta_cliente = savedInstanceState.getString(JSON_RUTA_CLIENTE_PARAMETRO);
                }
                Log.i(TAG,"co_carrer: "+co_carrer);
                Log.i(TAG,"json_ruta_carrera: "+json_ruta_carrera);
                Log.i(TAG,"json_ruta_cliente: "+json_ruta_cliente);

                // The client is only built here; onStart connects it, and onConnected then loads
                // or draws the ride.
                mLocationClient = new LocationClient(this, this, this);
                // Text-to-speech starts up asynchronously and reports back through onInit, which
                // decides whether speaking is enabled.
                tts = new TextToSpeech(this, this);

                // Fixes are requested at high accuracy once per second, at most once per second;
                // onConnected registers the request.
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(1000);
                mLocationRequest.setFastestInterval(1000);

                botones_esptax_layout = (LinearLayout)findViewById(R.id.botones_esptax_layout);
                botones_espcli_layout = (LinearLayout)findViewById(R.id.botones_espcli_layout);
                botones_encurso_layout = (LinearLayout)findViewById(R.id.botones_encurso_layout);
                
                info_cliente_layout = (RelativeLayout)findViewById(R.id.info_cliente_layout);
                enrutamiento_layout = (RelativeLayout)findViewById(R.id.enrutamiento_layout);

                nombre_cliente_lbl = (TextView)findViewById(R.id.nombre_cliente_lbl);
                precio_lbl = (TextView)findViewById(R.id.precio_lbl);
                toast_lbl = (TextView)findViewById(R.id.toast_lbl);
                
                paradas_pager = (ViewPager) findViewById(R.id.paradas_pager);
                
                location_btn = (ImageButton)findViewById(R.id.location_btn);
                voice_btn = (ImageButton)findViewById(R.id.voice_btn);
                
                block_menu = (RelativeLayout)findViewById(R.id.block_menu);
                contenedor_menu_layout = (RelativeLayout)findViewById(R.id.contenedor_menu_layout);
                
                // A tap on the overlay behind the open menu closes the menu.
                block_menu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cerrarMenu();
                    }
                });
                findViewById(R.id.menu_btn).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        abrirMenu();
                    }
                });

                // The map comes from the fragment declared in the layout; every later marker,
                // polyline and camera call uses this instance.
                map = ( (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map) ).getMap();
                Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.ic_taxi);
                // The taxi marker starts at the current camera target, before any fix arrives; it
                // is flat and centred so that it can turn with the heading.
                posicion_actual_marker = new CustomMarker(map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(src))
                        .position(map.getCameraPosition().target)
                        .flat(true)
                        .anchor(0.5f, 0.5f)),1000);
                
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);

                // A pending tracking mode becomes full tracking on the first camera change after
                // it is set; other modes are left unchanged.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    public void onCameraChange(CameraPosition cp) {
                        Log.d(TAG,"OnCameraChange: Locationmodo? "+location_modo);
                        if(location_modo == MODO_PEN_TRACKING){
                            location_modo = MODO_TRACKING;
                        }
                    }
                });

                // With no tracking this hands navigation to an external maps app; in any tracking
                // mode it leaves tracking and restores the overview panels.
                location_btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(location_modo==MODO_NO_TRACKING){
                            startNavigationMode();
                        }
                        else{
                            stopNavigationMode();
                        }
                    }
                });
                // Only flips voice_enabled and its icon; mostrarEnrutamiento checks the flag
                // before each instruction is spoken.
                voice_btn.setOnClickListener(new OnClickListener() {
                   @Override
                    public void onClick(View v) {
                        if(voice_enabled){
                            voice_enabled = false;
                            voice_btn.setImageResource(R.drawable.ic_no_sound);
                        }
                        else{
                            voice_enabled = true;
                            voice_btn.setImageResource(R.drawable.ic_sound);
                        }
                       
                   }
                });

                // Zoom buttons move the camera at once, without animation.
                findViewById(R.id.zoom_mas_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        map.moveCamera(CameraUpdateFactory.zoomIn());
                    }
                });
                findViewById(R.id.zoom_menos_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        map.moveCamera(CameraUpdateFactory.zoomOut());
                    }
                });

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
                getSupportActionBar().setHomeButtonEnabled(true);
                
                shouldStart = true;
                
                //Aseguramos que la pantalla no se suspenda
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else{
                     Log.i(TAG,"No hay datos en sesion.");
                Log.i(TAG,"Se volera al launcher");
                // The launcher is opened as the root of a new, cleared task (CLEAR_TASK from
                // Honeycomb on), so Back cannot return to this screen without a session.
                Intent intent = new Intent(this, LauncherActivity.class);
                //Evita quen si se le da atras o se vuelve despues se regrese.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);}
                startActivity(intent);
                finish();
            }
	}
        /**
         * Builds a maps URL and opens it with ACTION_VIEW in whichever app handles it;
         * location_modo is not changed here. While waiting for the driver the route runs from the
         * last fix to stop 1's pickup, and in any other allowed state from stop 1's pickup to stop
         * 1's destination.
         */
        public void startNavigationMode(){
            // While waiting for the client, navigation is refused with a message, because the ride
            // has not started.
            if(carrera.getEstado_carrera() != CarreraManager.ESTADO_ESPERA_CLIENTE){
                String url_nav;
                SubCarrera sc = carrera.getSubCarrera(1);
                if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_TAXISTA){
                    // Without a last location the start is left out, and the maps app routes
                    // from where the device is.
                    Location last_loc = mLocationClient.getLastLocation();
                    url_nav = "http://maps.google.com/maps?"+(last_loc != null ? "saddr="+
                        (last_loc.getLatitude())+","+(last_loc.getLongitude())+"&" : "")+
                        "daddr="+(sc.getLatlng_ini().getLatitud())+","+
                        (sc.getLatlng_ini().getLongitud());
                }
                else{
                    // Reached in every state except ESTADO_ESPERA_TAXISTA and
                    // ESTADO_ESPERA_CLIENTE, ESTADO_RESERVA included; it uses only the first
                    // sub-ride, so for a ride with several stops it leads to the first stop's
                    // destination and not to the last one.
                    url_nav = "http://maps.google.com/maps?saddr="+
                        (sc.getLatlng_ini().getLatitud())+","+(sc.getLatlng_ini().getLongitud())+
                        "&daddr="+(sc.getLatlng_des().getLatitud())+","+(sc.getLatlng_des().getLongitud());
                }
                Log.d(TAG,"URL de navegacion: "+url_nav);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                      Uri.parse(url_nav));
                startActivity(intent);
                 
            }
            else{
                Toast.makeText(this,"Tienes que comenzar la carrera para iniciar la navegación.",Toast.LENGTH_LONG).show();
            }
            
        }
        /**
         * Restores the overview: no tracking, default button background, client panel and zoom
         * buttons shown, guidance panel, voice button and traffic layer hidden.
         */
        public void stopNavigationMode(){
            location_modo = MODO_NO_TRACKING;
            location_btn.setBackgroundResource(R.drawable.custom_google_button_background);
            info_cliente_layout.setVisibility(View.VISIBLE);
            enrutamiento_layout.setVisibility(View.GONE);
            voice_btn.setVisibility(View.GONE);
            findViewById(R.id.zoom_layout).setVisibility(View.VISIBLE);
            
            map.setTrafficEnabled(false);
        }

	/**
	 * Masking with ACTION_MASK drops the pointer index bits, so a drag by any finger counts; only
	 * a drag during MODO_TRACKING leaves tracking.
	 */
	@Override
	public void onMapTouch(MotionEvent event) {
		switch(event.getAction()&MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_MOVE:
			Log.d(TAG,"Hubo drag en el mapa!!!");
			if(location_modo==MODO_TRACKING){
				stopNavigationMode(); 
			}	
			break;
		}
	}
	
	/**
	 * Looks for the ride in this order: the manager's active ride, then the manager's active ride
	 * id, then the id passed to the activity; the last two download the ride, and with none of
	 * them only a message is shown.
	 */
	public void cargarCarrera(){
            Log.i(TAG,"Cargando carrera");
            Carrera car = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
            if(car != null){
                Log.i(TAG,"Existe carrera activa");
                // The manager is read a second time, so carrera is whatever it returns now and
                // co_carrer is taken from that object.
                this.carrera = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
                this.co_carrer = this.carrera.getCo_carrer();
                // Drawing reads the location client, so it is put off until onConnected when the
                // client has not connected yet.
                if(gps_connected){
                    onCambioEstado();
                }
            }
            else if(((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva() != null){
                Log.i(TAG,"Existe el codigo de carrera activa");
                this.co_carrer = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva();
                intento_obtcar=0;
                obtenerCarrera();
            }
            else if(this.co_carrer > 0){
                Log.e(TAG,"Existe cco_carrer enviado como parametro");
                intento_obtcar=0;
                obtenerCarrera();
            }
            else{
                Log.e(TAG,"No existe nada");
                Toast.makeText(this, "Hubo un error, no se pudo cargar la carrera", Toast.LENGTH_LONG).show();
            }
        }
                
	/**
	 * Shows a blocking progress dialog, downloads the ride by co_carrer in the background, and on
	 * success builds carrera, stores it as active unless it is a reservation, and draws it if the
	 * location client is connected. Every failure goes to mostrarMensajeError with retry allowed,
	 * which can call this method again.
	 */
	public void obtenerCarrera(){
		Log.i(TAG,"obtenerCarrera()");
        this.procesDialog = ProgressDialog.show(CarreraActivity_b.this, null, "Espere unos segundos...", true, false);
		new AsyncTask<Integer, Object, ResponseWS>() {
			protected void onPostExecute(ResponseWS res) {
				
				Log.i(TAG,"Hubo respuesta del WS");
				CarreraActivity_b.this.procesDialog.dismiss();
				// Both 200 and 204 count as success, but a null body is still treated as an
				// application error.
				if(res.getResponse_code() == 200 || res.getResponse_code() == 204){
					if(res.getResponse() != null){
						
						try{
							Log.i(TAG,"Se pudo obtener la carrera");
							
							findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);
							findViewById(R.id.error_layout).setVisibility(View.GONE);
							
                            // Appending "" turns the response object into its String form before
                            // it is parsed as JSON.
                            JSONObject j_carrera=new JSONObject(res.getResponse()+"");
                            armarCarreraFromJson(j_carrera);
															
							// The stop count is taken from the parsed list, so it matches
							// l_paradas even when the server does not send it.
							carrera.setNumero_paradas(carrera.getL_paradas().size());
							
							//No lo insertamos como carrera activa si es solo para espera
							if(carrera.getEstado_carrera() != CarreraManager.ESTADO_RESERVA){
								// Reservations are left out of the manager, so an ESTADO_RESERVA
								// ride is only held in this activity's field until esperarCliente
								// inserts it.
								Log.d(TAG,"Se seteara la carrera activa!!!!");
								((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCarreraActiva(carrera);
							}
							
                            // Without a connected client the ride is kept but not drawn;
                            // onConnected draws it later because carrera is no longer null.
                            if(CarreraActivity_b.this.gps_connected){
                            	CarreraActivity_b.this.onCambioEstado();
                            }
                            
                            Log.d(TAG,"------> Carrera por call: "+carrera.isLlamada());
                            
						}
						catch(Exception ex){
							Log.d(TAG,"Error: "+ex);
							ex.printStackTrace();
							// Any parsing or drawing failure, a missing JSON key included,
							// switches to the error view with retry.
							mostrarMensajeError(getResources().getString(R.string.mensaje_error_app),true);
						}
					}
					else{
						mostrarMensajeError(getResources().getString(R.string.mensaje_error_app),true);
					}
				}
				else{
					mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion),true);
				}
			}
			@Override
			protected ResponseWS doInBackground(
					Integer... params) {
                                return CarreraWS.obtenerCarrera(params[0]);
			}
		}.execute(this.co_carrer);
	}
        /**
         * Required keys are co_carrer, co_estcar, va_tarifa and l_paradas, and a missing one
         * throws JSONException to the caller; fe_reserv, cliente, taxista and il_corgym are
         * optional. For example {"co_carrer":7,"co_estcar":3,"va_tarifa":12.5,"l_paradas":[...]}
         * gives a ride with no client, no reservation time and il_corgym left at its default.
         */
        public void armarCarreraFromJson(JSONObject j_carrera) throws Exception{
            
            this.carrera = new Carrera();
            this.carrera.setCo_carrer(j_carrera.getInt("co_carrer"));
            this.carrera.setEstado_carrera(j_carrera.getInt("co_estcar"));
            this.carrera.setVa_tarifa(j_carrera.getDouble("va_tarifa"));

            // Only set when present, so getFe_reserv stays null for rides without a reservation
            // time, and esperarCliente and onBackPressed check for that.
            if(j_carrera.has("fe_reserv")){this.carrera.setFe_reserv(j_carrera.getLong("fe_reserv"));}

            if(j_carrera.has("cliente")){
                JSONObject j_cli = j_carrera.getJSONObject("cliente");

                Persona cli = new Gson().fromJson(j_cli.toString(), Persona.class);
                this.carrera.setCliente(cli);
            }
            if(j_carrera.has("taxista")){
                JSONObject j_tax = j_carrera.getJSONObject("taxista");

                Persona tax = new Gson().fromJson(j_tax.toString(), Persona.class);
                this.carrera.setTaxista(tax);
            }
            if(j_carrera.has("il_corgym")){this.carrera.setIl_corgym(j_carrera.getBoolean("il_corgym"));}
                 
            // Each stop object is mapped by Gson onto SubCarrera's fields by name; the TypeToken
            // carries the List element type, which a plain class literal cannot express.
            JSONArray j_sub = j_carrera.getJSONArray("l_paradas");

            Type listType = new TypeToken<List<SubCarrera>>(){}.getType();

            List<SubCarrera> l_sub = new Gson().fromJson(j_sub.toString(), listType);
            
            this.carrera.setL_paradas(l_sub);
            
        }
	
	/**
	 * Replaces the main view with the error view and message. When retry is allowed, the first
	 * failure since cargarCarrera starts a ReintentoTimerTask that calls obtenerCarrera by itself,
	 * and later failures show a retry button instead. Example: intento_obtcar 0 means automatic
	 * retry and the count goes to 1; if that retry fails, the count 1 selects the button and the
	 * count goes to 2.
	 */
	public void mostrarMensajeError(String men,boolean reintentar){
		findViewById(R.id.principal_layout).setVisibility(View.GONE);
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.mensaje_error_lbl)).setText(men);
		if(reintentar){
			// The count is tested before the increment below, so only the failure seen at count 0
			// starts the automatic retry.
			if(intento_obtcar==0){
				findViewById(R.id.reintento_lbl).setVisibility(View.VISIBLE);
				findViewById(R.id.reintento_btn).setVisibility(View.GONE);
				new ReintentoTimerTask(this,5,(TextView)findViewById(R.id.reintento_lbl),
						new IReintento() {
							
							@Override
							public void onReintento() {
								obtenerCarrera();
							}
						}).start();
			}
			else{
				findViewById(R.id.reintento_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.reintento_lbl).setVisibility(View.GONE);
				findViewById(R.id.reintento_btn).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						obtenerCarrera();
					}
				});
			}
			
			intento_obtcar++;
		}
		else{
			// Without retry, both retry controls are hidden and the countdown label is emptied.
			findViewById(R.id.reintento_lbl).setVisibility(View.GONE);
			findViewById(R.id.reintento_btn).setVisibility(View.GONE);
			((TextView)findViewById(R.id.reintento_lbl)).setText("");
		}
	}
	
	/**
	 * Only navigates to the request list with the cancellation message, as the root of a cleared
	 * task, and finishes; no web service call or manager update is made here.
	 */
	public void cancelarCarrera(View button){
			Intent intent = new Intent(this, SolicitudesActivity.class);
                        intent.putExtra("no_mensaj",getResources().getString(R.string.mensaje_carrera_cancelada));
                        
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK );}
			startActivity(intent);
			finish();
            
	}
	
	/**
	 * Confirms arrival at the pickup. A reservation more than 15 minutes ahead is refused with the
	 * minutes still to wait; otherwise CarreraWS.esperaCliente is called and, on success, the ride
	 * becomes ESTADO_ESPERA_CLIENTE and is drawn again.
	 */
	public void esperarCliente(View button){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage("¿Ya llego a la ubicación del cliente?")
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

	        	   //VALIDACION DE MENOS DE 15 MIN PARA RESERVA ANTES DE LLAMAR AL WS
		           if(carrera.getFe_reserv() != null && carrera.getFe_reserv() > 0
		        		   && carrera.getFe_reserv()-new Date().getTime() > 15*60*1000){
		        	   // Whole minutes until the reservation, truncated by long division; 15 is
		        	   // taken off so the message counts down to the moment starting is allowed.
		        	   // Example: 40.9 minutes ahead gives 40 and shows "dentro de 25 minutos".
		        	   Long time_left = (carrera.getFe_reserv()-new Date().getTime())/(1000*60);
		        	   mostrarMensajeToast("Puedes comenzar la carrera dentro de "+(time_left-15)+" minutos.",60000);
		           }
		           else{
		        	   // Reached when there is no reservation, its time is 0 or less, or it is 15
		        	   // minutes away or closer, past times included.
		        	   CarreraActivity_b.this.procesDialog = ProgressDialog.show(CarreraActivity_b.this, null, "Espere unos segundos...", true, false);
			           new AsyncTask<Integer, Integer, Boolean>() {
			    			protected void onPostExecute(Boolean result) {
			    				CarreraActivity_b.this.procesDialog.dismiss();
			    				
			    				if(result){
			    					// Dropping the cached ride route and current_leg makes
			    					// mostrarParadaFinal fetch a fresh route from the current
			    					// position when the new state is drawn.
			    					eliminarRuta();
			    					((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCarreraActiva(carrera);
			    					((ApplicationPT)CarreraActivity_b.this.getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ESPERA_CLIENTE);
			    					
			    					// The new state is drawn right away, which removes the pickup
			    					// route, shows the client-wait buttons and draws the stops.
			    					CarreraActivity_b.this.onCambioEstado();
			    					
			    				}
			    				else{
			    	    			Toast.makeText(CarreraActivity_b.this, "Al parecer ahiu un problema de conexion, intentalo nuevamente.", Toast.LENGTH_LONG).show();
			    				}
			    			}
			    			@Override
			    			protected Boolean doInBackground(
			    					Integer... params) {
			    				return CarreraWS.esperaCliente(CarreraActivity_b.this.co_carrer);
			    			}
			    		}.execute();
		           }
	           }
	       })
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.dismiss();
	           }
	       })
		.show();
	}

	/**
	 * Confirms boarding. Corporate rides (il_corgym) first ask for the corporate data form, and
	 * other rides register boarding at once; onLocationChanged also calls this with a null view
	 * after the driver has moved 200 m.
	 */
	public void abordoCliente(View view){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage("¿El cliente ya abordó?")
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                try{
	                    // Exceptions raised while building the dialog or starting the call are
	                    // only logged, so the driver can press again.
	                    if(carrera.isIl_corgym()){
	                        mostrarPopupGYM();
	                    }
	                    else{
	                        regitrarAbordado();
	                    }
	                }
	                catch(Exception ex){
	                    Log.e(TAG,"Error: "+ex);
	                    ex.printStackTrace();
	                }
	           }
	       })
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.dismiss();
	           }
	       })
		.show();
	}
	
	/**
	 * Builds a dialog with three text fields and a done button; the dialog is kept in dialogo_gym
	 * so that regitrarDatosCorpor can close it after a successful reply.
	 */
	public void mostrarPopupGYM(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	    // Get the layout inflater
	    LayoutInflater inflater = getLayoutInflater();

	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    final View dialog_layout = inflater.inflate(R.layout.popup_gym,null);
	    final EditText dni_dialog_txt = (EditText)dialog_layout.findViewById(R.id.dni_txt);
	    final EditText op_dialog_txt = (EditText)dialog_layout.findViewById(R.id.op_txt);
	    final EditText cc_dialog_txt = (EditText)dialog_layout.findViewById(R.id.cc_txt);
	    
	    Button listo_button = (Button)dialog_layout.findViewById(R.id.listo_btn);
	    listo_button.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		String dni = dni_dialog_txt.getText().toString();
	    		String op = op_dialog_txt.getText().toString();
	    		String cc = cc_dialog_txt.getText().toString();
	    		// All three fields must be non-empty; whitespace counts as content because the
	    		// values are not trimmed.
	    		if(!dni.isEmpty() && !op.isEmpty() && !cc.isEmpty()){
	    			regitrarDatosCorpor(dni, op, cc);
	    		}
	    		else{
	    			Toast.makeText(CarreraActivity_b.this, "Se necesita rellenar los campos", Toast.LENGTH_LONG).show();
	    		}
	    	}
	    });
	    builder.setView(dialog_layout);
	    dialogo_gym = builder.create();
	    dialogo_gym.show();
	}
	
	/**
	 * Sends the three corporate values to execute and, when the reply is 200 or 204 with a body,
	 * closes the form and goes on to register boarding. A reply without a body leaves the form
	 * open with a message, and any other code shows the connection error.
	 */
	public void regitrarDatosCorpor(String co_docide, String co_ordpre, String co_cencos){
		CarreraActivity_b.this.procesDialog = ProgressDialog.show(CarreraActivity_b.this, null, "Espere unos segundos...", true, false);
		new AsyncTask<String, Object, ResponseWS>() {
			protected void onPostExecute(ResponseWS res) {
				CarreraActivity_b.this.procesDialog.dismiss();
				if(res.getResponse_code()==200 || res.getResponse_code()==204){
					if(res.getResponse() != null){
						dialogo_gym.dismiss();
						regitrarAbordado();
					}
					else{
						Toast toast = Toast.makeText(getApplicationContext(), "No se ha podido registrar tus datos", Toast.LENGTH_LONG);
		    			toast.show();
					}
				}
				else{
	            	Toast toast = Toast.makeText(getApplicationContext(), R.string.mensaje_error_conexion, Toast.LENGTH_LONG);
	                toast.show();
				}
			}
			@Override
			protected ResponseWS doInBackground(
					String... params) {
				return null;
			}
		}.execute(co_docide,co_ordpre,co_cencos);
	}
	
	/**
	 * Registers boarding with CarreraWS.abordoCliente for co_carrer. On success the manager's
	 * active ride becomes ESTADO_ABORDADA, external navigation is opened when not tracking, and
	 * the screen is drawn again; on failure only a message is shown.
	 */
	public void regitrarAbordado(){
		CarreraActivity_b.this.procesDialog = ProgressDialog.show(CarreraActivity_b.this, null, "Espere unos segundos...", true, false);
		new AsyncTask<Integer, Object, Boolean>() {
			protected void onPostExecute(Boolean res) {
				if(res){
					Log.i(TAG,"Se pudo registrar el abordo");
					((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ABORDADA);
					
					// startNavigationMode sees the new state and launches navigation from the
					// pickup to the first stop's destination.
					if(location_modo == MODO_NO_TRACKING){
						startNavigationMode();  
					}	
					onCambioEstado();
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), "Al parecer ahiu un problema de conexion, intentalo nuevamente.", Toast.LENGTH_LONG);
	    			toast.show();
				}
				// The progress dialog is closed after either branch has run.
				CarreraActivity_b.this.procesDialog.dismiss();
			}
			@Override
			protected Boolean doInBackground(Integer... params) {
                            return CarreraWS.abordoCliente(params[0],false);
			}
		}.execute(co_carrer);
	}
        
        /**
         * Confirms the end of the ride and closes it with CarreraWS.finalizarCarrera and the last
         * known coordinates. Success sets ESTADO_TERMINADA in the manager, and onCambioEstado then
         * opens the summary screen and finishes this activity.
         */
        public void finalCarrera(View view){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage("¿Ya terminó la carrera?")
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
                        
                        // Showing and dismissing the progress dialog are each wrapped so that a
                        // window error only logs and does not stop the close request.
                        try{
                            CarreraActivity_b.this.procesDialog = ProgressDialog.show(CarreraActivity_b.this, null, "Espere unos segundos...", true, false);
                        }
                        catch(Exception ex){
                            Log.e(TAG,"OJO: error en el procesDialog: "+ex);
                        }
                        
                        new AsyncTask<Integer, Object, Boolean>() {
                            protected void onPostExecute(Boolean res) {
                                if(res){
                                    Log.i(TAG,"Se pudo finalizar la carrera");

                                    ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_TERMINADA);

                                    onCambioEstado();
                                }
                                else{
                                    Toast toast = Toast.makeText(getApplicationContext(), "Al parecer hay un problema de conexion. Intentelo nuevamente", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                try{
                                    CarreraActivity_b.this.procesDialog.dismiss();
                                }
                                catch(Exception ex){
                                    Log.e(TAG,"OJO: error en el procesDialog: "+ex);
                                }
                            }
                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                // Without a connected client or a last location the ride is not
                                // closed, and the driver is asked to try again.
                                Location loc = mLocationClient.isConnected() ? mLocationClient.getLastLocation() : null;
                                // A false result goes down the same path as a failed request: the
                                // connection message is shown and the state is not changed.
                                if(loc == null){
                                    return false;
                                }
                                return CarreraWS.finalizarCarrera(params[0], loc.getLatitude(), loc.getLongitude());
                            }
                        }.execute(co_carrer);
	           }
	       })
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.dismiss();
	           }
	       })
		.show();
	}
	
	/**
	 * Marks the client as connected, centres on the last fix when tracking, registers the
	 * one-second updates, and then draws the ride if it is loaded or starts loading it.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.i(TAG,"LocationListener - conectado");
		// This must be set before cargarCarrera runs below, because cargarCarrera and
		// obtenerCarrera only draw the ride when it is true.
		gps_connected = true;
		
		// The camera only recentres here when tracking is on; without a last location the camera
		// keeps its place.
		if(mLocationClient.getLastLocation() != null && location_modo == MODO_TRACKING){
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocationClient.getLastLocation().getLatitude(), mLocationClient.getLastLocation().getLongitude())));
		}
		
		// The request is registered on each connect; onStop disconnects the client, and the next
		// onStart connects it again and this runs anew.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		
		if(carrera!=null){
			if(this.gps_connected){
                            Log.d(TAG,"Llamand0 a cambioestado en onConnected ");
				onCambioEstado();
			}
		}
		else{
			cargarCarrera();
		}
	}
	/**
	 * Connection loss and failure are only logged; gps_connected stays true.
	 */
	@Override
	public void onDisconnected() {
		Log.i(TAG,"LocationListener - desconectado");
	}
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		Log.i(TAG,"LocationListener - la conexion fallo");
	}
	/**
	 * Ignored until a ride is loaded. Each fix moves the taxi marker (following it with the camera
	 * only in tracking), runs route guidance while tracking, and, while waiting for the client,
	 * adds the distance moved and asks whether the ride started once the total passes 200 m.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG,"****LocationUpdate!!!!");
		Log.i(TAG,"tracking? : "+location_modo);
		if(carrera != null){
			// The third argument tells the marker whether to move the camera too, which happens
			// only in MODO_TRACKING.
			posicion_actual_marker.actualizarPosicion(map, location, (location_modo == MODO_TRACKING));
			if(location_modo == MODO_TRACKING){
				validarEnrutamiento(location);
			}
                        
                        /*------------------------------------------------------------------------
                         * 
                         * Si se espera al cliente y el taxi ya avanzo mas de 200 metros,
                         * se pregunta si la carrera ya empezo
                         * 
                         ------------------------------------------------------------------------*/
                        // Verificar primero el estado de la carrera
                        if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_CLIENTE) {
                            
                            //Lógica de distancia
                            dist_acum+=posicion_actual_marker.getDistanceMoved();

                            // Strictly more than 200 m: for example moves of 80, 70 and 60 m sum
                            // to 210 and trigger the prompt, while exactly 200 does not. Resetting
                            // to 0 means the prompt returns after each further 200 m.
                            if(dist_acum > 200) {
                                
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(null);
                                builder.setMessage("¿Ha empezado la carrera?")
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                abordoCliente(null);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                dist_acum = 0;
                            }

                        }
		}
	}

    public int getCo_carrer() {
        return co_carrer;
    }
	
	/****************************************************************************
	*                               Implementación de ICambioEstadoListener
	****************************************************************************/
	@Override
	public void onCambioEstadoListener() {
		// Called when the active ride changes elsewhere; the ride is read again from the manager
		// so that the redraw shows the new state.
		this.carrera = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
		onCambioEstado();
	}
	
	/****************************************************************************
	*                               Eventos
	****************************************************************************/
	public void onCambioEstado(){
		// Drawing reads the last location and starts services, so it runs only while the client is
		// connected; earlier calls are logged and dropped, and onConnected or onStart draws later.
		if(mLocationClient != null && mLocationClient.isConnected()){
                    Log.d(TAG,"Carrera llamada? "+carrera.isLlamada());
			resetEstado();
			
                        //Para las carreras por llamada se oculta la info del cliente
                        if(!carrera.isLlamada()){
                            // Each name part goes through Util.stringNullizer before joining with
                            // spaces, so missing parts do not stop the label from being built.
                            nombre_cliente_lbl.setText(Util.stringNullizer(carrera.getCliente().getNo_nombre())+" "+Util.stringNullizer(carrera.getCliente().getNo_apepat())+" "+Util.stringNullizer(carrera.getCliente().getNo_apemat()));

                            // The US symbols force a dot as the decimal separator whatever the
                            // device locale; "#.00" gives two decimals and no forced leading zero,
                            // so 12.5 shows as "S/.12.50" and 0.5 as "S/..50".
                            DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                            precio_lbl.setText("S/."+df.format(carrera.getVa_tarifa()));
                        }
                        else{
                            info_cliente_layout.setVisibility(View.GONE);
                        }
			
			//Entre los estados 3 y 5 se reinicia el servicio de locacion grabando la carrera
			if(carrera.getEstado_carrera() >= CarreraManager.ESTADO_ESPERA_TAXISTA && carrera.getEstado_carrera() <= CarreraManager.ESTADO_ABORDADA){
			    // In these states the location service is stopped if it is running and started
			    // again with co_estado true and the ride id, so that it records positions for this
			    // ride; this happens on every draw, not only when the state changes.
			    if(this.isServiceRunning(ServicioLocacion.class)){
			    	Log.i(TAG, "Parando servicio de locacion normal");
			        Intent intent = new Intent(this, ServicioLocacion.class);
			        stopService(intent);
			    }
			    
			    Log.i(TAG, "Iniciando servicio de locacion grabando carrera");
			    Intent grabarIntent = new Intent(this, ServicioLocacion.class);
				grabarIntent.putExtra("co_person", ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
				grabarIntent.putExtra("co_estado", true);
				grabarIntent.putExtra("co_carrer", this.co_carrer);
			    startService(grabarIntent);
                        
			}
			else{
			    // In any other state the service is restarted with only the person id, without a
			    // ride.
			    if(this.isServiceRunning(ServicioLocacion.class)){
			    	Log.i(TAG, "Parando servicio de locacion normal");
			        Intent intent = new Intent(this, ServicioLocacion.class);
			        stopService(intent);
			    }

			    Log.i(TAG, "iniciando servicio de locacion");
			    Intent intent = new Intent(this, ServicioLocacion.class);
				intent.putExtra("co_person", ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
				startService(intent);
			}
			
                        
		    // Each case adds its own markers and controls; resetEstado has already removed those
		    // of the previous state, so nothing is duplicated.
		    switch(carrera.getEstado_carrera()){
		     // Driver on the way, or a reservation: a client marker at the first stop's pickup,
		     // the route from the last fix to that pickup (downloaded once and then taken from
		     // json_ruta_cliente), the driver-wait buttons, and one pager card with the pickup
		     // address.
		     case CarreraManager.ESTADO_ESPERA_TAXISTA: case CarreraManager.ESTADO_RESERVA: //En espera
		    		MarkerOptions mo = new MarkerOptions()
		    			.position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(),carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
		    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_icon))
		    			.title("Tu cliente");
		    		marker_cliente = map.addMarker(mo);
		    		// Without a last location no route is fetched, as in mostrarParadaFinal.
		    		if(json_ruta_cliente == null){
		    			// With no last location, no route is requested and the cache stays empty,
		    			// so the next draw tries again.
		    			if(mLocationClient.getLastLocation() != null){
		    				mostrarMensajeToast("Obteniendo ruta de la carrera.", 20000);
		    				String url_traerruta = getDirectionsUrl(new LatLon(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude()), carrera.getSubCarrera(1).getLatlng_ini(),null);
		        			new ConsultarUrl(TIPO_JSON_RUTA_CLIENTE).execute(url_traerruta);
		    			}
		        	}
		        	else{
		            	pintarRuta(json_ruta_cliente);
		        	}

		    		
                    //Dejamos la paradas solo con la ruta de inicio
                    botones_esptax_layout.setVisibility(View.VISIBLE);
                    // A fresh adapter replaces the previous state's cards rather than adding to
                    // them.
                    paradas_adapter = new ParadasPagerAdapter(getSupportFragmentManager());
                    String direccion_inicio = "";
                    // The address is built from the parts that are present: avenue and number,
                    // then district, then the reference on its own line. The number is only
                    // checked for null. Example: avenue "Av X", number 120, district "Centro", no
                    // reference gives "Av X 120, Centro ".
                    direccion_inicio += (carrera.getSubCarrera(1).getDir_ini().getAvenida() != null && !carrera.getSubCarrera(1).getDir_ini().getAvenida().isEmpty())?carrera.getSubCarrera(1).getDir_ini().getAvenida()+" ":"";
                    direccion_inicio += (carrera.getSubCarrera(1).getDir_ini().getNumero() != null)?carrera.getSubCarrera(1).getDir_ini().getNumero()+", ":"";
                    direccion_inicio += (carrera.getSubCarrera(1).getDir_ini().getDistrito() != null && !carrera.getSubCarrera(1).getDir_ini().getDistrito().isEmpty())?carrera.getSubCarrera(1).getDir_ini().getDistrito()+" ":"";
                    direccion_inicio += (carrera.getSubCarrera(1).getDir_ini().getReferencia() != null && !carrera.getSubCarrera(1).getDir_ini().getReferencia().isEmpty())?"\n"+carrera.getSubCarrera(1).getDir_ini().getReferencia()+" ":"";

                    paradas_adapter.addFragment(ParadaItemFragment.newInstance("Recógelo\nen", direccion_inicio, R.drawable.person_icon));
                    
                    paradas_pager.setAdapter(paradas_adapter);
		    	break;
		     // The driver is at the pickup: a start marker, the client-wait buttons, a return to
		     // the overview if tracking was on, and the stop markers and route drawn by
		     // mostrarParadaFinal.
		     case CarreraManager.ESTADO_ESPERA_CLIENTE: // Esperando al cliente
		    		mostrarMensajeToast("Espera que el cliente aborde el vehículo y presiona Comnezar Carrera", 10000);

		    		MarkerOptions moInicio = new MarkerOptions()
		   			.position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(),carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
		   			.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_icon))
		   			.title("Inicio");
		    		marker_cliente = map.addMarker(moInicio);
		    		
                    botones_espcli_layout.setVisibility(View.VISIBLE);

		    		// Leaving tracking here restores the overview panels and allows
		    		// mostrarParadaFinal's route drawing to fit the camera.
		    		if(location_modo != MODO_NO_TRACKING){
		    			stopNavigationMode();
		    		}
                    
                    mostrarParadaFinal();
                    break;
		     // Ride under way: the same start marker and stop display as the client-wait state,
		     // with the in-progress buttons instead.
		     case CarreraManager.ESTADO_ABORDADA: // En carrera
                    mostrarMensajeToast("Lleva al cliente a su destino.", 6000);
                    
                    MarkerOptions moInicioCurso = new MarkerOptions()
                                    .position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(),carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.person_icon))
                                    .title("Inicio");
                    marker_cliente = map.addMarker(moInicioCurso);
                    
                    botones_encurso_layout.setVisibility(View.VISIBLE);
                    
                    mostrarParadaFinal();
                    break;
		     // The ride leaves the manager before the summary screen opens as the root of a
		     // cleared task, so nothing returns to a finished ride.
		     case CarreraManager.ESTADO_TERMINADA: // Finalizada
	    		((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();
	    		Intent intent = new Intent(this, CarreraFinalizadaActivity.class);
	    		intent.putExtra("co_carrer", this.co_carrer);
	    		intent.putExtra("tipo", CarreraFinalizadaActivity.TIPO_CARRERA_FINALIZADA);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);}	
				startActivity(intent);
                finish();
		    	break;
		     // A cancelled ride is removed from the manager and the driver goes back to the
		     // request list with the cancellation message, in a cleared task.
		     case CarreraManager.ESTADO_CANCELADA:
                    ((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarCarreraActiva();

                    Intent solicitudesIntent = new Intent(this, SolicitudesActivity.class);
                    solicitudesIntent.putExtra("no_mensaj",getResources().getString(R.string.mensaje_carrera_cancelada));
                    
                    solicitudesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    solicitudesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){solicitudesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);}
                    startActivity(solicitudesIntent);
                    finish();
		    	break;
		    }
		}
		else{
		    // Any state without a case above gets only the reset, the client panel and the service
		    // restart.
		    Log.e(TAG, "Se llamoa  onCambioEstado pero aun no esta conectado el locationclient");
		}
	    
	}
    
    /**
     * Draws the destination marker of each stop (a numbered icon by orden, the drop-off icon for
     * the last), requests or redraws the route from the current fix through the other stops to the
     * last one, and fills the pager with one card per destination. Example with three stops:
     * waypoints are the destinations of sub-rides 1 and 2 and the end point is sub-ride 3's
     * destination.
     */
    private void mostrarParadaFinal(){
        // A new list is needed because resetEstado set the previous one to null after removing its
        // markers.
        l_markers_fin = new ArrayList();
        int i;
        // Icons come from the app's bitmap repository by resource id, so each icon is looked up
        // there rather than decoded again here.
        for(i=0 ; i<carrera.getL_paradas().size() ; i++){
            SubCarrera sca = carrera.getL_paradas().get(i);
            
            l_markers_fin.add(map.addMarker(new MarkerOptions()
                    .position(new LatLng(sca.getLatlng_des().getLatitud(),sca.getLatlng_des().getLongitud()))
                    .title("Parada final")
                    .icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(),((i==carrera.getL_paradas().size()-1)?R.drawable.person_icon_bajada:this.obtenerResourceParada(sca.getOrden())))))));
        }
        
        // Without a last location no route is requested or drawn, but the markers above and the
        // pager below are still built.
        Location last_loc = mLocationClient.getLastLocation();
        if(last_loc != null){
            LatLon ltn_ini = new LatLon(last_loc.getLatitude(),last_loc.getLongitude());
            
            // The two branches differ only in the waypoint list, which is built only when there is
            // more than one stop.
            if(carrera.getL_paradas().size() > 1){
                List<LatLon> l_waypoints = new ArrayList();
                for(i=1 ; i<=carrera.getL_paradas().size()-1 ; i++){
                    Log.d(TAG,"Agregando un waypoint");
                    l_waypoints.add(new LatLon(carrera.getSubCarrera(i).getLatlng_des().getLatitud(),carrera.getSubCarrera(i).getLatlng_des().getLongitud()));
                }

                // The cached JSON is reused while it is present; esperarCliente and recalcularRuta
                // clear it so that a new route is requested.
                if(json_ruta_carrera == null){
                        mostrarMensajeToast("Obteniendo ruta de la carrera.", 60000);
                        String url_traerruta = getDirectionsUrl(ltn_ini, carrera.getSubCarrera(carrera.getL_paradas().size()).getLatlng_des(),l_waypoints);
                        new ConsultarUrl(TIPO_JSON_RUTA_CARRERA).execute(url_traerruta);
                }
                else{
                    pintarRuta(json_ruta_carrera);
                }
            }
            else{
                if(json_ruta_carrera == null){
                        mostrarMensajeToast("Obteniendo ruta de la carrera.", 60000);
                        String url_traerruta = getDirectionsUrl(ltn_ini, carrera.getSubCarrera(carrera.getL_paradas().size()).getLatlng_des(),null);
                        new ConsultarUrl(TIPO_JSON_RUTA_CARRERA).execute(url_traerruta);
                }
                else{
                    pintarRuta(json_ruta_carrera);
                }
            }
        }
                
        // Cards follow l_paradas order; the last card is labelled as the final stop with the
        // drop-off icon, and the others show "Parada" with their orden value.
        paradas_adapter = new ParadasPagerAdapter(getSupportFragmentManager());

        for(i=0 ; i<carrera.getL_paradas().size() ; i++){
            SubCarrera sc = carrera.getL_paradas().get(i);
            String direccion = "";
            direccion += (sc.getDir_des().getAvenida() != null && !sc.getDir_des().getAvenida().isEmpty())?sc.getDir_des().getAvenida()+" ":"";
            direccion += (sc.getDir_des().getNumero() != null)?sc.getDir_des().getNumero()+", ":"";
            direccion += (sc.getDir_des().getDistrito() != null && !sc.getDir_des().getDistrito().isEmpty())?sc.getDir_des().getDistrito()+" ":"";
            direccion += (sc.getDir_des().getReferencia() != null && !sc.getDir_des().getReferencia().isEmpty())?"\n"+sc.getDir_des().getReferencia()+" ":"";

            if(i==carrera.getL_paradas().size()-1)
                paradas_adapter.addFragment(ParadaItemFragment.newInstance("Parada\nfinal", direccion, R.drawable.person_icon_bajada));
            else
                paradas_adapter.addFragment(ParadaItemFragment.newInstance("Parada "+sc.getOrden(), direccion, obtenerResourceParada(sc.getOrden())));
        }

        paradas_pager.setAdapter(paradas_adapter);
        // The listener set for several stops only logs page changes; with one stop any previous
        // listener is removed.
        if(carrera.getL_paradas().size() > 1){
            paradas_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {


                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int index) {
                    Log.d(TAG,"NUm paradas: "+carrera.getL_paradas().size());
                    Log.d(TAG,"Se cambio pager: "+index);
                }
            });
        }
        else{
           paradas_pager.setOnPageChangeListener(null);
        }
    }

	
    /**
     * Dials the client directly with ACTION_CALL and a tel: URI; an empty phone number does
     * nothing.
     */
    public void llamarCliente(View view){
	    Log.i(TAG,"Llamando a "+carrera.getCliente().getNu_telefo());
	    if(!carrera.getCliente().getNu_telefo().isEmpty()){
	    	Intent callIntent = new Intent(Intent.ACTION_CALL);
	    	callIntent.setData(Uri.parse("tel:"+carrera.getCliente().getNu_telefo()));
	    	startActivity(callIntent);
	    }
    }
    
    /**
     * Removes the client marker, route polyline and destination markers and hides all three button
     * bars; the cached route JSON and current_leg are kept, so the next draw can reuse the route.
     */
    public void resetEstado(){
    	//Limpiamos los marcadores, botones y lineas
    	if(marker_cliente != null){
    		marker_cliente.remove();
    		marker_cliente = null;
    	}
    	if(polyline_cliente != null){
    		polyline_cliente.remove();
    		polyline_cliente = null;
    	}
        if(l_markers_fin != null){
            for(Marker m : l_markers_fin){
                m.remove();
            }
            l_markers_fin = null;
        }
        
        botones_esptax_layout.setVisibility(View.GONE);
        botones_espcli_layout.setVisibility(View.GONE);
        botones_encurso_layout.setVisibility(View.GONE);
        
    }
    
	/**
	 * Registers this activity as the application's current one, then connects the location client,
	 * which leads to onConnected. If the client is still connected it draws the ride or loads it
	 * directly; when no client was built, on the launcher path, nothing happens.
	 */
	@Override
	protected void onStart() {
                super.onStart();
                ((ApplicationPT)getApplicationContext()).setCurrent_activity(this);
                Log.d(TAG,"OnStart()");
                if(this.mLocationClient != null){
                    if(!this.mLocationClient.isConnected()){
                        this.mLocationClient.connect();
                    }
                    else{
                        if(this.carrera!=null){
                            if(this.gps_connected){
                                Log.d(TAG,"Llamand0 a cambioestado en onstart ");
                                onCambioEstado();
                            }
                        }
                        else{
                            cargarCarrera();
                        }
                    }
                }
        }

	/**
	 * Disconnecting while the activity is hidden stops this client's updates; onStart connects it
	 * again.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG,"OnStop()");
		
		if(this.mLocationClient != null && this.mLocationClient.isConnected()){
			this.mLocationClient.disconnect();
		}
		
		super.onStop();
	}
        
        /**
         * Text-to-speech is stopped and shut down so that its engine connection does not outlive
         * the activity.
         */
        @Override
        public void onDestroy() {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            super.onDestroy();
      }
	
	/**
	 * Saves the ride id and both cached route JSON strings so that a re-created activity redraws
	 * without downloading the routes again; onCreate reads these same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    Log.i(TAG,"onSaveInstanceState() co_carrer: "+this.co_carrer);
	    super.onSaveInstanceState(outState);
	    
	    outState.putInt("co_carrer",this.co_carrer);
	    outState.putString(JSON_RUTA_CARRERA_PARAMETRO,json_ruta_carrera);
	    outState.putString(JSON_RUTA_CLIENTE_PARAMETRO, json_ruta_cliente);
	}
        /**
         * Back only works for a reservation more than 15 minutes away, with a slide animation.
         * Example: 20 minutes ahead goes back; 10 minutes ahead, a past time or no reservation
         * keeps the driver on this screen.
         */
        @Override
        public void onBackPressed(){
            // Before the carrera is loaded (error view, or GPS not connected yet) the press is
            // ignored.
            if(this.carrera == null){
                return;
            }
            Log.d(TAG,"onBackPressed - "+this.carrera.getFe_reserv());
            if(this.carrera.getFe_reserv() != null){
                Log.d(TAG,"onBackPressed - "+(this.carrera.getFe_reserv()-new Date().getTime()));
                if(this.carrera.getFe_reserv()-new Date().getTime() > 15*60*1000){
                    super.onBackPressed();
                    overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
                }
            }
        }
        
        /**
         * Parses a directions JSON, stores its first leg as current_leg with guidance starting at
         * step 0, draws the decoded points as a polyline and, when not tracking, fits the camera
         * to the route, the current position and the next point of interest. Any failure is
         * logged; parts already done stay.
         */
        private void pintarRuta(String json){
            Log.i(TAG,"A pintar ruta: "+json);
            PolylineOptions lineOptions = null;
            try{
                JSONObject jObject = new JSONObject(json);
                current_leg=jObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                    
                Log.d(TAG,"CURRENT_LEG: "+current_leg);
                // Starting at 0 makes validarEnrutamiento move forward from the first step; it
                // replaces the null ConsultarUrl sets just before, unless parsing failed above.
                current_position_route = 0;
                
                DirectionsJSONParser parser = new DirectionsJSONParser();
                // The parser gives one list of points per route, each point a map with "lat" and
                // "lng" strings, which are parsed to doubles below.
                List<List<HashMap<String, String>>> routes = parser.parse(jObject);
                    
                if(routes != null){
			// Traversing through all the routes
			for (int i = 0; i < routes.size(); i++) {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();

				// Fetching i-th route
				List<HashMap<String, String>> path = routes.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);

					points.add(position);
				}

				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(20);
				lineOptions.color(0xCC005CCC);
			}
                        
                        //Y aqui se pinta la ruta
                        polyline_cliente = map.addPolyline(lineOptions);
		
                    // The camera is fitted only outside tracking; the map padding is set just for
                    // the move and then removed, so the fitted route lies between the top and
                    // bottom panels.
                    if(this.location_modo == MODO_NO_TRACKING){

                    /************************************************************************
                     * 
                     * Solo se ajusta la camara a la ruta cuando no se esta en tracking
                     * 
                     ************************************************************************/

                        map.setPadding(0, Util.dpToPx(MARGIN_TOP), 0, Util.dpToPx(MARGIN_BOTTOM));

                        // Abstraemos los bounds completos del json
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // The route's own northeast and southwest bounds are used, plus the
                        // current position and a stop point, so the fitted view covers them all.
                        JSONObject bounds_route = jObject.getJSONArray("routes").getJSONObject(0).getJSONObject("bounds");
                        
                        // With no last location this throws; the catch below logs it, so only the
                        // camera fit is skipped and the polyline already added stays.
                        LatLng ltn_cur = new LatLng(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude());
                        LatLng ltn_noreste = new LatLng(bounds_route.getJSONObject("northeast").getDouble("lat"),bounds_route.getJSONObject("northeast").getDouble("lng"));
                        LatLng ltn_suroeste = new LatLng(bounds_route.getJSONObject("southwest").getDouble("lat"),bounds_route.getJSONObject("southwest").getDouble("lng"));

                        builder.include(ltn_noreste);
                        builder.include(ltn_suroeste);
                        builder.include(ltn_cur);

                        // While the driver is on the way the pickup is added, and while waiting
                        // for the client or under way the first stop's destination is added; other
                        // states add nothing.
                        if(this.carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_TAXISTA){
                            LatLng ltn_ext = new LatLng(this.carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(),this.carrera.getL_paradas().get(0).getLatlng_ini().getLongitud());
                            builder.include(ltn_ext);
                        }
                        else if(this.carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_CLIENTE || this.carrera.getEstado_carrera() == CarreraManager.ESTADO_ABORDADA){
                            LatLng ltn_ext = new LatLng(this.carrera.getL_paradas().get(0).getLatlng_des().getLatitud(),this.carrera.getL_paradas().get(0).getLatlng_des().getLongitud());
                            builder.include(ltn_ext);
                        }

                        LatLngBounds bounds = builder.build();

                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Util.pxToDp(40));

                        map.moveCamera(cu);
                        map.setPadding(0, 0, 0, 0);
                    
                    }
                }
            }
            catch(Exception e){
                Log.e(TAG,"No se pudo pintar la ruta: "+e);
                e.printStackTrace();
            }
        }
        /**
         * Builds a directions web service request in JSON with Spanish text, sensor=false and,
         * when given, waypoints joined by "|" with a trailing "|". Example: origin (-12.1,-77.0),
         * destination (-12.2,-77.1) and one waypoint (-12.15,-77.05) give
         * "origin=-12.1,-77.0&destination=-12.2,-77.1&sensor=false&language=es&waypoints=-12.15,-77.05|".
         */
        private String getDirectionsUrl(LatLon origin,LatLon dest, List<LatLon> l_waypoints){
 
        // Origin of route
        String str_origin = "origin="+origin.getLatitud()+","+origin.getLongitud();
 
        // Destination of route
        String str_dest = "destination="+dest.getLatitud()+","+dest.getLongitud();
 
        // Sensor enabled
        String sensor = "sensor=false";
        
        //Idioma
        String language = "language=es";
 
        // Building the parameters to the web service
        String parameters;
        
        // A null list leaves the waypoints parameter out; an empty list would add "waypoints="
        // with no value.
        if(l_waypoints!=null){
        	String waypoints = "waypoints=";
        	for(LatLon ll:l_waypoints){
        		waypoints += ll.getLatitud()+","+ll.getLongitud()+"|";
        	}
        	parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+language+"&"+waypoints;
        }
        else{
        	parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+language;
        }
        
 
        // Output format
        String output = "json";
 
        // Building the url to the web service
        String url = "http://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
 
        return url;
    }
    
    /**
     * Downloads a URL's body on a background thread and, on the UI thread, stores it in the cache
     * named by tipo and draws it.
     */
    private class ConsultarUrl extends AsyncTask<String,Integer,String>{
        private int tipo;
        
        public ConsultarUrl(int tipo){
            this.tipo=tipo;
        }
        
        @Override
        protected void onPostExecute(String result){
            // doInBackground returns null when the download fails: nothing is cached, so the route
            // is fetched again on the next state change.
            if(result != null){
                // Only the two known tipo values store the result; any other value still draws the
                // route without caching it.
                if(tipo==TIPO_JSON_RUTA_CLIENTE){
                    json_ruta_cliente=result;
                }
                else if(tipo==TIPO_JSON_RUTA_CARRERA){
                    json_ruta_carrera=result;
                }
                // A null message hides the "Obteniendo ruta" text and cancels its timer.
                mostrarMensajeToast(null, null);
                // Clearing the step index makes guidance start again on the new route; pintarRuta
                // then sets it to 0 once the JSON parses.
                current_position_route = null;
                pintarRuta(result);
            }
            else{
                mostrarMensajeToast("No se pudo traer la ruta!!", 10000);
            }

        }
        @Override
        protected String doInBackground(String... params){
            Log.e("ConsultarUrl","A consltar la URL: "+params[0]);
            String url_param = params[0];
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try{
                URL url = new URL(url_param);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                StringBuffer sb = new StringBuffer();

                String line = "";
                while( ( line = br.readLine()) != null){
                    sb.append(line);
                }
                data = sb.toString();
                br.close();

            }
            catch(Exception downloadEx){
                Log.d("[EndMapaActivity]Excepcion descargando ruta: ", downloadEx.toString());
                data = null;
            }
            finally{
                // Closing errors are only logged; they do not change the returned data.
                try{
                    iStream.close();
                    urlConnection.disconnect();
                }
                catch(Exception closeEx){
                    Log.d("[EndMapaActivity]Excepcion descargando ruta: ", closeEx.toString());
                }
            }
            return data;
        }
    }
    /**
     * Finds a running service by comparing fully qualified class names against every service the
     * ActivityManager reports.
     */
    private boolean isServiceRunning(Class serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
    /**
     * Acts as a toggle: a second press while the menu is visible closes it.
     */
    public void abrirMenu(){
    	if(contenedor_menu_layout.getVisibility()==View.VISIBLE){
    		cerrarMenu();
    	}
    	else{
    		block_menu.setVisibility(View.VISIBLE); 
    		contenedor_menu_layout.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * Hides both the overlay and the menu, so taps go to the map again.
     */
    public void cerrarMenu(){
    	block_menu.setVisibility(View.GONE); 
		contenedor_menu_layout.setVisibility(View.GONE);
    }
    /**
     * Dispatches by the tapped item's id: panic starts the photo flow, the central item dials the
     * fixed number directly, and the inbox item opens BuzonEntradaActivity; other ids do nothing.
     */
    public void seleccionarMenu(View view){
        if(view.getId() == R.id.menu_panico) {
            comenzarProcesoAlerta();
        }
        else if(view.getId() == R.id.menu_central) {
    		Intent callIntent = new Intent(Intent.ACTION_CALL);
    		callIntent.setData(Uri.parse("tel: 900000000"));
    		startActivity(callIntent);
    		overridePendingTransition(R.anim.right_to_left_in,R.anim.right_to_left_out);
    	}
    	else if (view.getId() == R.id.menu_bandeja) {//Bandeja
            Intent intent = new Intent(this, BuzonEntradaActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left_in,R.anim.right_to_left_out);
    	}        
    }
    
    /**
     * Starts a panic capture: each camera's id is recorded by facing, the rear camera is shot
     * first and the front one is posted 2000 ms later; finalizarFotos sends the alert once the
     * captures have ended.
     */
    public void comenzarProcesoAlerta(){
        Log.i(TAG,"onOptionsItemSelected - panico");
        // A new FotoPanico per press, so ids, states and paths from an earlier capture are not
        // reused.
        foto_panico = new FotoPanico();

        Log.i(TAG,""+Camera.getNumberOfCameras());
        //Ahora obtenemos los ids e los sensores conocidos
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // When several cameras share a facing, the higher index wins because each match overwrites
        // the last one.
        for(int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++){
            Camera.getCameraInfo(camIdx, cameraInfo);

            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                foto_panico.setCamara_frontal_id(camIdx);
            }
            else{
                foto_panico.setCamara_trasera_id(camIdx);
            }

        }


        FrameLayout preview_layout = (FrameLayout) findViewById(R.id.camera_preview);
        if(foto_panico.getCamara_trasera_id() != null){
            Log.i(TAG,"Comenzar toma de foto con camara trasera");
            preview_layout.setVisibility(View.VISIBLE);
            tomarFoto(foto_panico.getCamara_trasera_id(),preview_layout,500);
        }
        // Both captures use the same preview layout; the delay makes the front capture open its
        // camera 2000 ms after the rear one, whose shot is taken after 500 ms.
        if(foto_panico.getCamara_frontal_id() != null){  
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"Comenzar toma de foto con camara frontal");
                    FrameLayout preview_layout = (FrameLayout) findViewById(R.id.camera_preview);
                    preview_layout.setVisibility(View.VISIBLE);
                    tomarFoto(foto_panico.getCamara_frontal_id(),preview_layout,500);
                }
            }, 2000);
        }
    }
    
    /**
     * Clears the ride route cache, the guidance leg and the drawn polyline; json_ruta_cliente
     * stays, so the route to the pickup can still be redrawn from the cache.
     */
    private void eliminarRuta(){
    	current_leg = null;
    	json_ruta_carrera = null;
    	if(polyline_cliente != null){
    		polyline_cliente.remove();
    		polyline_cliente = null;
    	}
    }
    /**
     * Reached from validarRecalculoRuta when the driver strays. It clears the route, shows a
     * message and requests a new route from the last fix, which ConsultarUrl then caches and
     * draws.
     */
    private void recalcularRuta(){
    	eliminarRuta();
        mostrarMensajeToast("Recalculando ruta ...", 60000);
        // A missing last location throws here; validarRecalculoRuta's catch logs it, and no new
        // route is requested.
        LatLon ltn_ini = new LatLon(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude());
        if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_TAXISTA || carrera.getEstado_carrera() == CarreraManager.ESTADO_RESERVA){
            String url_traerruta = getDirectionsUrl(ltn_ini, carrera.getSubCarrera(1).getLatlng_ini(),null);
            // The route is fetched with tipo 1 (TIPO_JSON_RUTA_CARRERA) in both branches, so a
            // recalculated route to the client is stored in json_ruta_carrera.
            new ConsultarUrl(TIPO_JSON_RUTA_CARRERA).execute(url_traerruta);
        }
        else{
            // getSubCarrera is called with size(), while l_paradas is read with get(0). Taken
            // together, getSubCarrera is indexed from 1, so getSubCarrera(size()) is the last
            // stop. As in mostrarParadaFinal, the drop-offs of stops 1 to n-1 are the waypoints.
            List<LatLon> l_waypoints = null;
            if(carrera.getL_paradas().size() > 1){
                l_waypoints = new ArrayList();
                for(int i=1 ; i<=carrera.getL_paradas().size()-1 ; i++){
                    l_waypoints.add(carrera.getSubCarrera(i).getLatlng_des());
                }
            }
            String url_traerruta = getDirectionsUrl(ltn_ini, carrera.getSubCarrera(carrera.getL_paradas().size()).getLatlng_des(),l_waypoints);
            new ConsultarUrl(TIPO_JSON_RUTA_CARRERA).execute(url_traerruta);
        }
        
    }
    /**
     * Finds the step the driver is on: with no index it scans the whole leg for a step whose start
     * is within 50 m, and with an index it keeps that step while within 50 m of its start or scans
     * forward for a later one. The result goes to validarRecalculoRuta.
     */
    private void validarEnrutamiento(Location loc){
        if(current_leg != null){
            
            //Si no tenemos previous, buscaremos el step mas cercano y ese
            if(current_position_route == null){
                // Errors on this path, the null index included, are caught and logged, so guidance
                // simply tries again on the next fix.
                try{
                    Log.d(TAG,"steps en el current leg: "+current_leg.getJSONArray("steps").length());
                    for(int i=0 ; i<current_leg.getJSONArray("steps").length() ; i++){
                        JSONObject step = current_leg.getJSONArray("steps").getJSONObject(i);
                        Location step_loc = new Location("step");
                        step_loc.setLatitude(step.getJSONObject("start_location").getDouble("lat"));
                        step_loc.setLongitude(step.getJSONObject("start_location").getDouble("lng"));

                        Log.i(TAG,"Distancia hasta el step "+i+": "+loc.distanceTo(step_loc));

                        // Every step whose start lies within 50 m overwrites the index, so the
                        // last matching step in the leg wins, not the nearest one. If none
                        // matches, current_position_route stays null and the call below throws on
                        // unboxing; the catch only logs it, so the search runs again on the next
                        // fix.
                        if(loc.distanceTo(step_loc) <= 50){
                            current_position_route = i;
                        }
                    }
                    validarRecalculoRuta(current_position_route,loc);
                }
                catch(Exception ex){
                    Log.e(TAG,"Error al encontrar step mas cercano: "+ex);
                    ex.printStackTrace();
                }
            }
            else{
                try{
                    JSONObject step = current_leg.getJSONArray("steps").getJSONObject(current_position_route);
                    Location step_loc = new Location("step");
                    step_loc.setLatitude(step.getJSONObject("start_location").getDouble("lat"));
                    step_loc.setLongitude(step.getJSONObject("start_location").getDouble("lng"));
                    // Still within 50 m of the current step's start, so the index is kept.
                    if(loc.distanceTo(step_loc) <= 50){
                        validarRecalculoRuta(current_position_route,loc);
                    }
                    else{
                        boolean encontro = false;
                        // The scan starts at the current index and only moves forward; when
                        // several later steps lie within 50 m, the last one wins.
                        for(int i=current_position_route ; i<current_leg.getJSONArray("steps").length() ; i++){
                            JSONObject step1 = current_leg.getJSONArray("steps").getJSONObject(i);

                            step_loc.setLatitude(step1.getJSONObject("start_location").getDouble("lat"));
                            step_loc.setLongitude(step1.getJSONObject("start_location").getDouble("lng"));
                            if(loc.distanceTo(step_loc) <= 50){
                                current_position_route = i;
                                encontro = true;
                            }
                        }
                        if(!encontro){
                            // When no later step is within 50 m, the next index is passed on for
                            // the instruction text. The deviation check still measures against
                            // current_position_route, because validarRecalculoRuta reads that
                            // field and not this argument.
                            validarRecalculoRuta(current_position_route+1,loc);
                        }
                        else{
                            validarRecalculoRuta(current_position_route,loc);
                        }
                    }
                }
                catch(Exception ex){
                    Log.e(TAG,"Error al encontrar step mas cercano: "+ex);
                    ex.printStackTrace();
                }
            }
            
            
        }
    }
    /**
     * Checks how far the driver has strayed from the current step: the detour is start-to-driver
     * plus driver-to-end minus start-to-end, which is 0 on the straight segment. Over 300 m the
     * route is recalculated; otherwise the instruction is shown.
     */
    private void validarRecalculoRuta(int index,Location loc){
        try{
        
            // The step is read from the field current_position_route, not from index, so the 300
            // m test always uses the step last matched. The index argument only chooses which
            // instruction mostrarEnrutamiento shows.
            JSONObject j_step = current_leg.getJSONArray("steps").getJSONObject(current_position_route);
            Location start = new Location("start");
            start.setLatitude(j_step.getJSONObject("start_location").getDouble("lat"));
            start.setLongitude(j_step.getJSONObject("start_location").getDouble("lng"));

            Location end = new Location("end");
            end.setLatitude(j_step.getJSONObject("end_location").getDouble("lat"));
            end.setLongitude(j_step.getJSONObject("end_location").getDouble("lng"));

            // Example: a 400 m step with the driver 250 m from its start and 500 m from its end
            // gives 750 - 400 = 350, which is over 300 and triggers a recalculation; 250 + 180
            // would give 30 and only the instruction is shown.
            float dist_startend = start.distanceTo(end);
            float my_dist = start.distanceTo(loc)+end.distanceTo(loc);

            Log.d(TAG,"Current step position: "+current_position_route);
            Log.d(TAG,"Distancia del step: "+dist_startend);
            Log.d(TAG,"Distancia desde mi punto: "+my_dist);

            Log.d(TAG,"Diferencia: "+(my_dist-dist_startend));

            //Si la diferencia es mas de 300 metros recalcularemos la ruta
            if((my_dist - dist_startend) > 300){
                // Recalculating clears current_leg, so guidance pauses until the new route
                // arrives.
                Log.d(TAG,"Se recalculara la ruta");
                recalcularRuta();
            }
            else{
                mostrarEnrutamiento(index,loc);
            }
        }
        catch(Exception ex){
            Log.e(TAG,"Error: "+ex);
            ex.printStackTrace();
        }
    }
    /**
     * Shows the instruction and maneuver icon for a step and speaks it when this is the first
     * call, the step index changed or the text changed, and only when both speech flags allow it.
     * If the step gives no text, for example an index one past the last step, the previous step is
     * used.
     */
    private void mostrarEnrutamiento(int index,Location loc){
        Log.d(TAG,"Mostrando enrutamiento del indice: "+index);
        boolean hablar=false;
        // The first call always speaks, since there is no earlier index to compare with.
        if(past_position_route == null){
            past_position_route = index;
            hablar = true;
        }
        else if(past_position_route != index){
            hablar = true;
        }
        String text = null;
        String maneuver = null;
        // "maneuver" is optional in a step; when it is missing the value stays null and the helper
        // receives null.
        try{maneuver = current_leg.getJSONArray("steps").getJSONObject(index).getString("maneuver");}catch(Exception ex){}
        try{
            
            Location step_loc = new Location("step");
            step_loc.setLatitude(current_leg.getJSONArray("steps").getJSONObject(index).getJSONObject("start_location").getDouble("lat"));
            step_loc.setLongitude(current_leg.getJSONArray("steps").getJSONObject(index).getJSONObject("start_location").getDouble("lng"));
            text = RouteHelper.getInstructionText(maneuver,
                                                  current_leg.getJSONArray("steps").getJSONObject(index).getString("html_instructions"),
                                                  loc.distanceTo(step_loc));
        }
        catch(Exception ex){}
        
        // The fallback to index - 1 covers indexes past the last step; at index 0 it throws too
        // and is only logged, leaving the text null.
        if(text == null){
            //Regresamos un poquito en el arreglo de steps
            try{maneuver = current_leg.getJSONArray("steps").getJSONObject(index-1).getString("maneuver");}catch(Exception ex){}
            try{
                
                Location step_loc = new Location("step");
                step_loc.setLatitude(current_leg.getJSONArray("steps").getJSONObject(index-1).getJSONObject("start_location").getDouble("lat"));
                step_loc.setLongitude(current_leg.getJSONArray("steps").getJSONObject(index-1).getJSONObject("start_location").getDouble("lng"));
                
                text = RouteHelper.getInstructionText(maneuver,
                                                      current_leg.getJSONArray("steps").getJSONObject(index-1).getString("html_instructions"),
                                                      loc.distanceTo(step_loc));
            }
            catch(Exception ex){
                Log.e(TAG,"Error: "+ex);
                ex.printStackTrace();
            }
        }

        Log.d(TAG,"Comparando: "+(((TextView)findViewById(R.id.enrutamiento_lbl)).getText().toString())+" -con- "+text);
        // A null text never equals the label's string, so it marks speaking as needed, and
        // setText(null) then clears the label.
        if(!((TextView)findViewById(R.id.enrutamiento_lbl)).getText().toString().equals(text)){
            hablar=true;
        }
        ((TextView)findViewById(R.id.enrutamiento_lbl)).setText(text);
        ((ImageView)findViewById(R.id.direccion_img)).setImageBitmap(RouteHelper.getManeuverBitmap(maneuver, this));
        
        // Recorded after the comparison above, so the next call compares against this step.
        past_position_route = index;
        Log.d(TAG,"Hablar: "+hablar+" - voz activada: "+speech_activated);
        // QUEUE_FLUSH drops any instruction still queued, so only the newest one is heard.
        if(hablar && speech_activated && voice_enabled){
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        Log.i(TAG,"onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_carrera,menu);
        this.menu=menu;
        return super.onCreateOptionsMenu(menu);
    }
    
        /**
         * Asks for Spanish (Mexico) and enables speaking only when that voice's data is present
         * and supported; otherwise voice guidance stays silent while the text is still shown.
         */
        @Override
        public void onInit(int status) {
 
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(new Locale("spa", "MEX"));
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                } else {
                    speech_activated=true;
                }
            } else {
                Log.e("TTS", "Initilization Failed!");
            }
        }
        
    /** 
     * @param tiempo Es el tiempo en milisegundos que se demorara en desvanecer el mensaje;
     * para ocultarlo de inmediato el mensaje debe ir en null
     */
	public void mostrarMensajeToast(String mensaje,Integer tiempo){
            // A null message hides the label at once and cancels any pending hide.
            if(mensaje == null){
                toast_lbl.setVisibility(View.GONE);
                if(toast_handler != null){
                    toast_handler.removeCallbacks(toast_runnable);
                    toast_handler = null;
                    toast_runnable = null;
                }
            }
            else{
                // The earlier hide is cancelled first; otherwise its timer would hide the new
                // message too early.
                if(toast_handler != null){
                    toast_handler.removeCallbacks(toast_runnable);
                    toast_handler = null;
                    toast_runnable = null;
                }

                toast_lbl.setVisibility(View.VISIBLE);

                toast_lbl.setText(mensaje);
                // The runnable calls this method again with null to hide the message; tiempo must
                // not be null here, because it is unboxed for postDelayed.
                toast_runnable = new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mostrarMensajeToast(null,null);
                            }
                        });
                    }
                };
                toast_handler = new Handler();
                toast_handler.postDelayed(toast_runnable, tiempo);
            }
	}
        /**
         * Orders 1 to 3 have their own icon, and any other value, 0, negatives and 4 or more
         * included, gets the fourth icon.
         */
        private int obtenerResourceParada(int orden){
            switch(orden){
                case 1:
                    return R.drawable.ic_parada_1;
                case 2:
                    return R.drawable.ic_parada_2;
                case 3:
                    return R.drawable.ic_parada_3;
                default:
                    return R.drawable.ic_parada_4;
            }
        }
        
        /**
         * Opens a camera by id, attaches a preview to the given layout and schedules the shot
         * delay ms later through CameraHandler. If opening fails, the camera is marked as failed
         * and finalizarFotos is called so that the alert is not held up.
         */
        public void tomarFoto(Integer id_camara,FrameLayout preview_layout,long delay){
            try{
                Camera camara = Camera.open(id_camara);
                
                Log.i(TAG,"Abrio camara id: "+id_camara);
                
                CameraPreview mPreview = new CameraPreview(this, camara, preview_layout);
                preview_layout.addView(mPreview);
                
                Handler h = new Handler();
                h.postDelayed(new CameraHandler(preview_layout,camara,id_camara), delay);
            }
            catch(Exception e){
                Log.e(TAG, "Error abrir camara frontal: " + e.getLocalizedMessage());
                e.printStackTrace();
                foto_panico.setEstadoById(id_camara, FotoPanico.ESTADO_FALLIDO);
                finalizarFotos();
            }
        }
        
        /**
         * Runs on the main thread after the preview delay. It hides the preview and takes a
         * picture; the callback scales and compresses the image, writes it as panico_<millis>.jpg
         * under the app's image directory, releases the camera, records state and path, and calls
         * finalizarFotos.
         */
        public class CameraHandler implements Runnable{
            FrameLayout preview_layout;
            Camera camara;
            int id_camara;
            
            public CameraHandler(FrameLayout preview_layout,Camera camara,int id_camara){
                this.preview_layout=preview_layout;
                this.camara=camara;
                this.id_camara=id_camara;
            }
            public void run(){
                try{
                    Log.i(TAG,"A tomar la foto");
                    preview_layout.setVisibility(View.GONE);
                    camara.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {

                            String path = ApplicationPT.IMAGE_DIRECTORY_PATH+File.separator+"panico_"+(new Date().getTime())+".jpg";

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            
                            int estado;
                            try{
                                Log.i(TAG,"Tamaño inicial: "+data.length);
                                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);

                                int width,height;

                                // id_camara is an int and the getter returns an Integer, so the
                                // int is boxed and compared with equals.
                                if(Integer.valueOf(id_camara).equals(foto_panico.getCamara_trasera_id())){
                                    width = (int)Math.round(bm.getWidth()*0.4);
                                    height = (int)Math.round(bm.getHeight()*0.4);
                                }
                                else{
                                    width = (int)Math.round(bm.getWidth()*0.6);
                                    height = (int)Math.round(bm.getHeight()*0.6);
                                }

                                Log.i(TAG,"width: "+bm.getWidth()+" -> "+width);
                                Log.i(TAG,"width: "+bm.getHeight()+" -> "+height);
                                // The rear photo is scaled to 40% and the front one to 60% on each
                                // side; for example 3264x2448 becomes 1306x979 at 40%.
                                Bitmap bm_scaled = Bitmap.createScaledBitmap(bm, width, height, false);

                                if(Integer.valueOf(id_camara).equals(foto_panico.getCamara_trasera_id())){
                                    //La foto trasera se comprime con menos calidad
                                    bm_scaled.compress(Bitmap.CompressFormat.JPEG,60,baos);
                                }
                                else{
                                    bm_scaled.compress(Bitmap.CompressFormat.JPEG,70,baos);
                                }

                                Log.i(TAG,"Tamaño final: "+ baos.size());
                                FileOutputStream outStream = new FileOutputStream(path);

                                outStream.write(baos.toByteArray());

                                outStream.close();
                                Log.d(TAG, "Termino de tomar la foto");

                                estado=FotoPanico.ESTADO_TERMINADO;
                            }
                            catch(Exception e){
                                Log.e(TAG, "Error manejando la captura de la camara: " + e.getMessage());
                                e.printStackTrace();
                                
                                estado=FotoPanico.ESTADO_FALLIDO;
                            }
                            
                            //Liberamos la camara
                            camara.release();
                            camara=null;
                            
                            // The state is recorded for either outcome and the path only on
                            // success, so finalizarFotos sends only files that were written.
                            foto_panico.setEstadoById(id_camara, estado);
                            
                            if(estado == FotoPanico.ESTADO_TERMINADO){
                                foto_panico.setPathById(id_camara, path);
                            }
                            
                            finalizarFotos();
                            
                        }
                    });
                }
                catch(Exception ex){
                    Log.e(TAG,"Error tomando la foto: "+ex);
                    ex.printStackTrace();
                    // On a capture error the camera is released and marked failed, so the flow can
                    // still finish without this photo.
                    camara.release();
                    foto_panico.setEstadoById(id_camara, FotoPanico.ESTADO_FALLIDO);
                    finalizarFotos();
                }
                
            }
        }
        
        /**
         * Called after each capture ends; once no camera that is present is still in
         * ESTADO_PROCESANDO, it starts ServicioPanico with the person and session ids, the last
         * location when known, and the path of each photo that was saved.
         */
        public void finalizarFotos(){
            Log.i(TAG,"Se llamo a finalizar fotos");
            boolean termino=true;
            
            if(foto_panico.getCamara_frontal_id() != null && foto_panico.getEstado_frontal() == FotoPanico.ESTADO_PROCESANDO){
                termino=false;
            }
            if(foto_panico.getCamara_trasera_id() != null && foto_panico.getEstado_trasera() == FotoPanico.ESTADO_PROCESANDO){
                termino=false;
            }
            
            // With both cameras the first finished capture finds the other one still processing
            // and returns, so the service is started by whichever capture finishes last.
            if(termino){
                Log.i(TAG,"Y efectivamente ya terminaron las fotos");
                
                Intent panicoIntent = new Intent(this, ServicioPanico.class);
                
                panicoIntent.putExtra("co_person",((ApplicationPT)this.getApplication()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
                panicoIntent.putExtra("co_Sesion",((ApplicationPT)this.getApplication()).getSesion_manager().getSesion().getCo_sesion());
                
                // Coordinates are only added when a last location exists; the alert is sent
                // without them otherwise.
                Location loc = mLocationClient.getLastLocation();
                if(loc!=null){
                    panicoIntent.putExtra("gr_latitu",loc.getLatitude());
                    panicoIntent.putExtra("gr_longit",loc.getLongitude());
                }

                if(foto_panico.getPath_frontal() != null){
                    panicoIntent.putExtra("foto_frontal_path",foto_panico.getPath_frontal());
                }
                if(foto_panico.getPath_trasera() != null){
                    panicoIntent.putExtra("foto_trasera_path",foto_panico.getPath_trasera());
                }
                
                startService(panicoIntent);
            }
        }
}
