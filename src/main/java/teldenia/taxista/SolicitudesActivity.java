/*
 * Shows a taxi driver the pending ride requests and lets them switch shift and availability, apply
 * for a ride, wait for the server to confirm it, and fire a panic alert with photos. onCreate
 * sends the driver elsewhere when there is no session or a ride is already active; otherwise
 * onStart connects the location client and onConnected draws the list through mostrarPedidos.
 * Tapping accept runs postularCarrera, which posts the application, then waits for
 * respuestaSolicitudCarrera, called either by the 30-second TimerTaskSOlicitudFallida or by any
 * other caller. The shared fields sol_postulada, procesDialog and timer_respuestasol carry that
 * wait across these calls. The panic menu item runs tomarFoto and CameraHandler for each camera
 * found, and finalizarFotos starts ServicioPanico once no known camera is still processing.
 */
package teldenia.taxista;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import teldenia.taxista.adapter.SolicitudesArrayAdapter;
import teldenia.taxista.alarm.AlarmLocacionNoDisponibleReciver;
import teldenia.taxista.alarm.AlarmReservaReciver;
import teldenia.taxista.camera.CameraPreview;
import teldenia.taxista.gcm.GcmIntentService;
import teldenia.taxista.interfaces.IActivityVisible;
import teldenia.taxista.interfaces.ICarreraActivaListener;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.servicio.ServicioPanico;
import teldenia.taxista.util.FotoPanico;
import teldenia.taxista.util.InicioWsRequestTaxista;
import teldenia.taxista.util.InicioWsResponseTaxista;
import teldenia.taxista.util.NotificationFactory;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.Solicitud;
import teldenia.taxista.util.Util;
import teldenia.taxista.ws.CarreraWS;
import teldenia.taxista.ws.GcmWS;
import teldenia.taxista.ws.InicioWS;
import teldenia.taxista.ws.TaxistaWS;

public class SolicitudesActivity extends ActionBarActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, ICarreraActivaListener,IActivityVisible {

	private static final String TAG="SolicitudesActivity";
	private LocationClient mLocationClient;
	private ListView solicitudes_lv;
	private Button disponible_btn;
	private Button turno_btn;
	private TextView mensaje_estado;
	private TextView mensaje_resultado_txt;
	private ProgressDialog procesDialog;
	private SolicitudesArrayAdapter solicitudes_adapter;
	private Menu menu;
	/**
	 * One-shot timer armed after a successful application; if it fires before an answer arrives,
	 * it asks the server what became of the ride. respuestaSolicitudCarrera cancels it and sets it
	 * to null when the answer arrives first.
	 */
	private Timer timer_respuestasol;
	private MediaPlayer player;
	public static final String COD_SOLICITUD_POSTULADA_PARAM = "cod_solicitud_postulada";
	/**
	 * Copy of the request the driver applied for, non-null only while waiting for confirmation. It
	 * is saved in onSaveInstanceState and restored in onCreate, and onStart re-shows the waiting
	 * dialog while it is set. respuestaSolicitudCarrera ignores answers whose ride id differs from
	 * this one.
	 */
	private Solicitud sol_postulada = null;
	public static final String PARAM_MENSAJE = "no_mensaj";
	/**
	 * Optional text taken from the launching intent's PARAM_MENSAJE extra and shown in the result
	 * banner when the screen is created.
	 */
	String mensaje=null;
	/**
	 * True between onResume and onPause; reported by isVisible.
	 */
	private boolean visible=false;
	
