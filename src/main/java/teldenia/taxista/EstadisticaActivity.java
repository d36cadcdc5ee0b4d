/*
 * Shows the driver's position statistics per zone in a list, either fetched from a web service or
 * restored from saved state. onCreate first checks the session held by ApplicationPT. If the
 * session is still new, it sends the user back to LauncherActivity instead. Otherwise a restored
 * estadistica goes straight to pintarEstadistica; without one, obtenerEstadistica shows a blocking
 * progress dialog, calls EstadisticaWS off the UI thread, and then paints the result or shows an
 * error message in onPostExecute. The estadistica field links these steps and is saved in
 * onSaveInstanceState, so recreating the activity needs no new request.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import teldenia.taxista.adapter.EstadisticaPosicionArrayAdapter;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.EstadisticaPosicionTaxista;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.ZonaEstadisticaPosicionTaxista;
import teldenia.taxista.ws.EstadisticaWS;

public class EstadisticaActivity extends ActionBarActivity {
	
	private static final String TAG = "EstadisticaActivity";
	

	/**
	 * Modal, non-cancelable progress dialog shown while the request runs. It is dismissed in
	 * onPostExecute, in its catch, or in onStop while a load is marked running.
	 */
	private ProgressDialog procesDialog;
	/**
	 * Set true when a request starts and reset only after a successful non-null response. onStop
	 * reads it to decide whether to dismiss the dialog.
	 */
	private boolean obteniendoData = false;

	private ListView zonas_lv;
	private EstadisticaPosicionArrayAdapter adapter;

	/**
	 * Last statistics received. Null means nothing is loaded yet, which makes onCreate start a
	 * request.
	 */
	private EstadisticaPosicionTaxista estadistica = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Log.i(TAG, "oncreate()");
		
		setContentView(R.layout.estadistica_posicion);
					
		// On recreation the Bundle carries the object stored under "estadistica" by
		// onSaveInstanceState, so an already loaded result is repainted without another call.
		if(icicle != null)
		{
			estadistica = (EstadisticaPosicionTaxista) icicle.getSerializable("estadistica");
		}
		
		Log.i(TAG,"estadistica: " + estadistica);
		
		
		// Data can only be queried once the session has left its new state; otherwise the screen
		// has nothing to show and hands control to the launcher.
		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {
			zonas_lv = (ListView) findViewById(R.id.zonas_lv);

			

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			
			if (estadistica == null) {
				obtenerEstadistica();
			} else {
				pintarEstadistica();
			}
		}
		else
		{
			Log.i(TAG,"No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions get just
			// CLEAR_TOP and NEW_TASK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}			
						
			startActivity(intent);
						
			// Finishing removes this screen from the stack, so it is not left behind the launcher.
			finish();
		}

		
	}

	
	/**
	 * Replaces the content with a message: the label becomes visible and contenido_layout is set
	 * to GONE, so it no longer takes space.
	 */
	public void mostrarMensaje(String mensaje)
	{
		((TextView) findViewById(R.id.mensaje_lbl)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.mensaje_lbl)).setText(mensaje);
		findViewById(R.id.contenido_layout).setVisibility(View.GONE);
		
	}
	
	
	private void obtenerEstadistica() {
		try {
			obteniendoData = true;
			procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);

			AsyncTask<Integer, Object, ResponseWS> estadistica_task = new AsyncTask<Integer, Object, ResponseWS>() {
				@Override
				// The code to be executed in a background thread.
				protected ResponseWS doInBackground(Integer... params) {
					// El parametro Integer es al valor que recibe el
					// doInBackground;
					// El parametro del medio es para el progress
					// El tercer parametro es el el del onPostExecute

					return EstadisticaWS.obtenerEstadistica();
				}

				@Override
				// The code to be executed in the UI thread after
				// thedoInBackground()

				// method returns.
				protected void onPostExecute(ResponseWS response) {
					try {
						Log.i(TAG, "retorno: " + response);
						// A 204 is accepted like a 200, but only a non-null payload is painted. A
						// null payload for either code ends in the generic app error; any other
						// code ends in the connection error message.
						if(response.getResponse_code() == 200 || response.getResponse_code() == 204)
						{
							if(response.getResponse() != null)
							{
								obteniendoData = false;
								// The cast expects an EstadisticaPosicionTaxista inside the
								// response. Any other type throws, and the catch below dismisses
								// the dialog and shows the app error.
								estadistica = (EstadisticaPosicionTaxista)response.getResponse() ;
								pintarEstadistica();
							}
							else
							{
								mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
							}
							
						}
						else
							mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion));
						
						
						// The dialog is dismissed after painting or showing the message; if any of
						// that throws, the catch below dismisses it.
						if (procesDialog != null) {
							procesDialog.dismiss(); // Se libera la rueda de
													// progreso.
							Log.i(TAG, "Se cerro el procesdialog");
						}
					} catch (Exception ex) {
						Log.e(TAG, "Error: " + ex);
						ex.printStackTrace();
						if (procesDialog != null) {
							procesDialog.dismiss();
						}
						mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
					}

				}
			};

			// Started with no parameters because EstadisticaWS.obtenerEstadistica takes none.
			estadistica_task.execute();

		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex);
			ex.printStackTrace();
			mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
		}

	}

	
	private void pintarEstadistica()
	{
		if (estadistica != null) {
						
			// l_zonas is copied into an array of the list's size because the adapter takes an
			// array. An empty list gives an empty ListView rather than the "No hay resultados"
			// message.
			adapter = new EstadisticaPosicionArrayAdapter(this, R.layout.estadistica_posicion_item,
					estadistica.getL_zonas().toArray(new ZonaEstadisticaPosicionTaxista[estadistica.getL_zonas().size()]));
			
			zonas_lv.setAdapter(adapter);
			
			
		} else {
			mostrarMensaje("No hay resultados");
		}
	}
	
	

	@Override
	public void onStart() {
		super.onStart();
		((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
		Log.i(TAG, "OnStar()");
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i(TAG, "OnPause()");
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		Log.i(TAG, "OnResume()");
	}

	@Override
	protected void onStop() {
		// The dialog is dismissed only while a load is still marked in progress.
		if (procesDialog != null && obteniendoData == true) {
			procesDialog.dismiss();
		}

		super.onStop();

		Log.i(TAG, "onstop: ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Log.i(TAG, "OnRestart()");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Log.i(TAG, "OnDestroy()");

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the left-to-right slide animation to the return transition.
		overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() ");

		super.onSaveInstanceState(outState);
		
		// Stores the loaded statistics, or null, so onCreate can skip the request after
		// recreation.
		outState.putSerializable("estadistica", estadistica);
		

	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home button behaves like back, including the slide animation.
		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			onBackPressed();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
