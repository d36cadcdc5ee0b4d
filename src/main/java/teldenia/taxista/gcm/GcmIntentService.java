package teldenia.taxista.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.BuzonEntradaActivity;
import teldenia.taxista.CarreraActivity;
import teldenia.taxista.R;
import teldenia.taxista.SolicitudesActivity;
import teldenia.taxista.interfaces.IActivityVisible;
import teldenia.taxista.interfaces.IListenerAviso;
import teldenia.taxista.manager.CarreraManager;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.NotificationFactory;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.Solicitud;
import teldenia.taxista.ws.GcmWS;

/**
 * IntentService that handles GCM pushes one at a time on a worker thread and routes each data
 * message by its "tipo" extra to the ride, request or inbox flow.
 */
public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "GcmIntentService";
	NotificationCompat.Builder builder;
	private Carrera carrera;

	private Activity activity = null;

	private List<Solicitud> l_solicitudes = new ArrayList<Solicitud>();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Hay un intent...");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Reading isEmpty unparcels the Bundle; an empty Bundle is skipped but still releases the
		// wake lock below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			Log.i(TAG, "Tiene algo...");
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {// TODO Enviar un error al Servidor
				Log.i(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.i(TAG,
						"Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Hay data!!! (" + extras.toString());
				whatToDo(extras);
			} else {
				Log.i(TAG, "unknow message type :" + messageType);
				Log.i(TAG, "Data :" + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}


	/**
	 * The whole dispatch sits in one try/catch, so a missing "tipo", a bad "mensaje" or a parse
	 * failure is only logged and the push is dropped without any retry.
	 */
	@SuppressLint("NewApi")
	private void whatToDo(final Bundle extras) {
		Log.i(TAG, "whatToDo");
		try {
			// The foreground activity is read once per message; every later branch, and the
			// Runnables posted to the UI thread, use this message's copy below, not the field.
			activity = ((ApplicationPT) this.getApplicationContext()).getCurrent_activity();
		}catch(Exception ex){
			Log.e(TAG, "Error al traer current_activity: " + ex);
			ex.printStackTrace();
		}

		final Activity activity = this.activity;
		try {
			Log.i(TAG, "activity: " + activity);
			Log.i(TAG, "tipo mensaje: " + extras.getString("tipo"));
			Log.i(TAG, "Id mensaje: " + extras.getString("id"));
			Log.i(TAG, "disponible: " + (((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado()==Persona.ESTADO_DISPONIBLE));
			Log.i(TAG, "mensaje: " + extras.getString("mensaje"));

			/**
			 * TIPO_MENSAJE_NUEVA_SOLICITUD = "1"; TIPO_MENSAJE_SELECCIONADO =
			 * "2"; TIPO_MENSAJE_EDITAR_CARRERA = "3";
			 */
			if (extras.getString("tipo").equals("1")) { // 1: Sirve para saber
														// si es una nueva
				// Notificacion to server
				long fe_start = new Date().getTime();


				// State 1 means the driver is available; in any other state a type-1 request is
				// neither stored nor shown, but the receipt below is still sent.
				int estado_taxista = ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado();

				if(estado_taxista == Persona.ESTADO_DISPONIBLE){

					Log.i(TAG, "Si esta disponible");

					String json_solicitud = extras.getString("mensaje");
					Gson g = new Gson();
					Solicitud sol = g.fromJson(json_solicitud, Solicitud.class);
					// Reservations (fe_reserv set and positive) get 45 seconds to answer and
					// immediate requests get 30, so a reservation with fe_reserv of 0 counts as
					// immediate.
					if(sol.getFe_reserv()!=null && sol.getFe_reserv() > 0){
						sol.setTime_left(45);
					}else {
						sol.setTime_left(30);
					}
					// The timer starts before the request is added to the manager, so the
					// countdown begins at receipt, not when the screen shows it.
					sol.empezarTimer();

					((ApplicationPT) getApplicationContext())
							.getCarrera_manager()
							.agregarSolicitudCarrera(sol);


					// The request screen is launched unless SolicitudesActivity is both current
					// and visible; if it is current but hidden, it is launched again instead of
					// being refreshed.
					if (activity == null || !((activity instanceof SolicitudesActivity) && ((IActivityVisible) activity).isVisible())) {
						Log.d(TAG, "Se llamara al activity Solicitudes");
						// El activity SolicitudesActivity no es visible.

						Intent myIntent = new Intent(getBaseContext(), SolicitudesActivity.class);
						// NEW_TASK is required because the activity is started from a Service
						// context, not from an Activity.
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getApplication().startActivity(myIntent);
					} else {
						Log.d(TAG, "Activity si es instancia de solicitudesactivity");

						// El activity SolicitudesActivity es visible.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((SolicitudesActivity) activity).mostrarPedidos();
							}
						});
					}


					if(sol.getFe_reserv()!=null && sol.getFe_reserv()>0) {
						Intent intent = new Intent(this, SolicitudesActivity.class);
						// use System.currentTimeMillis() to have a unique ID for the
						// pending intent
						PendingIntent pIntent = PendingIntent.getActivity(this,
								(int) System.currentTimeMillis(), intent, 0);

						SimpleDateFormat sdf_comp = new SimpleDateFormat("dd/MMM");
						// build notification
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this);

						// La reserva es para hoy: no se muestra la fecha.
						if (sdf_comp.format(new Date()).equals(sdf_comp.format(new Date(sol.getFe_reserv())))) {
							SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");//

							mBuilder.setContentInfo(
									sdf.format(new Date(sol.getFe_reserv())))
									.setContentTitle(
									"TeldeNia")
									.setContentText(
											"Tienes una reserva")
									.setLights(Color.YELLOW, 500, 500)
									.setVibrate(new long[]{100, 250, 100, 250, 100, 250})
									.setPriority(NotificationCompat.PRIORITY_HIGH)
									.setContentIntent(pIntent)
									.setSmallIcon(R.drawable.notification_icon)
									.setSound(
											Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getApplicationContext().getPackageName()
													+ "/" + R.raw.cortesuave))
									.setTicker("Tienes una Reserva...!")
									.setAutoCancel(true);

							Notification notification = mBuilder.build();
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM h:mm a");//"HH:mm:ss"


							mBuilder.setContentInfo(
									sdf.format(new Date(sol.getFe_reserv())))
									.setContentTitle(
											"TeldeNia")
									.setContentText(
											"Tienes una reserva")
									.setLights(Color.YELLOW, 500, 500)
									.setVibrate(new long[]{100, 250, 100, 250, 100, 250})
									.setPriority(NotificationCompat.PRIORITY_HIGH)
									.setContentIntent(pIntent)
									.setWhen(System.currentTimeMillis())
									.setSmallIcon(R.drawable.notification_icon)
									.setSound(
											Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
													+ "://" + this.getApplicationContext().getPackageName()
													+ "/" + R.raw.cortesuave))
									.setTicker("Tienes una Reserva...!")
									.setAutoCancel(true);
							Notification notification = mBuilder.build();
						}


						Intent resultIntent = new Intent(this, SolicitudesActivity.class);

						// The stack builder object will contain an artificial back
						// stack for the
						// started Activity.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
						// Adds the Intent that starts the Activity to the top of the
						// stack
						stackBuilder.addNextIntent(resultIntent);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
						// this activity, so the newest extras replace older ones; the per-message
						// pIntent set earlier is overwritten on the next line.
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						NotificationManager mNotificationManager = (NotificationManager) this
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// mId allows you to update the notification later on.
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}else {

						Intent intent = new Intent(this, SolicitudesActivity.class);
						// use System.currentTimeMillis() to have a unique ID for the
						// pending intent
						PendingIntent pIntent = PendingIntent.getActivity(this,
								(int) System.currentTimeMillis(), intent, 0);

						// build notification
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this);

						mBuilder.setContentTitle(
								"TeldeNia")
								.setLights(Color.BLUE, 500, 500)
								.setVibrate(new long[]{100, 250, 100, 250, 100, 250})
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setContentText("Un Cliente Te nesecita")
								.setSmallIcon(R.drawable.notification_icon)
								.setSound(
										Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
												+ "://" + this.getApplicationContext().getPackageName()
												+ "/" + R.raw.cortesuave))
								.setTicker("Un Cliente Te nesecita...!")
								.setAutoCancel(true);
						Notification notification = mBuilder.build();


						Intent resultIntent = new Intent(this, SolicitudesActivity.class);

						// The stack builder object will contain an artificial back
						// stack for the
						// started Activity.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
						// Adds the Intent that starts the Activity to the top of the
						// stack
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0,
										PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						NotificationManager mNotificationManager = (NotificationManager) this
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// mId allows you to update the notification later on.
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}

				}

				/**
				 * Se envia al servicio web la aceptación de recibido del
				 * mensaje GCM que se acaba de procesar.
				 **/
				AsyncTask<Object, Object, ResponseWS> at = new AsyncTask<Object, Object, ResponseWS>() {
					// res is read without a null check, so GcmWS must always return a ResponseWS
					// for this callback to succeed.
					protected void onPostExecute(ResponseWS res) {
						if (res.getResponse_code() == 200
								&& res.getResponse() != null
								&& (Boolean) res.getResponse()) {
							Log.d(TAG,
									"Se actualizo la fecha de recepcion del GCM exitosamente");
							// TODO Se actualizo la fecha de recepcion del push
							// exitosamente.
						} else {
							// TODO No se actualizo la fecha de recepcion del
							// push exitosamente.
							Log.e(TAG,
									"No se actualizo la fecha de recepcion del GCM - "
											+ res.getResponse_code());
						}

					}

					@Override
					protected ResponseWS doInBackground(Object... params) {
						// The three parameters are stringified and reparsed, so the device code
						// and "id" extra must be numeric strings and fe_start a long; a
						// non-numeric "id" throws inside the background thread.
						return GcmWS.actualizarRecepcioPush(Integer
										.parseInt("" + params[0]),
								Integer.parseInt("" + params[1]),
								Long.parseLong("" + params[2]));
					}
				};

				// params[0] = id_dispositivo
				// params[1] = id_notificacion
				at.execute(
						((ApplicationPT)getApplicationContext()).getDispositivo().getCo_dispositivo(),
						extras.getString("id"), fe_start);

			} else if (extras.getString("tipo").equals("2")) {
				// Indica si el usuario aplico a una carrera disponible para el
				// taxi tal o no fue seleccionado.
				if (activity != null && activity instanceof SolicitudesActivity) {
					// El activity actual es SolicitudesActivity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((SolicitudesActivity) activity).respuestaSolicitudCarrera(
											Integer.parseInt(extras.getString(
													"mensaje").split("-")[0]),
											Boolean.parseBoolean(extras.getString(
													"mensaje").split("-")[1]));
						}
					});
				} else {
					// El usuario pudo haber aplicado y esta a la espera de la
					// repuesta.
					if (Boolean.parseBoolean(extras.getString("mensaje").split(
							"-")[1])
							&& ((ApplicationPT) getApplicationContext())
									.getCarrera_manager()
									.obtenerCodigoCarreraActiva() == null) {
						// El usuario efectivamente fue seleccionado.
						((ApplicationPT) getApplicationContext())
								.getCarrera_manager()
								.insertarCodigoCarreraActiva(
										Integer.parseInt(extras.getString(
												"mensaje").split("-")[0]));

						NotificationFactory.crearNotificacionElegido(this);
					}
				}
			} else if (extras.getString("tipo").equals("3")) {// Editar Carrera.
				//Se actualiza el estado de la carrera.

				//Solo debe actualizar el estado de la carrera en la carrera activa.
				Integer co_carreracc = Integer.parseInt(extras.getString("mensaje").split("-")[0]);
				int co_estadocarrera = Integer.parseInt(extras.getString("mensaje").split("-")[1]);

				Carrera obj =  ((ApplicationPT) getApplicationContext())
						.getCarrera_manager().obtenerCarreraActiva();
				if(obj!=null && obj instanceof Carrera && co_carreracc.equals(obj.getCo_carrer())){

					((ApplicationPT) getApplicationContext())
							.getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(co_estadocarrera);

					//TODO Validar que la version sea compatible con la aplicacion. Si es diferente no hacer nada ya que debe actualizar su aplicacion
					// y la informacion se perdera.

				}
				// 5: el cliente ya abordo.
				if(co_estadocarrera == CarreraManager.ESTADO_ABORDADA){
					Log.i(TAG, "Activity: " + activity + " - " + (activity instanceof CarreraActivity));
					if (activity != null && activity instanceof CarreraActivity) {
						// El activity actual es CarreraActivity.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG,"Carrera en el activity: " + (((CarreraActivity) activity).getCo_carrer()));
								// Only refreshes when the screen shows the same ride named in the
								// message, so a stale push for another ride leaves the screen
								// unchanged.
								if (((CarreraActivity) activity).getCo_carrer() == Integer.parseInt(extras.getString("mensaje").split("-")[0])) {
									((CarreraActivity) activity).onCambioEstado();
								}
							}
						});
					}

					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
									.setSmallIcon(R.drawable.notification_icon)
									.setContentText("El cliente ya abordo")
									.setSound(RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))
									.setAutoCancel(true)
									.setContentTitle("TeldeNia");

					Intent resultIntent = new Intent(this, CarreraActivity.class);
					// The extra is named "co_carrer" so CarreraActivity can open the ride the
					// message refers to.
					resultIntent.putExtra("co_carrer",Integer.parseInt(extras.getString("mensaje").split("-")[0]));

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

					// Adds the Intent that starts the Activity to the top of the stack
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(
									0,
									PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// mNotificationId is a unique integer your app uses to identify the
					// notification. For example, to cancel the notification, you can pass its ID
					// number to NotificationManager.cancel().
					mNotificationManager.notify(
							NOTIFICATION_ID,
							mBuilder.build());
				}
				// 7: la carrera fue cancelada.
				if(co_estadocarrera == CarreraManager.ESTADO_CANCELADA){
					// As in the state 5 branch, only the screen showing the cancelled ride is closed.
					Log.i(TAG, "Activity: " + activity + " - " + (activity instanceof CarreraActivity));
					if (activity != null && activity instanceof CarreraActivity) {
						// El activity actual es CarreraActivity.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (((CarreraActivity) activity).getCo_carrer() == co_carreracc) {
									((CarreraActivity)activity).cancelarCarrera(null);
								}
							}
						});
					}

					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
									.setSmallIcon(R.drawable.notification_icon)
									.setContentText("Tu carrera ha sido cancelada")
									.setSound(RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))
									.setAutoCancel(true)
									.setContentTitle("TeldeNia");

					Intent resultIntent = new Intent(this, CarreraActivity.class);
					resultIntent.putExtra("co_carrer",Integer.parseInt(extras.getString("mensaje").split("-")[0]));

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

					// Adds the Intent that starts the Activity to the top of the stack
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(
									0,
									PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// mNotificationId is a unique integer your app uses to identify the
					// notification. For example, to cancel the notification, you can pass its ID
					// number to NotificationManager.cancel().
					mNotificationManager.notify(
							NOTIFICATION_ID,
							mBuilder.build());
				}
			} else if(extras.getString("tipo").equals("4")) { //Se recibio una llamada de un cliente al taxista.

				int estado_taxista = ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getTi_estado();
				// As with type 1, a client call is ignored unless the driver is available, and no
				// receipt is sent for type 4.
				if(estado_taxista == Persona.ESTADO_DISPONIBLE){ //Notificar solo si el taxista esta disponible.
					JSONObject json_llamada = new JSONObject(extras.getString("mensaje"));

					Log.i(TAG, "Json de llamada: " + json_llamada.toString());


					Solicitud sol = new Solicitud();
					sol.setId_carrera(json_llamada.getInt("id_carrera"));
					// 2: solicitud por llamada.
					sol.setTipo_solicitud(Solicitud.TIPO_LLAMADA);
					sol.setId_llamada(json_llamada.getInt("co_llamad"));
					sol.setTime_left(55);

					sol.empezarTimer();

					((ApplicationPT) getApplicationContext())
							.getCarrera_manager()
							.agregarSolicitudCarrera(sol);


					// Unlike type 1, only the current activity type is checked here, not its
					// visibility.
					if (activity != null && activity instanceof SolicitudesActivity) {
						// El activity actual es SolicitudesActivity.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((SolicitudesActivity) activity).mostrarPedidos();
							}
						});
					} else {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this);

						mBuilder.setSmallIcon(R.drawable.notification_icon)
								.setContentTitle("TeldeNia")
								.setContentText("Un cliente te necesita!");
						Intent resultIntent = new Intent(this, SolicitudesActivity.class);

						// The stack builder object will contain an artificial back
						// stack for the
						// started Activity.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

						// Adds the Intent that starts the Activity to the top of the
						// stack
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent = stackBuilder
								.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
						NotificationManager mNotificationManager = (NotificationManager) this
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// mNotificationId is a unique integer your app uses to identify
						// the
						// notification. For example, to cancel the notification, you can
						// pass its ID
						// number to NotificationManager.cancel().
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}
				}
			} else if(extras.getString("tipo").equals("8")) { //Se recibio un aviso de un mensaje.


				// Type 8 "mensaje" is the unread count as a plain integer; the stored count is
				// updated even when it is zero, but a zero count shows nothing.
				Integer numero_mensajes = Integer.parseInt(extras.getString("mensaje"));

				((ApplicationPT)getApplicationContext()).getSesion_manager().setNumero_avisos(numero_mensajes);

				if(numero_mensajes > 0){
					if (activity != null && activity instanceof IListenerAviso) {
						// El activity actual muestra el numero de avisos.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((IListenerAviso) activity).mostrarNumeroAvisos();
							}
						});
					}


					// Singular wording for exactly one message, e.g. 1 gives "un mensaje", 4 gives
					// "4 mensajes".
					String mensaje = numero_mensajes==1?"Tienes un mensaje no leído":"Tienes " + numero_mensajes + " mensajes no leídos";

					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
									.setSmallIcon(R.drawable.notification_icon)
									.setContentText(mensaje)
									.setSound(RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))
									.setAutoCancel(true)
									.setContentTitle("TeldeNia");

					Intent resultIntent = new Intent(this, BuzonEntradaActivity.class);
					// The count is split on "-" and reused as "co_carrer"; for a plain integer
					// like "3" this yields 3.
					resultIntent.putExtra("co_carrer",Integer.parseInt(extras.getString("mensaje").split("-")[0]));

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

					// Adds the Intent that starts the Activity to the top of the stack
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(
									0,
									PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// mNotificationId is a unique integer your app uses to identify the
					// notification. For example, to cancel the notification, you can pass its ID
					// number to NotificationManager.cancel().
					mNotificationManager.notify(
							NOTIFICATION_ID,
							mBuilder.build());
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo notificar el mensaje: " + ex);
		}
	}

	/*Reemplazar por el borrado del item*/
	public void eliminarSolicitud(View v){
		// The view's tag must hold a Solicitud; the request is removed by its ride id, so every
		// request sharing that id goes with it.
		Solicitud s = ((Solicitud) v.getTag());

		((ApplicationPT)getApplicationContext())
		.getCarrera_manager()
		.eliminarSolicitudCarrera(s.getId_carrera());
	}
}