	/**
	 * Camera indexes, capture states and saved paths for one panic alert; a fresh instance is
	 * created on each panic press and read by finalizarFotos.
	 */
	private FotoPanico foto_panico;
	/**
	 * Set to true once the GCM id update returns a result, whatever that result is.
	 */
	private Boolean ac_gcmid=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate()");
		setContentView(R.layout.solicitudes);
		// Three routes: a new session goes back to the launcher and clears the task, an active
		// ride (either the object or just its code) goes to CarreraActivity, and only otherwise is
		// this screen built. Both redirects call finish() so that Back does not return here.
		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_NUEVA) {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(SolicitudesActivity.this,
					LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get just
			// CLEAR_TOP and NEW_TASK.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		} else if (((ApplicationPT) getApplicationContext())
				.getCarrera_manager().obtenerCarreraActiva() != null
				|| ((ApplicationPT) getApplicationContext())
						.getCarrera_manager().obtenerCodigoCarreraActiva() != null) {
			// voy a ir a CarreraActivity

			Log.d(TAG,
					"Hay una carrera activa, se ira a carrera.");
			Intent intent = new Intent(SolicitudesActivity.this,
					CarreraActivity.class);
			startActivity(intent);
			finish();
		} else {

			// Restoring the pending application keeps a recreated activity (for example after
			// rotation) able to match the server's answer against the same ride id.
			if (savedInstanceState!=null){
				if (savedInstanceState.getSerializable(COD_SOLICITUD_POSTULADA_PARAM) != null) {
					sol_postulada = (Solicitud) savedInstanceState.getSerializable(COD_SOLICITUD_POSTULADA_PARAM);
				}
				Log.i(TAG, "Codigo de solicitud guardada: " + sol_postulada);
			}
			
			Bundle extras = getIntent().getExtras();
			if (extras != null){
				mensaje=extras.getString(PARAM_MENSAJE);
			}

			// The activity itself is the connection and failure callback. The client connects in
			// onStart, and the list is drawn only in onConnected because the adapter needs the
			// last known location.
			mLocationClient = new LocationClient(this, this, this);
			disponible_btn = (Button) findViewById(R.id.disponible_btn);
			turno_btn = (Button) findViewById(R.id.turno_btn);
			solicitudes_lv = (ListView) findViewById(R.id.solicitudes_lv);
			mensaje_resultado_txt = (TextView) findViewById(R.id.mensaje_resultado_txt);
			mensaje_estado = (TextView) findViewById(R.id.mensaje_estado);
			// Must run after the buttons and status text are looked up, because it writes to them
			// from the session's Persona.
			pintarDisponibilidad();

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Para que la aplicacion se mantenga en pantalla
			
			if (mensaje!=null){
				mostrarMensaje(mensaje);
			}
			
		}

	}

	/**
	 * Toggles availability: a driver marked available asks to become not available, and any other
	 * state asks to become available. The session copy changes only after the server accepts the
	 * change in registrarDisponibilidad.
	 */
	public void cambioEstado(View view) {

		int new_estado = Persona.ESTADO_DISPONIBLE;
		if (((ApplicationPT) getApplicationContext()).getSesion_manager()
				.getSesion().getUsuario().getPersona().getTi_estado() == Persona.ESTADO_DISPONIBLE) {
			new_estado = Persona.ESTADO_NO_DISPONIBLE;
		}

		registrarDisponibilidad(
				((ApplicationPT) getApplicationContext()).getSesion_manager()
						.getSesion().getUsuario().getPersona().getCo_person(),
				new_estado);
	}

	public void cambioTurno(View view) {
		Persona p = ((ApplicationPT) getApplicationContext())
				.getSesion_manager().getSesion().getUsuario().getPersona();
		// Sends the opposite of the current shift flag; for example, a driver in shift (true)
		// requests to end it (false).
		registrarJornada(p.getCo_person(), (p.getIl_jornad() ? false : true));

	}

	/**
	 * Repaints the controls purely from the session's Persona. In shift, the status block is
	 * visible and the availability button is blue or grey according to ti_estado; out of shift,
	 * the block is hidden and a fixed message is shown. It is called after every confirmed change.
	 */
	public void pintarDisponibilidad() {
		Persona p = ((ApplicationPT) getApplicationContext())
				.getSesion_manager().getSesion().getUsuario().getPersona();

		if (p.getIl_jornad()) {
			turno_btn.setBackgroundResource(R.drawable.background_boton_verde);
			turno_btn.setTextColor(android.graphics.Color.WHITE);
			turno_btn.setText("En turno");

			findViewById(R.id.estado_layout).setVisibility(View.VISIBLE);

			if (p.getTi_estado() == Persona.ESTADO_DISPONIBLE) {
				disponible_btn
						.setBackgroundResource(R.drawable.background_boton_azul);
				disponible_btn.setTextColor(android.graphics.Color.WHITE);
				disponible_btn.setText("Desocupado");
				mensaje_estado.setText(R.string.mensaje_solicitudes_disponible);

			} else {
				disponible_btn
						.setBackgroundResource(R.drawable.background_boton_plomo);
				disponible_btn.setTextColor(android.graphics.Color.WHITE);
				disponible_btn.setText("Ocupado");
				mensaje_estado
						.setText(R.string.mensaje_solicitudes_no_disponible);

			}

		} else {
			turno_btn
					.setBackgroundResource(R.drawable.background_boton_rojo);
			turno_btn.setTextColor(android.graphics.Color.WHITE);
			turno_btn.setText("Fuera de turno");

			mensaje_estado
					.setText(R.string.mensaje_solicitudes_fuera_turno);

			findViewById(R.id.estado_layout).setVisibility(View.GONE);

		}
	}

	/**
	 * Shows a non-cancelable progress dialog and calls the availability service off the UI thread.
	 * When the call is accepted, the session state is updated. Becoming available starts
	 * ServicioLocacion and cancels the not-available alarm; becoming unavailable stops the service
	 * and schedules that alarm.
	 */
	public void registrarDisponibilidad(final int co_person, final int new_estado) {

		procesDialog = ProgressDialog.show(SolicitudesActivity.this, null,
				"Espere unos segundos...", true, false);

		new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected void onPostExecute(Boolean res) {
				// actualizar estado

				procesDialog.dismiss();
				// On false, only a connection-error toast appears; the session and the buttons
				// keep their previous state.
				if (res) {
					((ApplicationPT) getApplicationContext())
							.getSesion_manager().getSesion().getUsuario()
							.getPersona().setTi_estado(new_estado);

					if (new_estado == Persona.ESTADO_DISPONIBLE) {
						
						AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
						Intent int_alr=new Intent(SolicitudesActivity.this,AlarmLocacionNoDisponibleReciver.class);
						int_alr.putExtra("co_person", ((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person());
						// Intent matching ignores extras, so the same receiver class and ALARM_ID
						// yield a PendingIntent that matches, and cancel removes the alarm set
						// when the driver went unavailable.
						PendingIntent pendingIntent=PendingIntent.getBroadcast(SolicitudesActivity.this, 
								AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
						
						alarmMgr.cancel(pendingIntent);

						Intent intent = new Intent(SolicitudesActivity.this,
								ServicioLocacion.class);
						intent.putExtra("co_person", ((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person());
						startService(intent);
					} else {

						Intent intent = new Intent(SolicitudesActivity.this,
								ServicioLocacion.class);
						stopService(intent);
						
						AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
						Intent int_alr=new Intent(SolicitudesActivity.this,AlarmLocacionNoDisponibleReciver.class);
						int_alr.putExtra("co_person", ((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person());
						PendingIntent pendingIntent=PendingIntent.getBroadcast(SolicitudesActivity.this, 
								AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
						// The alarm first fires 900000 ms (15 minutes) from now and then repeats
						// every 15 minutes; RTC_WAKEUP wakes the device for it.
						alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, 
								new Date().getTime()+900000L, 
								900000L, pendingIntent);

					}

					pintarDisponibilidad();

				} else {
					Toast.makeText(getApplicationContext(),
							R.string.mensaje_error_conexion, Toast.LENGTH_LONG)
							.show();

				}
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// The arguments arrive as boxed objects from execute and are turned back into ints
				// by string concatenation and parsing.
				return TaxistaWS.cambiarDisponibilidad(Integer
						.parseInt("" + params[0]), Integer.parseInt("" + params[1]));
			}
		}.execute(co_person, new_estado);

	}

	/**
	 * Starting a shift also marks the driver available, starts ServicioLocacion and cancels the
	 * not-available alarm. Ending a shift marks the driver not available, stops the service and
	 * also cancels that alarm, so no 15-minute alarm stays armed off shift.
	 */
	public void registrarJornada(final int co_person, final boolean il_inijor) {

		procesDialog = ProgressDialog.show(SolicitudesActivity.this, null,
				"Espere unos segundos...", true, false);

		new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected void onPostExecute(Boolean res) {
				// actualizar estado

				procesDialog.dismiss();
				if (res) {
					((ApplicationPT) getApplicationContext())
							.getSesion_manager().getSesion().getUsuario()
							.getPersona().setIl_jornad(il_inijor);
					if (il_inijor) {
						((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().setTi_estado(Persona.ESTADO_DISPONIBLE);

						// Iniciar el servicio de locacion
						Intent intent = new Intent(SolicitudesActivity.this,
								ServicioLocacion.class);
						intent.putExtra("co_person", ((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person());
						startService(intent);

						AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
						Intent int_alr=new Intent(SolicitudesActivity.this,AlarmLocacionNoDisponibleReciver.class);
						int_alr.putExtra("co_person", ((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person());
						PendingIntent pendingIntent=PendingIntent.getBroadcast(SolicitudesActivity.this, 
								AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmMgr.cancel(pendingIntent);
						
					} else {

						((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().setTi_estado(Persona.ESTADO_NO_DISPONIBLE);
						Intent intent = new Intent(SolicitudesActivity.this,
								ServicioLocacion.class);
						stopService(intent);

						AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
						Intent int_alr=new Intent(SolicitudesActivity.this,AlarmLocacionNoDisponibleReciver.class);
						int_alr.putExtra("co_person", ((ApplicationPT) getApplicationContext())
								.getSesion_manager().getSesion().getUsuario()
								.getPersona().getCo_person());
						PendingIntent pendingIntent=PendingIntent.getBroadcast(SolicitudesActivity.this, 
								AlarmLocacionNoDisponibleReciver.ALARM_ID, int_alr, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmMgr.cancel(pendingIntent);

					}

					pintarDisponibilidad();

				} else {
					Toast.makeText(getApplicationContext(),
							R.string.mensaje_error_conexion, Toast.LENGTH_LONG)
							.show();

				}
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// params[1] is the boxed boolean passed to execute.
				return TaxistaWS.registrarJornada(Integer
						.parseInt("" + params[0]), (Boolean) params[1]);
			}
		}.execute(co_person, il_inijor);

	}

	/**
	 * Rebuilds the list from the carrera manager's current requests. With at least one request, it
	 * clears the result banner, shows the blocking and list layouts and hides the status text.
	 * With a null or empty list, it hides them and removes the adapter. Any exception is only
	 * logged.
	 */
	public void mostrarPedidos() {
		try {
			Log.i(TAG, "MostrarPedido()");
			List<Solicitud> l_sol = ((ApplicationPT) getApplicationContext())
					.getCarrera_manager().getL_solicitudes();

			if (l_sol != null && l_sol.size() > 0) {

				mostrarMensaje(null);
				
				((RelativeLayout) findViewById(R.id.bloqueo_layout))
						.setVisibility(RelativeLayout.VISIBLE);
				((RelativeLayout) findViewById(R.id.solicitudes_layout))
						.setVisibility(RelativeLayout.VISIBLE);

				mensaje_estado.setVisibility(View.GONE);

				// The adapter receives an array snapshot plus the client's last location, so later
				// changes to the manager's list show only after mostrarPedidos runs again, as
				// eliminarSolicitud does.
				solicitudes_adapter = new SolicitudesArrayAdapter(this,
						R.layout.solicitud_item, l_sol
								.toArray(new Solicitud[l_sol.size()]),
						mLocationClient.getLastLocation());
				solicitudes_lv.setAdapter(solicitudes_adapter);
			} else {
				((RelativeLayout) findViewById(R.id.bloqueo_layout))
						.setVisibility(RelativeLayout.INVISIBLE);
				((RelativeLayout) findViewById(R.id.solicitudes_layout))
						.setVisibility(RelativeLayout.GONE);

				mensaje_estado.setVisibility(View.VISIBLE);

				solicitudes_adapter = null;
				solicitudes_lv.setAdapter(solicitudes_adapter);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Error al mostrar solicitud: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Each list row's button carries its Solicitud in the view tag.
	 */
	public void aceptarSolicitud(View v) {

		Solicitud s = (Solicitud) v.getTag();
		postularCarrera(s);

	}
	
	public void ejecutar(View v) {
		Intent i=new Intent(this,GcmIntentService.class);
		Solicitud s = (Solicitud) v.getTag();
		i.putExtra("eliminada", Bundle.EMPTY);
		startActivity(i);
	}

	/**
	 * Removes the tagged request from the manager by ride id, then redraws so the adapter snapshot
	 * matches.
	 */
	public void eliminarSolicitud(View v) {
		Solicitud s = (Solicitud) v.getTag();
		((ApplicationPT) getApplicationContext()).getCarrera_manager()
				.eliminarSolicitudCarrera(s.getId_carrera());
		mostrarPedidos();
	}

	/**
	 * Applies for the ride. Id, reservation time and request type are copied into
	 * sol_postulada, so doInBackground registers through the call of the tapped request's type.
	 */
	public void postularCarrera(final Solicitud solicitud_postulada) {

		sol_postulada = new Solicitud();
		sol_postulada.setId_carrera(solicitud_postulada.getId_carrera());
		sol_postulada.setFe_reserv(solicitud_postulada
				.getFe_reserv());
		sol_postulada.setTipo_solicitud(solicitud_postulada.getTipo_solicitud());

		Log.i(TAG, "Click en: " + solicitud_postulada.getId_carrera());
		Log.i(TAG, "Click en: " + solicitud_postulada.getTime_left());

		procesDialog = ProgressDialog.show(SolicitudesActivity.this, null,
				"Espere unos segundos...", true, false);

		new AsyncTask<Solicitud, Object, ResponseWS>() {

			@Override
			protected void onPostExecute(ResponseWS res) {

				try {
					if (procesDialog != null) {
						procesDialog.dismiss();
					}

					// HTTP 200 with true means the application was registered: a waiting dialog
					// opens and the 30-second timer starts. HTTP 200 with false or no body means
					// another driver got the ride: a banner is shown, the request is dropped, the
					// pending copy is cleared and the list is redrawn. Any other code clears the
					// pending copy and shows a toast.
					if (res.getResponse_code() == 200) {
						if (res.getResponse() != null
								&& ((Boolean) res.getResponse()).booleanValue()) {

							procesDialog = ProgressDialog.show(
									SolicitudesActivity.this, null,
									"Esperando confirmaci\u00f3n de la carrera",
									true, false);

							Log
									.i(TAG,
											"A esperar la respuesta de la solicitud");

							// The task runs once on the Timer's own thread at now + 30000 ms; it
							// queries the server and hands its verdict to
							// respuestaSolicitudCarrera on the UI thread.
							timer_respuestasol = new Timer();
							timer_respuestasol
									.schedule(
											new TimerTaskSOlicitudFallida(
													SolicitudesActivity.this,
													sol_postulada
															.getId_carrera()),
											new Date(
													(new Date())
															.getTime()
															+ 30000L));

						} else {

							mostrarMensaje(getResources()
									.getString(R.string.mensaje_carrera_tomada));
							((ApplicationPT) getApplicationContext())
									.getCarrera_manager()
									.eliminarSolicitudCarrera(
											sol_postulada.getId_carrera());
							sol_postulada = null;
							mostrarPedidos();
						}
					} else {
						sol_postulada = null;
						Toast.makeText(SolicitudesActivity.this,
								R.string.mensaje_error_conexion,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex);
					ex.printStackTrace();
				}
			}

			@Override
			protected ResponseWS doInBackground(Solicitud... params) {
				Log.i(TAG, "A ejecutar background: "
						+ sol_postulada);

				// The GCM id refresh is started as a separate task and not awaited; the
				// application call below proceeds immediately.
				actualizarGcmId();
				
				if (sol_postulada.getTipo_solicitud() == Solicitud.TIPO_LLAMADA) {
					return CarreraWS.registrarTaxistaCarreraLlamada(
							sol_postulada.getId_carrera(),
							((ApplicationPT) getApplicationContext())
									.getSesion_manager().getSesion()
									.getUsuario().getPersona().getCo_person());
				} else if (sol_postulada.getTipo_solicitud() == Solicitud.TIPO_PANICO) {
					return CarreraWS.registrarTaxistaCarreraPanico(
							sol_postulada.getId_carrera(),
							((ApplicationPT) getApplicationContext())
									.getSesion_manager().getSesion()
									.getUsuario().getPersona().getCo_person());
				} else {
					return CarreraWS
							.registrarTaxistaCarrera(sol_postulada
									.getId_carrera(),
									((ApplicationPT) getApplicationContext())
											.getSesion_manager().getSesion()
											.getUsuario().getPersona()
											.getCo_person());
				}

			}
		}.execute();
	}

	/**
	 * Sends the device code and GCM registration id. A 200 or 204 response with true is only
	 * logged; with false or no body, the app-error banner is shown. Any other code shows the
	 * connection-error banner.
	 */
	private void actualizarGcmId() {

		new AsyncTask<Object, Object, ResponseWS>() {

			@Override
			protected void onPostExecute(ResponseWS res) {
				
				ac_gcmid=true;
				
				if (res.getResponse_code() == 200 || res.getResponse_code() == 204) {

					if (res.getResponse() != null
							&& ((Boolean) res.getResponse())
									.booleanValue()) {
						Log.i(TAG, "Se actualizo el GCMID!");
					} else {
						Log.i(TAG, "No Se actualizo el GCMID!");
						mostrarMensaje(getResources()
								.getString(R.string.mensaje_error_app));
					}
				}else{
					Log.e(TAG, "No se ha podido actualizar el GCMID");
					mostrarMensaje(getResources()
							.getString(R.string.mensaje_error_conexion));
				}

			}

			@Override
			protected ResponseWS doInBackground(Object... params) {
				return GcmWS
						.actualizarGcmId(
								((ApplicationPT) getApplicationContext())
										.getDispositivo().getCo_dispositivo(),
								((ApplicationPT) getApplicationContext())
										.getGcm_manager().getRegid());

			}
		}.execute();

	}

	/**
	 * The list is drawn here rather than in onCreate because the adapter reads getLastLocation,
	 * which needs a connected client.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.i(TAG, "onConnected");
		mostrarPedidos();
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Connection loss and failure are ignored; the list stays as it was last drawn.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
	}

	/**
	 * Location updates are only logged.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "****LocationUpdate!!!!");
	}

	/**
	 * Registers this screen as the application's current activity, then connects the location
	 * client only when GPS is on; otherwise it goes to MenuActivity and finishes. onStop dismisses
	 * any dialog, so a pending application gets its waiting dialog back here.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
		
		Log.d(TAG, "OnStart()");
		Log.i(TAG, "iniciando servicio de locacion");

		// Se conecta al cliente de locacion
		if (Util.isGpsConnected(getApplicationContext())) {

			mLocationClient.connect();
		} else {
			Log.e(TAG, "No hay locacion, se volvera al menu");
			Intent intent = new Intent(SolicitudesActivity.this,
					MenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		}
		
		if (sol_postulada!=null){
			procesDialog = ProgressDialog.show(SolicitudesActivity.this, null,
					"Esperando confirmaci\u00f3n de la carrera.", true, false);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
			visible=false;
	}
	
	/**
	 * Disconnects the location client, lets the adapter clear its row painting, and dismisses any
	 * open dialog before the activity stops.
	 */
	@Override
	protected void onStop() {
		
		Log.d(TAG, "OnStop()");
		
		if (this.mLocationClient != null) {
			this.mLocationClient.disconnect();
		}

		if (solicitudes_adapter != null) {
			solicitudes_adapter.eliminarPintadosSolicitud();
		}

		if (procesDialog != null) {
			procesDialog.dismiss();
		}

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible=true;
	}
	
	/**
	 * Only a pending application is saved; onCreate reads it back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState() " + sol_postulada);
		super.onSaveInstanceState(outState);
		if (sol_postulada != null) {
			outState.putSerializable(COD_SOLICITUD_POSTULADA_PARAM, sol_postulada);
		}
	}

	// Procesa la respuesta a la postulacion de la carrera
	public void respuestaSolicitudCarrera(int co_carrer, boolean elegido) {

		
		// Dismisses the waiting dialog first, then acts only when the answer's ride id equals the
		// pending one. For example, if the timer reports an active ride whose id differs from
		// sol_postulada, nothing else happens. The timer is cancelled so that it cannot report a
		// second time.
		try {
			Log.i(TAG, "respuestaSolicitudCarrera()");

			if (procesDialog != null) {
				procesDialog.dismiss();
			}

			if (sol_postulada != null
					&& sol_postulada.getId_carrera() == co_carrer) {

				if (timer_respuestasol != null) {
					timer_respuestasol.cancel();
					timer_respuestasol = null;
				}

				if (elegido) {
					Log.i(TAG, "elegido = true");

					// A positive reservation time marks a booked ride: the request is dropped, a
					// reminder alarm is set, and the driver goes to CarrerasActivity instead of an
					// active-ride screen.
					if (sol_postulada.getFe_reserv() != null && sol_postulada.getFe_reserv()>0) {

						Util.makeToast(SolicitudesActivity.this,
								getResources().getString(R.string.mensaje_carrera_elegido))
								.show();

						((ApplicationPT) getApplicationContext()).getCarrera_manager().eliminarSolicitudCarrera(co_carrer);
						
						
										
						/****SETEO LA ALARMA**/
						long time_reserv=sol_postulada.getFe_reserv();
						// Picks the earliest reminder still in the future: 60 minutes before the
						// ride (co_intent 1), else 30 (2), else 15 (3), else none (0). Example: a
						// ride 45 minutes away skips the 60-minute slot, and the 30-minute slot is
						// 15 minutes from now, so the alarm fires then with co_intent 2.
						int co_intent=0;
										
						if ((time_reserv-3600000L)>new Date().getTime()){
							time_reserv-=3600000L;
							co_intent=1;
						}else if((time_reserv-1800000L)>new Date().getTime()){
							time_reserv-=1800000L;
							co_intent=2;
						}else if((time_reserv-900000L)>new Date().getTime()){
							time_reserv-=900000L;
							co_intent=3;
						}
						
						
						if (co_intent>0) {
							Log.d(TAG, "Se seteara la alarma");
							Log.d(TAG, "La alarma correra en " + (time_reserv - (new Date().getTime())) / 60000 + " min");
							Log.d(TAG, "CO_Intent " + co_intent);

							AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
							Intent intent = new Intent(this,
									AlarmReservaReciver.class);
							intent.putExtra("co_carrer", 	sol_postulada.getId_carrera());
							intent.putExtra("fe_reserv", 	sol_postulada.getFe_reserv());
							intent.putExtra("co_intent", co_intent);

							// Using the ride id as the request code gives each reservation its own
							// alarm, and FLAG_UPDATE_CURRENT lets a repeat for the same ride
							// replace its extras.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(SolicitudesActivity.this,
									sol_postulada.getId_carrera(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
										
							// After the first firing, the alarm repeats every 3600000 ms (one
							// hour); the receiver gets the ride id, the reservation time and
							// co_intent.
							alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, 
										time_reserv, 3600000L, pendingIntent);
						} else {
							Log.d(TAG, "No se seteara la alarma");
						}

						sol_postulada = null;

						Intent i2 = new Intent(SolicitudesActivity.this,
								CarrerasActivity.class);
						startActivity(i2);
						finish();
					} else {
						// A won call request (tipo 2) goes on in ConfirmacionLlamadaActivity, a panic request (tipo 3) in PanicoActivity
						int tipo = sol_postulada.getTipo_solicitud();
						// Any type other than call or panic opens CarreraActivity.
						Class<?> pantalla = tipo == Solicitud.TIPO_LLAMADA ? ConfirmacionLlamadaActivity.class : tipo == Solicitud.TIPO_PANICO ? PanicoActivity.class : CarreraActivity.class;
						Util.makeToast(SolicitudesActivity.this,
								getResources().getString(R.string.mensaje_carrera_elegido))
								.show();

						((ApplicationPT) getApplicationContext())
								.getCarrera_manager()
								.eliminarSolicitudCarrera(co_carrer);

						sol_postulada = null;

						// Leo el co_carrera_activo
						if (((ApplicationPT) getApplicationContext())
								.getCarrera_manager()
								.obtenerCodigoCarreraActiva() == null) {
							// no hay carrera activa: la registro y lanzo la notificacion
							Log.d(TAG,"El co_carrera_activa es nulo, se hara una notificacion");

							((ApplicationPT) getApplicationContext())
									.getCarrera_manager()
									.insertarCodigoCarreraActiva(co_carrer); // Registro el codigo de carrera activa
							
							NotificationFactory
									.crearNotificacionElegido(SolicitudesActivity.this);
						}

							// The chosen ride's id goes to the next screen, which opens whether or
							// not an active-ride code was already stored.
							Intent i2 = new Intent(SolicitudesActivity.this,
									pantalla);
							i2.putExtra("co_carrer", co_carrer);
							startActivity(i2);
							finish();
					}

				} else {
					((ApplicationPT) getApplicationContext())
							.getCarrera_manager()
							.eliminarSolicitudCarrera(
									sol_postulada.getId_carrera());
					// Not chosen: the request is dropped, the pending copy is cleared, the
					// not-chosen banner is shown and the list is redrawn.
					sol_postulada = null;
					mostrarMensaje(getResources().getString(R.string.mensaje_no_elegido));
					mostrarPedidos();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error al recibir confirmacion");
			ex.printStackTrace();
		}
	} 

	/**
	 * Another component reports an active ride; this screen hands over to CarreraActivity and
	 * finishes.
	 */
	@Override
	public void onCarreraActiva() {
		// Lanzar un intent a la carrera
		Intent i2 = new Intent(SolicitudesActivity.this, CarreraActivity.class);
		startActivity(i2);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_solicitud, menu);
		this.menu=menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens MenuActivity with a slide animation instead of finishing; the toolbar's home button
	 * routes here too.
	 */
	@Override
	public void onBackPressed() {

		Intent i1 = new Intent(this, MenuActivity.class);
		startActivity(i1);
		overridePendingTransition(R.anim.left_to_right_in,
				R.anim.left_to_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean back = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			onBackPressed();

			break;
		// Each panic press starts a new FotoPanico and records camera indexes by facing; if a
		// device has several cameras with the same facing, the last index found is kept.
		case R.id.action_panico:
			
			Log.i(TAG, "onOptionsItemSelected - panico");
			
			//Obtengo los indices de las camaras del dispositivo
			foto_panico=new FotoPanico();
			Log.i(TAG, "" + Camera.getNumberOfCameras());
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) {
			    Camera.getCameraInfo(camIdx, cameraInfo);
			    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			        //Camara frontal: guardo el indice
			    	foto_panico.setCamara_frontal_id(camIdx);
			    } else {
			        //Camara trasera: guardo el indice
			    	foto_panico.setCamara_trasera_id(camIdx);
			    }
			}
			
			//Tomo las fotos con las camaras encontradas
			final FrameLayout preview_layout=(FrameLayout) findViewById(R.id.camera_preview);
			
			// The back camera starts at once and its capture runs after a 500 ms preview; the
			// front camera is posted 2000 ms later with the same 500 ms delay.
			if (foto_panico.getCamara_trasera_id()!=null){
				Log.i(TAG, "Comenzar toma de foto con camara trasera");
				preview_layout.setVisibility(FrameLayout.VISIBLE);
				tomarFoto(foto_panico.getCamara_trasera_id(), preview_layout, 500L);
			}
		
			if (foto_panico.getCamara_frontal_id()!=null){
				Handler h=new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Comenzar toma de foto con camara frontal");
						FrameLayout preview_layout=(FrameLayout) findViewById(R.id.camera_preview);
						preview_layout.setVisibility(FrameLayout.VISIBLE);
						tomarFoto(foto_panico.getCamara_frontal_id(), preview_layout, 500L);
					}
				}, 2000);
			}
			// With no camera found, finalizarFotos starts the panic service right away without
			// photos.
			if (foto_panico.getCamara_trasera_id()==null && foto_panico.getCamara_frontal_id()==null){
				finalizarFotos();
			}
			break;
		default:
			back = super.onOptionsItemSelected(item);
		}

		return back;
	}

	/**
	 * Opens the camera, attaches a preview to the layout, and schedules CameraHandler to take the
	 * shot after the given delay. If opening or previewing throws, that camera is marked failed
	 * and finalizarFotos runs, so the alert can still go out once the other camera is done.
	 */
	public void tomarFoto(Integer id_camara, FrameLayout preview_layout, long delay){
		
		try{
		
			
			Camera camara=Camera.open(id_camara);
			Log.i(TAG, "Abrio camara id: " + id_camara);
			
            CameraPreview mPreview = new CameraPreview(SolicitudesActivity.this, camara, preview_layout);
            preview_layout.addView(mPreview);
            
            Handler h=new Handler();
            h.postDelayed(new CameraHandler(preview_layout, camara, id_camara), delay);
			
		}catch(Exception e){
			Log.e(TAG, "Error abrir camara frontal: " + e.getLocalizedMessage());
			e.printStackTrace();
			
			foto_panico.setEstadoById(id_camara,FotoPanico.ESTADO_FALLIDO);
			finalizarFotos();
		}
		
	}
	
	/**
	 * Runs after the preview delay. It hides the preview and takes a picture, and the callback
	 * saves a reduced JPEG, releases the camera, records state and path, and calls finalizarFotos.
	 * Any exception when starting the capture marks the camera failed.
	 */
	public class CameraHandler implements Runnable{
		
		FrameLayout preview_layout;
		Camera camara;
		int id_camara;
		public CameraHandler(FrameLayout preview_layout, Camera camara, int id_camara){
			this.preview_layout=preview_layout;
			this.camara=camara;
			this.id_camara=id_camara;
		}
		
		
		@Override
		public void run() {
			
            try{
            	
            	Log.i(TAG, "A tomar la foto");
            	preview_layout.setVisibility(FrameLayout.GONE);
				camara.takePicture(null, null,  new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						int estado=FotoPanico.ESTADO_FALLIDO;
						// The file name carries the capture time in milliseconds, for example
						// panico_<millis>.jpg under the application's image directory.
						String path=ApplicationPT.IMAGE_DIRECTORY_PATH + File.separator + "panico_"+ (new Date().getTime()) + ".jpg";
					    ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try{
							
							//Se ajusta a un tamaño menor
						    
							Log.i(TAG, "Tamaño inicial: " + data.length);
							
						    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						    
						    boolean es_trasera = foto_panico.getCamara_trasera_id() != null
						    		&& id_camara == foto_panico.getCamara_trasera_id();
						    int width=0,height=0;
						    if (es_trasera){
						    	// The back camera is scaled to 40% and the front to 60%. Example:
						    	// a 3264x2448 back shot becomes round(1305.6)=1306 by
						    	// round(979.2)=979, and a 640x480 front shot becomes 384x288.
						    	width= (int)Math.round( (double) bm.getWidth() * 0.4);		
						    	height= (int)Math.round( (double) bm.getHeight() * 0.4);
						    }else{
						    	width= (int)Math.round( (double) bm.getWidth() * 0.6);		
						    	height= (int)Math.round( (double) bm.getHeight() * 0.6);
						    }
						    
						    Log.i(TAG, "width: " + bm.getWidth() + " -> " + width);
						    Log.i(TAG, "width: " + bm.getHeight() + " -> " + height);

						    Bitmap bm_scaled=null;
						    bm_scaled=Bitmap.createScaledBitmap(bm, width , height, false);
						    if (es_trasera){
						    	bm_scaled.compress(Bitmap.CompressFormat.JPEG, 60, baos);
						    }else{
						    	bm_scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos);
						    }
						    
						    Log.i(TAG, "Tamaño final: " + baos.size());
							//Guarda la imagen comprimida en el archivo
							
							FileOutputStream outStream = new FileOutputStream(path);
							outStream.write(baos.toByteArray());
							outStream.close();
							Log.d(TAG, "Termino de tomar la foto");
							estado=FotoPanico.ESTADO_TERMINADO;
						}catch(Exception e){
							Log.e(TAG, "Error manejando la captura de la camara: " + e.getMessage());
							e.printStackTrace();
						}
						
						//Libero la camara
						camara.release();
						camara=null;
						foto_panico.setEstadoById(id_camara,estado);
						if (estado==FotoPanico.ESTADO_TERMINADO){
							foto_panico.setPathById(id_camara,path);    			
						}
						finalizarFotos();
					}
				});
            }catch(Exception ex){
            	Log.e(TAG, "Error tomando la foto: " + ex);
            	ex.printStackTrace();
            	foto_panico.setEstadoById(id_camara, FotoPanico.ESTADO_FALLIDO);
            	finalizarFotos();
            }
            
        	
			
		}
	}
	
	
	/**
	 * Called after each camera succeeds or fails, and also when none exists. ServicioPanico starts
	 * only when neither known camera is still in the processing state, and it receives the person,
	 * session, the last location when available and the paths of the saved photos.
	 */
	public void finalizarFotos(){
		
		Log.i(TAG, "Se llamo a finalizar fotos");
		
		//Verifico si ya las dos fotos fueron tomadas... mismo en OK o en ERROR
		boolean termino=true;
		if (foto_panico.getCamara_frontal_id()!=null && foto_panico.getEstado_frontal()==FotoPanico.ESTADO_PROCESANDO){
			termino=false;
		}
		
		if (foto_panico.getCamara_trasera_id()!=null && foto_panico.getEstado_trasera()==FotoPanico.ESTADO_PROCESANDO){
			termino=false;
		}
		
		if (termino){
			Log.i(TAG, "Y efectivamente ya terminaron las fotos");
			
			//Inicio el servicio de panico
			Intent i2 = new Intent(SolicitudesActivity.this,ServicioPanico.class);
			i2.putExtra("co_person", ((ApplicationPT)getApplication()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
			i2.putExtra("co_Sesion",((ApplicationPT)getApplication()).getSesion_manager().getSesion().getCo_sesion());
			
			
			// Photos may finish after onStop disconnected the client, or before it connected
			Location loc=mLocationClient.isConnected() ? mLocationClient.getLastLocation() : null;
			if (loc!=null){
				i2.putExtra("gr_latitu",loc.getLatitude());
				i2.putExtra("gr_longit",loc.getLongitude());
			}
			
			if (foto_panico.getPath_frontal()!=null){
				i2.putExtra("foto_frontal_path",foto_panico.getPath_frontal());
			}
			if (foto_panico.getPath_trasera()!=null){
				i2.putExtra("foto_trasera_path",foto_panico.getPath_trasera());
			}
			
			startService(i2);
			
			
		}
		
		
	}

	/**
	 * A null message hides the result banner and clears its text; anything else shows the banner
	 * with that text.
	 */
	public void mostrarMensaje(String mensaje){
		if (mensaje ==null){
			findViewById(R.id.mensaje_resultado_layout).setVisibility(View.GONE);
			mensaje_resultado_txt.setText("");
		}else{
			findViewById(R.id.mensaje_resultado_layout).setVisibility(View.VISIBLE);
			mensaje_resultado_txt.setText(mensaje);
		}
	}	
	
	@Override
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Runs on the Timer thread, so the network query is made directly. A positive active-ride id
	 * in the response reports the driver as chosen with that id. A null or zero id, an empty body
	 * or any status other than 200 or 204 reports not chosen for the original ride. Every verdict
	 * is posted to the UI thread because respuestaSolicitudCarrera changes views.
	 */
	public class TimerTaskSOlicitudFallida extends TimerTask {
		Activity activity;			
		Integer co_carrera;
		
		public TimerTaskSOlicitudFallida(Activity activity, Integer co_carrera) {
			this.activity = activity;
			this.co_carrera=co_carrera;
		}

		@Override
		public void run() {
			
			Log.d(TAG, "Corriendo hilo de finalizar carrera");

			//Consulto al servidor que esta pasando con la carrera
			InicioWsRequestTaxista iwsr = new InicioWsRequestTaxista();
			// Asks the server to include the active-ride code in the start-up data.
			iwsr.setCo_caract(true);

			//Consulto los datos de incio en el servidor
			ResponseWS res = InicioWS.obtenerDataTaxista(
					((ApplicationPT) getApplicationContext())
							.getSesion_manager().getSesion()
							.getCo_sesion(),
					((ApplicationPT) getApplicationContext())
							.getDispositivo().getCo_dispositivo(),
					((ApplicationPT) getApplicationContext())
							.getSesion_manager().getSesion()
							.getUsuario().getCo_usuari(),
					new Gson().toJson(iwsr));

			if (res.getResponse_code() == 200
					|| res.getResponse_code() == 204) {
				if (res.getResponse() != null) {
					
					//Extraigo la carrera activa del JSON (o nulo)
					InicioWsResponseTaxista j_response=new Gson().fromJson(""+res.getResponse(), InicioWsResponseTaxista.class);
					Log.d(TAG, "Carrera activa: "+ j_response.getCo_caract());
					
					final Integer caract_final = j_response.getCo_caract();
					
					// Si hay carrera activa fue elegido, de lo contrario no
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (caract_final!=null && caract_final>0){
									((SolicitudesActivity) activity).respuestaSolicitudCarrera(caract_final,true);
							}else{
								
								((SolicitudesActivity) activity).respuestaSolicitudCarrera(co_carrera,false);
							}
							
						}
					});
					
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((SolicitudesActivity) activity).respuestaSolicitudCarrera(co_carrera,false);
						}
					});
				}
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((SolicitudesActivity) activity).respuestaSolicitudCarrera(co_carrera,false);
					}
				});
				
			}
			

			
			
		}
	}


}
