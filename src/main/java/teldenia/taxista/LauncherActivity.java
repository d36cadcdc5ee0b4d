/*
 * Runs the launch sequence of the taxi driver app: it checks Google Play services, network and GPS
 * in that order, and stops with an error at the first one that fails. It then moves codes from the
 * legacy database into file persistence, creates the app folders and makes sure a GCM registration
 * id exists, retrying if needed. continuarHilo then branches. A saved authenticated session
 * fetches data from the server, may update the GCM id, and routes to CarreraActivity or
 * MenuActivity. A saved anonymous session shows the login fragment, and no session means
 * registering the device and opening an anonymous session first. Each failure ends in
 * mostrarMensajeError, and reintentar restarts the whole sequence.
 */
package teldenia.taxista;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;

import teldenia.taxista.alarm.AlarmLocacionNoDisponibleReciver;
import teldenia.taxista.db.DispositivoOpenHelper;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.util.Dispositivo;
import teldenia.taxista.util.InicioWsRequestTaxista;
import teldenia.taxista.util.InicioWsResponseTaxista;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.Sesion;
import teldenia.taxista.util.Usuario;
import teldenia.taxista.util.Util;
import teldenia.taxista.ws.DispositivoWS;
import teldenia.taxista.ws.GcmWS;
import teldenia.taxista.ws.InicioWS;
import teldenia.taxista.ws.LoginWS;

/**
 * The activity passes itself as both callback arguments when it builds its LocationClient, which
 * is why it implements these two interfaces.
 */
