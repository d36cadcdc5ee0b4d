/*
 * Shows a driver's ride accounting, split into credit and cash, and the net amount to collect or
 * pay. onCreate first checks the session. With no session it sends the user to the launcher.
 * Otherwise it binds the labels and either paints a ContabilidadTaxista restored from the saved
 * state or starts obtenerContabilidad. That method fetches the data on a background task, stores
 * it in contabilidad and calls pintarContabilidad. onSaveInstanceState writes contabilidad under
 * the same "contabilidad" key that onCreate reads, so a recreated screen repaints without fetching
 * again.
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
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.ContabilidadTaxista;
import teldenia.taxista.ws.TaxistaWS;

public class ContabilidadActivity extends ActionBarActivity {
	private static final String TAG = "ContabilidadActivity";
	private TextView cant_credito_tv, cant_efectivo_tv, monto_carreras_credito_tv, monto_carreras_efectivo_tv,
			comision_credito_tv, comision_efectivo_tv, subtotal_credito_tv, subtotal_efectivo_tv, total_mensaje_tv,
			total_tv;

	/**
	 * Null until a fetch finishes or the saved state is restored; pintarContabilidad treats null
	 * as a failed fetch.
	 */
	private ContabilidadTaxista contabilidad;

	private ProgressDialog procesDialog;

	/**
	 * True only while a fetch is running, so onStop dismisses the progress dialog only in that
	 * case.
	 */
	private boolean obteniendoData;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.contabilidad);

		// icicle is null on a first launch, which leaves contabilidad null and forces a fetch
		// below.
		if (icicle != null) {
			contabilidad = (ContabilidadTaxista) icicle.getSerializable("contabilidad");
		}

		// A new session has no logged-in person whose code could be sent to the web service, so
		// the screen cannot load.
		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {
			cant_credito_tv = (TextView) findViewById(R.id.cant_credito_tv);
			cant_efectivo_tv = (TextView) findViewById(R.id.cant_efectivo_tv);
			monto_carreras_credito_tv = (TextView) findViewById(R.id.monto_carreras_credito_tv);
			monto_carreras_efectivo_tv = (TextView) findViewById(R.id.monto_carreras_efectivo_tv);
			comision_credito_tv = (TextView) findViewById(R.id.comision_credito_tv);
			comision_efectivo_tv = (TextView) findViewById(R.id.comision_efectivo_tv);
			subtotal_credito_tv = (TextView) findViewById(R.id.subtotal_credito_tv);
			subtotal_efectivo_tv = (TextView) findViewById(R.id.subtotal_efectivo_tv);
			total_mensaje_tv = (TextView) findViewById(R.id.total_mensaje_tv);
			total_tv = (TextView) findViewById(R.id.total_tv);

			if (contabilidad == null) {
				obtenerContabilidad();
			} else {
				pintarContabilidad();
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		} else {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			// Se vuele al inicio y se limpia toda la pila de menus
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb (API 11), so older devices get
			// just CLEAR_TOP and NEW_TASK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	private void obtenerContabilidad() {
		obteniendoData = true;
		// The dialog is indeterminate and not cancelable, so the user waits until onPostExecute or
		// onStop dismisses it.
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);

		new AsyncTask<Integer, Object, ContabilidadTaxista>() {
			@Override
			protected void onPostExecute(ContabilidadTaxista result) {
				if (procesDialog != null) {
					procesDialog.dismiss();
					Log.i(TAG, "Se cerro el procesdialog");
				}
				// A null result still reaches pintarContabilidad, which then shows the "No se pudo
				// obtener la data" toast.
				contabilidad = result;
				pintarContabilidad();
				obteniendoData = false;
			}

			@Override
			protected ContabilidadTaxista doInBackground(Integer... params) {
				ContabilidadTaxista res = null;
				// Any exception from the web service is swallowed here and becomes a null result.
				try {
					res = TaxistaWS.obtenerContabilidad(params[0]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return res;
			}
		}.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona()
				.getCo_person());
	}

	private void pintarContabilidad() {
		if (contabilidad != null) {
			double va_credito = 0, va_efectivo = 0;
			// Locale.US fixes '.' as the decimal separator. "#.00" always prints two decimals and
			// no grouping, so 1234.5 becomes "1234.50" and 0.5 becomes ".50".
			DecimalFormat df_monto = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
			// A count of zero or less takes the else branch, so that side adds nothing to the
			// total and its labels show zeros.
			if (contabilidad.getCa_carrer_credito() > 0) {
				cant_credito_tv.setText(contabilidad.getCa_carrer_credito() + "");
				monto_carreras_credito_tv.setText("S/." + df_monto.format(contabilidad.getVa_sumtot_credito()));
				comision_credito_tv.setText("S/." + df_monto.format(contabilidad.getVa_comisi_credito()));

				// The first colour marks a positive amount to collect; zero or negative amounts
				// get the second colour.
				if (contabilidad.getVa_cobpag_credito() > 0) {
					subtotal_credito_tv.setTextColor(-14179802);
				} else {
					subtotal_credito_tv.setTextColor(-4319215);
				}
				subtotal_credito_tv.setText("S/." + df_monto.format(contabilidad.getVa_cobpag_credito()));
				va_credito = contabilidad.getVa_cobpag_credito();
			} else {
				cant_credito_tv.setText("0");
				monto_carreras_credito_tv.setText("S/. 0.00");
				comision_credito_tv.setText("S/.0.00");
				subtotal_credito_tv.setText("S/.0.00");
			}

			if (contabilidad.getCa_carrer_efectivo() > 0) {
				cant_efectivo_tv.setText(contabilidad.getCa_carrer_efectivo() + "");
				monto_carreras_efectivo_tv.setText("S/." + df_monto.format(contabilidad.getVa_sumtot_efectivo()));
				comision_efectivo_tv.setText("S/." + df_monto.format(contabilidad.getVa_comisi_efectivo()));
				if (contabilidad.getVa_cobpag_efectivo() > 0) {
					subtotal_efectivo_tv.setTextColor(-14179802);
				} else {
					subtotal_efectivo_tv.setTextColor(-4319215);
				}

				subtotal_efectivo_tv.setText("S/." + df_monto.format(contabilidad.getVa_cobpag_efectivo()));
				va_efectivo = contabilidad.getVa_cobpag_efectivo();
			} else {
				cant_efectivo_tv.setText("0");
				monto_carreras_efectivo_tv.setText("S/. 0.00");
				comision_efectivo_tv.setText("S/.0.00");
				subtotal_efectivo_tv.setText("S/.0.00");
			}
			// Example: a credit subtotal of 12.50 and a cash subtotal of -20.00 give tot = -7.50,
			// which shows "Tienes que pagar:" with 7.50. A total of exactly 0 counts as something
			// to collect.
			double tot = va_credito + va_efectivo;
			if (tot >= 0) {
				total_mensaje_tv.setText("Tienes que cobrar: ");
				total_tv.setTextColor(-14179802);
				total_tv.setText("S/." + df_monto.format(tot));
			} else {
				total_mensaje_tv.setText("Tienes que pagar: ");
				total_tv.setTextColor(-4319215);
				// The sign is flipped because the message already says the amount is owed.
				total_tv.setText("S/." + df_monto.format(-1 * tot));
			}

		} else {
			Log.e(TAG, "Hubo un error con la conexion");
			Toast.makeText(this, "No se pudo obtener la data", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			// app icon in action bar clicked; go back
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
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

		// The fetch can still be running when the screen stops, so its dialog is dismissed here.
		if (procesDialog != null && obteniendoData) {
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
	public void onSaveInstanceState(Bundle outState) {
		// very important to call super here.
		Log.i(TAG, "onSaveInstanceState() ");

		super.onSaveInstanceState(outState);

		// ContabilidadTaxista must be Serializable for this; a null value is stored too and leads
		// to a new fetch on recreation.
		outState.putSerializable("contabilidad", contabilidad);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so the exit animation applies to the transition that
		// super.onBackPressed starts.
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);

	}
}
