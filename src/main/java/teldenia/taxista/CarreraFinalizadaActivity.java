/*
 * Shows the summary of one ride, either right after it finishes or as a look-back, and the tipo
 * value picks the title, the back behavior and the exit. onCreate reads co_carrer, tipo and an
 * optional CarreraResumen from the intent or the saved state, binds the labels, and then does one
 * of two things. If it already has the summary it paints it; otherwise it calls obtenerResumen,
 * whose background task fetches the summary through CarreraWS and passes it to pintarDatos on the
 * UI thread. onSaveInstanceState stores the same three values, so a recreated screen can paint
 * without fetching again, and without a session the user is sent to LauncherActivity.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.CarreraResumen;
import teldenia.taxista.ws.CarreraWS;

public class CarreraFinalizadaActivity extends ActionBarActivity {

	private static final String TAG = "CarrerasFinalizadaActivity";
	public static final String TIPO_PARAMETER_NAME = "tipo";
	public static final String CARRERA_PARAMETER_NAME = "carrera_resumen";
	/**
	 * Values of the tipo extra: 1 is the finished-ride screen, left only through hecho, and 2 is a
	 * plain summary with the Up button and normal back.
	 */
	public static final int TIPO_CARRERA_FINALIZADA = 1;
	public static final int TIPO_RESUMEN = 2;

	/**
	 * Stays 0 when neither source holds it; then neither title branch runs and back is ignored, as
	 * for any value other than TIPO_RESUMEN.
	 */
	private int tipo;
	private ProgressDialog procesDialog;
	private CarreraResumen resumen;
	/**
	 * Boxed so that null marks a value not yet read; Bundle.getInt returns 0 for a missing key, so
	 * once the intent has extras this is never null.
	 */
	private Integer co_carrer;

	private TextView fecha_lbl, carrera_lbl, cliente_nombre_lbl, desde_direccion_lbl, desde_distrito_lbl, hasta_direccion_lbl, hasta_distrito_lbl, tiempo_lbl, tipopago_lbl, precio_lbl, comision_lbl, ganancia_lbl, cocar_lbl;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");

		ApplicationPT applicationPT = (ApplicationPT) getApplicationContext();
		// ESTADO_NUEVA means there is no session; every other state goes on to build the ride
		// screen.
		if (applicationPT.getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Log.d(TAG, "Obteniendo datos del intent");
				co_carrer = extras.getInt("co_carrer");
				tipo = extras.getInt(TIPO_PARAMETER_NAME);
				Serializable ser = extras.getSerializable(CARRERA_PARAMETER_NAME);
				if (ser != null) {
					resumen = (CarreraResumen) ser;
				}
			}
			// The saved state is used for all three values only when the intent had no extras at
			// all.
			if (co_carrer == null && icicle != null) {
				Log.d(TAG, "Obteniendo datos bundle icicle");
				co_carrer = icicle.getInt("co_carrer");
				tipo = icicle.getInt(TIPO_PARAMETER_NAME);
				Serializable ser = icicle.getSerializable(CARRERA_PARAMETER_NAME);
				if (ser != null) {
					resumen = (CarreraResumen) ser;
				}
			}

			// Covers an intent that had extras but no summary, for example when the summary came
			// from obtenerResumen and was saved before the activity was recreated.
			if (resumen == null && icicle != null) {
				Serializable ser = icicle.getSerializable(CARRERA_PARAMETER_NAME);
				if (ser != null) {
					resumen = (CarreraResumen) ser;
				}
			}

			Log.i(TAG, "Tipo de actividad: " + tipo);
			Log.i(TAG, "Resumen: " + resumen);

			// The labels are looked up only after the content view is set, because findViewById
			// returns null before that.
			setContentView(R.layout.resumen_carrera);

			fecha_lbl = (TextView) findViewById(R.id.fecha_lbl);
			cliente_nombre_lbl = (TextView) findViewById(R.id.cliente_nombre_lbl);
			desde_distrito_lbl = (TextView) findViewById(R.id.desde_distrito_lbl);
			desde_direccion_lbl = (TextView) findViewById(R.id.desde_direccion_lbl);
			hasta_distrito_lbl = (TextView) findViewById(R.id.hasta_distrito_lbl);
			hasta_direccion_lbl = (TextView) findViewById(R.id.hasta_direccion_lbl);
			tiempo_lbl = (TextView) findViewById(R.id.tiempo_lbl);
			tipopago_lbl = (TextView) findViewById(R.id.tipopago_lbl);
			precio_lbl = (TextView) findViewById(R.id.precio_lbl);
			comision_lbl = (TextView) findViewById(R.id.comision_lbl);
			ganancia_lbl = (TextView) findViewById(R.id.ganancia_lbl);
			cocar_lbl = (TextView) findViewById(R.id.cocar_lbl);

			if (tipo == CarreraFinalizadaActivity.TIPO_CARRERA_FINALIZADA) {
				((TextView) findViewById(R.id.titulo)).setText("Tu carrera finalizó");
				((TextView) findViewById(R.id.mensaje_txt)).setText("Buen trabajo!");
				findViewById(R.id.carrito_img).setVisibility(View.VISIBLE);
			} else if (tipo == CarreraFinalizadaActivity.TIPO_RESUMEN) {
				((TextView) findViewById(R.id.titulo)).setText("Resumen");
				((TextView) findViewById(R.id.mensaje_txt)).setText("");
				findViewById(R.id.carrito_img).setVisibility(View.GONE);
				// Show the Up button in the action bar.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			}

			// With no summary yet, the fetch below paints the labels when it returns; otherwise
			// they are painted right away.
			if (resumen == null) {
				obtenerResumen();
			} else {
				pintarDatos();
			}
		} else {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on; older devices rely on
				// CLEAR_TOP together with NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		}
	}

	private void obtenerResumen() {
		try {
			// The dialog is indeterminate and not cancelable, so it blocks the screen until
			// onPostExecute dismisses it; if showing it throws, the error is only logged.
			procesDialog = ProgressDialog.show(CarreraFinalizadaActivity.this, "", "Espere unos segundos...", true, false);
		} catch (Exception ex) {
			Log.e(TAG, "Ojo: " + ex);
			ex.printStackTrace();
		}

		new AsyncTask<Integer, Object, CarreraResumen>() {

			protected void onPostExecute(CarreraResumen result) {
				try {
					procesDialog.dismiss();
				} catch (Exception ex) {
					Log.e(TAG, "Ojo: " + ex);
					ex.printStackTrace();
				}
				// A null result covers both a service failure and an exception caught in
				// doInBackground; the labels then stay as laid out and a toast reports the
				// connection error.
				if (result != null) {
					resumen = result;
					pintarDatos();
				} else {
					Log.e(TAG, "Hubo un error con la conexion");
					Toast.makeText(CarreraFinalizadaActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected CarreraResumen doInBackground(Integer... params) {
				CarreraResumen resumen = null;
				try {
					// Runs off the UI thread; params[0] is the co_carrer handed to execute.
					resumen = CarreraWS.obtenerResumen(params[0]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return resumen;
			}

		}.execute(new Integer[] { co_carrer });
	}

	public void pintarDatos() {
		Log.i(TAG, "resumen: " + resumen);
		if (resumen != null) {
			// fe_carrer is taken as a timestamp, and both formats use the device's default time
			// zone and locale.
			Date fecha_resumen = new Date(resumen.getFe_carrer());
			SimpleDateFormat sdf_fecha = new SimpleDateFormat("dd-MM-yyyy");
			SimpleDateFormat sdf_hora = new SimpleDateFormat("HH:mm");
			fecha_lbl.setText(sdf_fecha.format(fecha_resumen) + " \n" + sdf_hora.format(fecha_resumen));
			cliente_nombre_lbl.setText(resumen.getNo_cliente());
			desde_distrito_lbl.setText(resumen.getNo_disini());
			desde_direccion_lbl.setText(resumen.getDi_carori());
			hasta_distrito_lbl.setText(resumen.getNo_disfin());
			hasta_direccion_lbl.setText(resumen.getDi_cardes());
			tiempo_lbl.setText(resumen.getNo_tiempo() + " min.");

			String tipo_pago = "";
			// Code 2 maps to Prepago and code 1 to Efectivo; any other code leaves the label
			// empty.
			if (resumen.getTi_pagcar() == 2) {
				tipo_pago += "Prepago";
			} else if (resumen.getTi_pagcar() == 1) {
				tipo_pago += "Efectivo";
			}
			tipopago_lbl.setText(tipo_pago);

			precio_lbl.setText("S/." + resumen.getVa_tarifa());
			comision_lbl.setText("S/." + resumen.getVa_comisi());
			// Locale.US forces a dot as the decimal separator; "0.00" always keeps two decimals
			// and a leading zero, e.g. tarifa "12.50" minus comision "1.25" shows "S/.11.25",
			// and "1.00" minus "0.50" shows "S/.0.50".
			DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			try {
				// If either amount does not parse as a number, the exception is caught and the
				// ganancia label keeps its layout text.
				ganancia_lbl.setText("S/." + df.format(Double.parseDouble(resumen.getVa_tarifa()) - Double.parseDouble(resumen.getVa_comisi())));
			} catch (Exception e) {
			}

			cocar_lbl.setText("" + resumen.getCo_carrer());

			// The vale editing control is shown only for rides whose il_migrad flag is false.
			if (resumen.getIl_migrad()) {
				findViewById(R.id.edit_vale).setVisibility(View.GONE);
			} else {
				findViewById(R.id.edit_vale).setVisibility(View.VISIBLE);
			}
		}
	}

	public void hecho(View view) {

		// After a finished ride, hecho opens SolicitudesActivity as the only screen in the task;
		// in any other mode it simply goes back.
		if (tipo == CarreraFinalizadaActivity.TIPO_CARRERA_FINALIZADA) {
			Intent intent = new Intent(CarreraFinalizadaActivity.this, SolicitudesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		} else {
			onBackPressed();
		}
	}
	
	public void editarVale(View v){
		Intent intent = new Intent(this, EditarValeActivity.class);
		// Forwards the co_carrer read in onCreate, not the summary's own co_carrer.
		intent.putExtra("co_carrer",co_carrer);		
		startActivity(intent);
	}

	public void onStart() {
		super.onStart();
		ApplicationPT applicationPT = (ApplicationPT) getApplicationContext();
		// This runs on every start, so the application's current activity is updated each time
		// this screen comes to the front.
		applicationPT.setCurrent_activity(this);
		Log.i(TAG, "OnStar()");
	}

	public void onPause() {
		super.onPause();
		Log.i(TAG, "OnPause()");
	}

	public void onResume() {
		super.onResume();
		Log.i(TAG, "OnResume()");
	}

	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onstop: ");
	}

	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}

	protected void onDestroy() {
		// The summary dialog still showing goes with the screen.
		if (procesDialog != null) {
			procesDialog.dismiss();
		}
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");

	}

	public void onBackPressed() {
		// Back leaves only the summary mode; on the finished-ride screen the key is ignored, and
		// that screen is left only through hecho.
		if (tipo == CarreraFinalizadaActivity.TIPO_RESUMEN) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			// Up goes through onBackPressed, so it follows the same tipo rule; Up is enabled only
			// in summary mode.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() co_carrer: " + co_carrer + " resumen: " + resumen);
		// Stores under the same keys that onCreate reads back from icicle.
		outState.putInt("co_carrer", co_carrer);
		outState.putInt(TIPO_PARAMETER_NAME, tipo);
		outState.putSerializable(CARRERA_PARAMETER_NAME, resumen);
		super.onSaveInstanceState(outState);
	}
}