public class LauncherActivity extends ActionBarActivity
implements GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener{
	static final String TAG="LauncherActivity";
	/**
	 * Helper over the legacy database. It is read only once, in onCreate, and its data is deleted
	 * by migrarBdToFile after the codes are copied.
	 */
	private DispositivoOpenHelper dispositivo_dao;
	
	/**
	 * Session codes read from the persistence manager: index 0 is the device code, 1 the session
	 * code, 2 the user code and 3 the person code. null is treated as no saved session.
	 */
	private Integer[] datos;
	/**
	 * Three states: null means no GCM update was requested, false means an update is in flight,
	 * and true means the update finished. obtenerData uses it so the app is started exactly once.
	 */
	private Boolean ac_gcmid=null;
	
	/**
	 * Created only when GPS is on, and otherwise left null. onStart and onStop check for null
	 * before using it.
	 */
	private LocationClient location_client;
	
	private TextView message;
	
	/**
	 * city_img is animated by mostrarMensajeError, and its height sets how far it slides.
	 */
	private ImageView app_tittle;
	private ImageView city_img;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        getSupportActionBar().hide();
        
        setContentView(R.layout.launcher);
        dispositivo_dao = new DispositivoOpenHelper(this);
        
        message = (TextView)findViewById(R.id.launcher_message); 
        
        app_tittle = (ImageView)findViewById(R.id.app_tittle);
        city_img = (ImageView)findViewById(R.id.city_img);
		
		//Comprobamos que podamos usar los servicios de google - gcm
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // When Play services are not available, only the error dialog is shown. None of the later
        // checks, session work or navigation run.
        if (status != ConnectionResult.SUCCESS) { 
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
        
    	//Comprobamos que haya internet
        }else if(!isNetworkAvailable())
        {
        	// This text is replaced by the resource message once the error animation in
        	// mostrarMensajeError ends.
        	message.setText("No hay conexion a internet");
        	mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));

        //Comprobamos que el GPS este activado

        }else if(Util.isGpsConnected(getApplicationContext()))
        {
        	//Preparando cliente de localizacion
			location_client = new LocationClient(this, this, this);
			// This connects before iniciarSesionAnonima needs getLastLocation. The client may not be
			// connected there, or the location may be null; both cases leave the start
			// coordinates unset.
			location_client.connect();


        	
        	//Verificamos si no hay data de una versión anterior
        	Integer[] dt=dispositivo_dao.obtenerDatos();
        	// A non-null result means the legacy database still holds codes. They are migrated
        	// before obtenerDatosSesion is called, so the session read below already sees them.
        	if(dt!=null)
        	{
        		Log.d(TAG, "Hay data de la veresion anterior. MIGRAR");
        		migrarBdToFile(dt);
        	}
        	
        	//Ver si se tienen datos de sesion anteriores
        	this.datos=((ApplicationPT)getApplicationContext()).getPersistence_manager().obtenerDatosSesion(this);
        	
        	
        	//Creamos los directorios que va usar la aplicación
        	//1 - Directorio principal
        	File my_directory = new File(ApplicationPT.DIRECTORY_PATH);
        	// The boolean result of mkdir is not checked, and a folder that already exists is left
        	// as it is.
        	my_directory.mkdir();
        	//2 - Directorio de musica
        	my_directory = new File(ApplicationPT.MUSIC_DIRECTORY_PATH);
        	my_directory.mkdir();
        	//3 - Directorio de imagenes
        	my_directory = new File(ApplicationPT.IMAGE_DIRECTORY_PATH);
        	my_directory.mkdir();
        	  
        	((ApplicationPT)getApplicationContext()).getGcm_manager().start(this);
        	
			//Si tengo GCMID se continua con aplicacion
            //Si no tengo GCMID se intenta obtener uno, reintentando varias veces
        	if (((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid().isEmpty()) {  			  
        		Log.i(TAG,"No hay GCMID");
        		// An empty registration id sends the launch through the background retry loop.
        		// continuarHilo only runs once an id is obtained.
        		obtenerGCMID();  
        	}else
        	{
        		Log.i(TAG,"Ya se tiene un GCMID: "+((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid());
        		continuarHilo();
        	}
        }else
        {
        	Log.e(TAG, "El GPS no esta activado");
        	// With GPS off, no location client is created and no session or device call is made.
        	mostrarMensajeError("Es necesario activar tu GPS para continuar");
        }
    }
	
	/**
	 * Copies only the codes greater than zero from dt (index 0 device, 1 session, 2 user) into
	 * file persistence. A zero or negative entry is skipped and never written.
	 */
	public void migrarBdToFile(Integer[] dt)
	{
		Log.d(TAG, "migrarBdToFile()");
		
		//Persistir codigo de dispositivo
		if(dt[0]>0)
		{
			((ApplicationPT)getApplicationContext()).getPersistence_manager().registrarCodigoDispositivo(this, dt[0]);
		}
		//Persistir codigo de sesion
		if(dt[1]>0)
		{
			((ApplicationPT)getApplicationContext()).getPersistence_manager().registrarCodigoSesion(this, dt[1]);
		}
		//Persistir codigo de usuario
		if(dt[2]>0)
		{
			((ApplicationPT)getApplicationContext()).getPersistence_manager().registrarCodigoUsuario(this, dt[2]);
		}
		
		// The legacy data is deleted after all three writes, so the next launch finds dt null and
		// does not migrate again.
		dispositivo_dao.eliminarDatos();
	}
	
	
	/**
	 * Requests a GCM registration id on a background thread. onPostExecute then runs continuarHilo
	 * on success or shows the GCM error after the last failed attempt.
	 */
	public void obtenerGCMID()
	{
		Log.i(TAG, "Se obtendra un nuevo GCMID");
		
		new AsyncTask<Object, Object, Boolean>() {
			final int limite_contador=5;
			
			@Override
    		protected void onPostExecute(Boolean res) 
			{
				// onPostExecute runs on the UI thread, so it can call continuarHilo or
				// mostrarMensajeError directly.
				if(res)
				{
					continuarHilo();
				}else
				{
					mostrarMensajeError(getResources().getString(R.string.mensaje_error_gcm));
				}
    		}
    		
    		@Override
			protected Boolean doInBackground(Object... params) {
	    		boolean res=false;
				// The counter starts at 5 and the loop runs while it is at least 0. It therefore
				// tries 5, 4, 3, 2, 1 and 0, which is at most six attempts, stopping early on the
				// first success.
				int contador=limite_contador;
	    		while(!res && contador>=0)
	    		{
					try {
						Log.i(TAG,"Comenzando... | GCM: "+((ApplicationPT)getApplicationContext()).getGcm_manager().getGcm());
						// The GoogleCloudMessaging instance is created once and kept in the GCM
						// manager, so later attempts and later launches reuse it.
						if(((ApplicationPT)getApplicationContext()).getGcm_manager().getGcm()==null)
						{
							((ApplicationPT)getApplicationContext()).getGcm_manager().setGcm(GoogleCloudMessaging.getInstance(LauncherActivity.this));
						}
						Log.i(TAG,"Ya hay GCM - "+((ApplicationPT)getApplicationContext()).getGcm_manager().getGcm());
						((ApplicationPT)getApplicationContext()).getGcm_manager().register();
						((ApplicationPT)getApplicationContext()).getGcm_manager().storeRegistrationId(LauncherActivity.this);
						  
						// An attempt counts as successful only when register and
						// storeRegistrationId leave a registration id that is neither null nor
						// empty.
						if(((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid()!=null && !((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid().isEmpty())
						{
						  	Log.i(TAG, "Termino el registro exitosamente - GCMID: "+((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid());
						  	res=true;
						}else															  
						{
						  	Log.e(TAG, "Termino el registro pero sin GCMID");
						}
					} catch (Exception ex) {
						// An exception ends only the current attempt. The counter is still
						// decremented below and the loop keeps trying.
						Log.e(TAG,"Error obteniendo GCMID: "+ex);
						ex.printStackTrace();;
					}
					contador--;
	    		}
	    		
	    		return res;
			}
    	}.execute();
	}
	
	public void continuarHilo()
	{
		// A saved session needs both a positive device code and a positive session code. If either
		// is missing, the device is registered again from scratch.
		if(datos!=null && datos[0]>0 && datos[1]>0)
		{
			//Si ya habia registro de sesion
			Log.i(TAG, "Existen co_dispos - "+datos[0]+" y co_sesion - "+datos[1]);

			// The Dispositivo is rebuilt from the phone's data and given the saved device code, so
			// no registration call is made.
			Dispositivo dis=crearDispositivo();
			dis.setCo_dispositivo(datos[0]);
			((ApplicationPT)getApplicationContext()).setDispositivo(dis);
			((ApplicationPT)getApplicationContext()).getSesion_manager().iniciarSesionAnonima(datos[1]);
         
	        // A positive user code marks an authenticated session. A null or zero code leaves an
	        // anonymous session that needs a login.
	        if(datos[2]!=null && datos[2]>0)
	        {
	        	Log.i(TAG, "Es una sesion autenticada (co_usuari : "+datos[2]+")");
	        
	        	//Pidiendo Data
				InicioWsRequestTaxista iwsr= new InicioWsRequestTaxista();
				// Each flag asks the server for one item: the active ride code, the GCM id, the
				// user and the unread message count. obtenerData handles an item only when its
				// flag is set.
				iwsr.setCo_caract(true);
				iwsr.setGcmid(true);
				iwsr.setUsuari(true);
				iwsr.setNu_mennoleidos(true);
	        
				// The codes are passed as session, device, user, and that is the order in which
				// InicioWS receives them.
				obtenerData(datos[1],datos[0],datos[2], iwsr);
	        }else
	        {
	        	Log.i(TAG, "Es una sesion anonima anonima");
	        	// The anonymous session is already started in memory above, so only the login
	        	// screen is shown.
	        	empezarAplicacionAnonima();
	        }
		}else
		{
			//Si no habia registro de sesion
			((ApplicationPT)getApplicationContext()).setMostrarTutorial(true);
			
			registrarDispositivo();
		}
	}
	
	/*
	 * Pedir la data para entrar
	 */
	public void obtenerData(final Integer co_sesion, final Integer co_dispos, final Integer co_usuari, InicioWsRequestTaxista request)
	{
		// Serializes the request to JSON and sends it with the three codes through InicioWS on a
		// background thread. The response is then applied on the UI thread, field by field,
		// according to the request flags.
		Log.i(TAG, "A obtener data");
		
		// A final copy so the anonymous task can read which items were requested.
		final InicioWsRequestTaxista f_request=request;
		
		Gson gson = new Gson();
		String json_request = gson.toJson(request);
		Log.i(TAG, "request: "+json_request);
		
		new AsyncTask<Object, Object, ResponseWS>() {
			
        	@Override
    		protected void onPostExecute(ResponseWS res) {
        		// Both 200 and 204 count as success. Any other code shows the connection error,
        		// while a success code with no body shows the app error.
        		if (res.getResponse_code()==200 || res.getResponse_code()==204) {
        			if(res.getResponse()!=null)
        			{
        				try {
        					Log.i(TAG, "El json que se retorno: "+res.getResponse());
        					
        					Gson gson = new Gson();
        					// The response is converted to a String before Gson parses it. Any
        					// parse or field error, including a null result, is caught below and
        					// shows the generic app error.
        					InicioWsResponseTaxista j_response = gson.fromJson(""+res.getResponse(), InicioWsResponseTaxista.class);
        				
        					//Si el json vino ok
        					if(j_response.getResult().equals("OK"))
        					{
        						Log.i(TAG, "El json vino ok");
        						
        						//Si se desea obtener al usuario
        						if(f_request.isUsuari())
        						{
        							// The returned user starts the authenticated session, which
        							// empezarAplicacion later reads for its getIl_jornad and state
        							// checks.
        							Usuario usu= j_response.getUsuari();
            						if(usu!= null)
            						{
            							Log.i(TAG, "Se trajo al usuario");
            							Log.i(TAG, "Co_usuari traido del json: "+usu.getCo_usuari());
            							Log.d(TAG, "codigo de disponibilidad del usuario: "+usu.getPersona().getTi_estado());
            							
            							((ApplicationPT)getApplicationContext()).getSesion_manager().iniciarSesionAutenticada(usu);
            							
            							//Registrar el co_person en el file si aun no esta
            							if(datos[3]<=0)
            							{
            								Log.d(TAG, "No hay co_person en el file, se guardara");
            								
            								((ApplicationPT)getApplicationContext()).getPersistence_manager().registrarCodigoPersona(LauncherActivity.this, usu.getPersona().getCo_person());
            							}
            						}else
            						{
            							
            							Log.e(TAG, "No se trajo al usuario");
            						}
        						}
        						//Si se desea el gcmid
        						if(f_request.isGcmid())
        						{
        							//Verificar si se tiene el mismo gcmid
        							String gcmid = j_response.getGcmid();
        							if(gcmid!=null)
        							{
        								Log.i(TAG, "Se trajo el GMCID");
        								Log.i(TAG, "GCMID interno: "+((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid());
        								Log.i(TAG, "GCMID response: "+gcmid);
        								
        								//Si son diferentes se acutalizará el gcmid en el server
        								if(!((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid().equals(gcmid))
        								{
        									Log.i(TAG, "Los GCMID son diferentes, se actualizara");
        									
        									// ac_gcmid is false while the GCM update is in flight:
        									// that update's response starts the application.
        									ac_gcmid=false;
        									actualizarGcmId();
        								}else
        								{
        									Log.i(TAG, "Los GCMID son iguales");
        								}
        							}else
        							{
        								//Si viene con gcmid nulo se actualiza en el server
        								Log.i(TAG, "Se trajo un GMCID nulo");
        								
        								// A null id from the server is handled like a mismatch, so
        								// the local id is sent to it.
        								ac_gcmid=false;
        								actualizarGcmId();
        							}
        						}
        						//Si se desea el codigo de carrera activa
        						if(f_request.isCo_caract())
        						{
        							Integer co_caract = j_response.getCo_caract();
        							// Only a positive code is stored. null or zero leaves the
        							// stored active ride code unchanged.
        							if(co_caract!=null && co_caract>0)
        							{
        								Log.i(TAG, "Se trajo el codigo de carrera activa");
        								((ApplicationPT)getApplicationContext()).getCarrera_manager().insertarCodigoCarreraActiva(co_caract);
        							}else
        							{
        								//TODO:Si viene con co_caract nulo o igual a cero (hay que invalidar el co_caract)
        								
        								Log.e(TAG, "No se trajo codigo de carrera activa");
        							}
        						}
        						//Si se desea el numero de mensajes no leidos
        						if(f_request.isNu_mennoleidos())
        						{
        							Integer nu_mennoleidos = j_response.getNu_mennoleidos();
        							// The unread count is stored only when it is positive. null or
        							// zero leaves the session's count unchanged.
        							if(nu_mennoleidos!=null && nu_mennoleidos > 0)
        							{
        								Log.i(TAG, "Se trajo el numero de mensajes no leidos: "+nu_mennoleidos);
        								((ApplicationPT)getApplicationContext()).getSesion_manager().setNumero_avisos(nu_mennoleidos);
        							}else
        							{
        								Log.e(TAG, "No se trajo el numero de mensajes no leidos");
        							}
        						}
        						
        						// Boolean.FALSE.equals also accepts null. For example, when the
        						// GCM ids match, ac_gcmid stays null and the app starts here. When
        						// an update was started, ac_gcmid is false, the app starts from
        						// actualizarGcmId instead, and so it never starts twice.
        						if(!Boolean.FALSE.equals(ac_gcmid)) empezarAplicacion();
        					}else {
        						
        						Log.e(TAG, "El json vino erroneo");
        						
        						mostrarMensajeError(j_response.getMen_error());
        					}
        				} catch (Exception ex) {
        					
        					Log.e(TAG, "Error: "+ex);
        					ex.printStackTrace();
        					mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));
        				}
        			}else
        			{
        				Log.e(TAG, "Error al llamar al WS obteniendo data, no hay respuesta: "+res.getResponse_code());
        				 
        				mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));
        			}
        		} else {
        			Log.e(TAG, "Error al llamar al WS obteniendo data: "+res.getResponse_code());
        			
        			mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
      	        	
        		}
    		}
        	
			@Override
			protected ResponseWS doInBackground(Object... params) {
				// The casts follow the order of the execute arguments: session, device, user and
				// the JSON text.
				return InicioWS.obtenerDataTaxista((Integer)params[0], (Integer)params[1], (Integer)params[2], (String)params[3]);
			}
    	}.execute(co_sesion, co_dispos, co_usuari, json_request);
	}
	
	
	/**
	 * Sends the device code and the local registration id to the server. The app starts only when
	 * the response code is a success and the body is true.
	 */
	private void actualizarGcmId()
	{
		new AsyncTask<Object, Object, ResponseWS>() {
			
        	@Override
    		protected void onPostExecute(ResponseWS res) 
        	{
        		// This is set before the response is checked, so the flag leaves the in-flight
        		// state whatever the outcome.
        		ac_gcmid=true;
        		
        		if (res.getResponse_code()==200 || res.getResponse_code()==204)
        		{
        			// A success code alone is not enough: the body must also be true. A null or
        			// false body shows the app error.
        			if(res.getResponse()!=null&& ((boolean)res.getResponse()))
        			{
        				Log.i(TAG, "Se actualizo el GCMID!");
        				
        				empezarAplicacion();
        			}else
        			{
        				//El servidor mando una excepcion o no se pudo actualizar el gcmid
        				mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));	
        			}
        		}else 
        		{
        			Log.e(TAG, "No se ha podido actualizar el GCMID");
      	        	
        			mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
        		}
    		}
        	
			@Override
			protected ResponseWS doInBackground(Object... params) 
			{
				//Actualizando el GcmId
        		return GcmWS.actualizarGcmId(((ApplicationPT)getApplicationContext()).getDispositivo().getCo_dispositivo(), ((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid());
			}
    	}.execute();
	}
	
	/**
	 * Chooses the next screen. A positive active ride code opens CarreraActivity. Otherwise the
	 * location service and the repeating alarm are set from getIl_jornad and the person's state,
	 * and then MenuActivity opens.
	 */
	public void empezarAplicacion()
	{
		Intent intent;
		
		//Si hay una carrera activa
		Integer co_caract=((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCodigoCarreraActiva();
		// null or zero means there is no active ride, which skips the service and alarm handling
		// below.
		if(co_caract!=null && co_caract>0)
		{
			Log.i(TAG, "Hay una carrera activa");
			
			intent= new Intent(this,CarreraActivity.class);
		}else
		{
			//Si esta en jornada
			if(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getIl_jornad())
			{
				//Si esta disponible
				if(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado()==Persona.ESTADO_DISPONIBLE)
				{
					Intent intenServicioLoc= new Intent(this,ServicioLocacion.class);
					intenServicioLoc.putExtra("co_person",((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
					startService(intenServicioLoc);
					
					//Apagar alarma si está llamandose
				    AlarmManager alarmMgr= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				    Intent int_alr = new Intent(this, AlarmLocacionNoDisponibleReciver.class);
				    int_alr.putExtra("co_person",((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
				    // PendingIntent matching uses the request code ALARM_ID and the receiver
				    // component and ignores extras. That lets this cancel remove the alarm
				    // scheduled in the branch below.
				    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
				    alarmMgr.cancel(pendingIntent);
				}
				//Si no esta disponible
				else
				{
					Intent intenServicioLoc= new Intent(this,ServicioLocacion.class);
					stopService(intenServicioLoc);
					
					//Activar alarma repetitiva cada 15 minutos mientras no este disponible
				    AlarmManager alarmMgr= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				    Intent int_alr = new Intent(this, AlarmLocacionNoDisponibleReciver.class);
				    int_alr.putExtra("co_person",((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
				    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
				    // The first trigger is 900000 ms after the current time, and it then repeats
				    // every 900000 ms, waking the device. FLAG_UPDATE_CURRENT puts the current
				    // co_person into the existing pending intent.
				    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime()+900000L, 900000L, pendingIntent);

				}
			}
			//Si no esta en jornada
			else
			{
				// When getIl_jornad is false, the location service is stopped whatever the
				// person's state.
				Intent intenServicoLoc= new Intent(this,ServicioLocacion.class);
				stopService(intenServicoLoc);
				
				//Apagar alarma si está llamandose
			    AlarmManager alarmMgr= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			    Intent int_alr = new Intent(this, AlarmLocacionNoDisponibleReciver.class);
			    int_alr.putExtra("co_person",((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
			    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
			    alarmMgr.cancel(pendingIntent);
				
			}
			
			Log.i(TAG, "No hay carrera activa");
			
			intent= new Intent(this,MenuActivity.class);
		}
		
		startActivity(intent);
		// finish removes the launcher, so going back from the next screen does not run the launch
		// sequence again.
		finish();
	}
	
	@Override
	protected void onStart() {
		// The client is reconnected here because onStop disconnects it. Without this, a launch
		// that resumes after a stop would find it disconnected.
		super.onStart();
		
		((ApplicationPT)getApplicationContext()).setCurrent_activity(this);
		
		if(location_client!=null && !location_client.isConnected())
		{
			location_client.connect();
		}
	}
	
	public void empezarAplicacionAnonima()
	{
		// Hides the main layout, shows the login container and adds a LoginFragment to it under
		// the tag "Login".
		Log.i(TAG, "Empezara aplicacion anonima");
		
		View menu_layout = findViewById(R.id.principal_layout);
		menu_layout.setVisibility(View.GONE);  
		
		View login_layout = findViewById(R.id.login_layout);
		login_layout.setVisibility(View.VISIBLE);
		
		FragmentManager fManager = getSupportFragmentManager();  
		LoginFragment lf = new LoginFragment();
		FragmentTransaction ft = fManager.beginTransaction();
		ft.add(R.id.login_layout, lf, "Login");	
		ft.commit();
	}
	
	/*
	 * Registrar al dispositivo
	 */
	private void registrarDispositivo()
	{
		// The Dispositivo is stored in the application before the call, because the response
		// handler writes the server's device code into that same object.
		Dispositivo dis=crearDispositivo();
		
		ApplicationPT app = (ApplicationPT)getApplicationContext();
		app.setDispositivo(dis);
		

		new AsyncTask<Dispositivo, Object, ResponseWS>() {
			
        	@Override
    		protected void onPostExecute(ResponseWS result) 
        	{
        		// On success, the body is cast to Integer as the new device code. It is set in
        		// memory and persisted, and the flow then continues to the anonymous session.
        		if (result.getResponse_code()==200 || result.getResponse_code()==204) 
        		{
        			if(result.getResponse()!=null)
        			{
        				//Registrar el dispositivo
        				
        				((ApplicationPT)getApplicationContext()).getDispositivo().setCo_dispositivo((Integer)result.getResponse());
    					
        				//Registrar el codigo de dispositivo en el file
        				Log.i(TAG, "Registrando el co_dispos en la BD");
        				((ApplicationPT)getApplicationContext()).getPersistence_manager().registrarCodigoDispositivo(LauncherActivity.this, (Integer)result.getResponse());
        				
        				//Si tengo co_dispos empiezo sesion
						Log.i(TAG, "Iniciando sesion anonima");
						// The order matters: LoginWS needs the device code that was just stored in
						// the application's Dispositivo.
						iniciarSesionAnonima();
        			}else
        			{
        				Log.e(TAG, "No se ha traido el co_dispos");
       				 
	        	        mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));
        			}
        		}else {
        			//TODO: Manejar el error si lo hubiera al registrar el dispositivo
        			Log.e(TAG, "No se ha podido registrar el dispositivo: cod_error: "+result);
        			
        			mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
        		}
    		}
        	
			@Override
			protected ResponseWS doInBackground(Dispositivo... params) {
				// Sends the IMEI, serial number, OS code, OS version and the GCM registration id
				// that was obtained before continuarHilo ran.
				return DispositivoWS.obtenerCodigoDispositivo(params[0].getImei(), params[0].getSerial_number(), params[0].getOs_code(), params[0].getOs_version(), ((ApplicationPT)getApplicationContext()).getGcm_manager().getRegid());
			}
    	}.execute(dis);
	}
	
	//TODO: capturar el error
	private void iniciarSesionAnonima()
	{
    	//Obtener parametros RequestLogin
		Sesion sesion = new Sesion();
		
		//Obteniendo la localizacion actual
		Location loc_act = location_client.isConnected() ? location_client.getLastLocation() : null;
		// The start coordinates are set only when the client is connected and has a last location.
		// Otherwise they keep the Sesion defaults.
		if(loc_act!=null)
		{
			sesion.setLatitud_inicio(loc_act.getLatitude());
			sesion.setLongitud_inicio(loc_act.getLongitude());
		}
		
		new AsyncTask<Sesion, Object, Sesion>() {
			
        	@Override
    		protected void onPostExecute(Sesion result) 
        	{
        		// Success needs a session code greater than zero. doInBackground sets -1 when
        		// LoginWS throws, so that failure lands in the error branch.
        		if(result!=null && result.getCo_sesion()>0)
        		{
					//Inicio la sesion en memoria
        			Log.i(TAG, "Se registro la sesion exitosamente, codigo sesion: "+result.getCo_sesion());
        			
        			((ApplicationPT)getApplicationContext()).getSesion_manager().iniciarSesionAnonima(result.getCo_sesion());
        			
    				//Registrar la sesion en el file
    				((ApplicationPT)getApplicationContext()).getPersistence_manager().registrarCodigoSesion(LauncherActivity.this, result.getCo_sesion());
    				
    				//Empezamos aplicacion
    				empezarAplicacionAnonima();
        		}else
        		{
        			Log.e(TAG, "No se ha podido iniciar sesion");
        			
        			mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
        			
        		}
    		}
        	
			@Override
			protected Sesion doInBackground(Sesion... params) {
				//Recibo la sesion y obtengo el codigo de sesion
				Sesion ses = params[0];
				
				Integer co_sesion;
				try
				{
					Log.i(TAG,"A iniciar sesion");
					
					co_sesion = LoginWS.iniciarSesionAnonima(((ApplicationPT)getApplicationContext()).getDispositivo().getCo_dispositivo(), params[0].getLatitud_inicio(), params[0].getLongitud_inicio());
				}catch(Exception ex)
				{
					// -1 marks failure for the check in onPostExecute.
					co_sesion=-1;
					Log.i(TAG, "Error: "+ex);
				}
				
				//Pongo el codigo de sesion en el objeto sesion
				ses.setCo_sesion(co_sesion);
				
				return ses;
			}
    	}.execute(sesion);
	}

	/**
	 * The connection callbacks do nothing. iniciarSesionAnonima instead checks isConnected
	 * directly when it needs a location.
	 */
	@Override
	public void onConnected(Bundle bundle) {
	} 

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		
	}
    
	@Override
	protected void onResume() {
		// onResume and onPause only log the lifecycle event before calling the superclass.
		Log.i(TAG, "onResume");
		
		super.onResume();
	}
	
    
	@Override
	protected void onPause() {
		Log.i(TAG, "onPAuse");
		super.onPause();
	}
	
	@Override
	protected void onStop() {

		Log.i(TAG, "onStop");
		
		// Disconnecting here pairs with the reconnect in onStart. A client that was never created,
		// because GPS was off, is skipped.
		if(location_client != null){
			location_client.disconnect();
		}
		
		super.onStop();
	}
    
	
	private Dispositivo crearDispositivo()
	{
		// Fills a Dispositivo from TelephonyManager's device id, Build.SERIAL, the so_code
		// resource and the OS release. Both registrarDispositivo and a resumed session use it.
		Dispositivo dis=new Dispositivo();
		
		TelephonyManager tm=(TelephonyManager) LauncherActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        Log.i(TAG, "IMEI: "+tm.getDeviceId());
        Log.i(TAG, "SERIALNUMBER: "+Build.SERIAL);
        Log.i(TAG, "SO: "+getResources().getString(R.string.so_code)); 
        Log.i(TAG, "SO: "+Build.VERSION.RELEASE);
        
        dis.setImei(tm.getDeviceId());
        dis.setSerial_number(Build.SERIAL);
        // so_code must be integer text, or parseInt throws NumberFormatException.
        dis.setOs_code(Integer.parseInt(getResources().getString(R.string.so_code)));
        dis.setOs_version(Build.VERSION.RELEASE);
        
        return dis;
	}
	
	public void mostrarMensajeError(final String mensaje)
	{
		// The Handler is created on the calling thread, and every caller here runs on the UI
		// thread. The error animation therefore starts 1500 ms after the call on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  public void run() {
		      // Only the vertical end changes. For a 300 px image, it moves from y 0 down to y 300
		      // over 1000 ms, and setFillAfter keeps it at that final position.
		      TranslateAnimation translate =new TranslateAnimation(0,0,0,city_img.getHeight());
		      translate.setDuration(1000);
		      translate.setFillAfter(true);
		      translate.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// When the slide ends, the error layout is shown and the message is set. That
					// replaces any text set earlier in onCreate.
					findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
				    TextView message= (TextView)findViewById(R.id.launcher_message);
			        message.setText(mensaje);
				}
			});
      
		     city_img.startAnimation(translate);
		     
		  }
		}, 1500);
	}
    
	public void reintentar(View view)
	{
		// Starts a new LauncherActivity and finishes this one, so every check runs again from
		// onCreate.
		Intent i= new Intent(this,LauncherActivity.class);
		startActivity(i);
		finish();
	}
	
    private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network counts as unavailable, as does a network that exists but is not
	    // connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
