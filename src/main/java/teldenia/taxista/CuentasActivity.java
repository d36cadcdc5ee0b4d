/*
 * Shows the driver's account summary: the last deposit, pending prepaid, cash and discount
 * amounts, and a message. All of it is parsed from JSON returned by the web service. onCreate
 * checks the session, binds the labels and calls obtenerCuentas, which fetches in the background.
 * On success it stores the parsed object in cuentas and calls pintarCuentas. On failure
 * mostrarMensajeFallo swaps the content for an error panel. reintentar restores the content and
 * fetches again. cuentas is not written to the saved state, so every new instance of the screen
 * fetches again.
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
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.ws.TaxistaWS;

public class CuentasActivity extends ActionBarActivity {
	private static final String TAG = "CuentasActivity";

	private TextView ultdep_fecha_lbl, ultdep_monto_lbl, penpre_monto_lbl, penefe_monto_lbl, pendes_monto_lbl,
			posdata_lbl;

	/**
	 * Null until a successful response is parsed; pintarCuentas reads the fields fe_adelant,
	 * im_adelan, im_prepag, im_efecti, im_descto and no_mensaj from it.
	 */
	private JSONObject cuentas;

	private ProgressDialog procesDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.cuentas);

		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {
			ultdep_fecha_lbl = (TextView) findViewById(R.id.ultdep_fecha_lbl);
			ultdep_monto_lbl = (TextView) findViewById(R.id.ultdep_monto_lbl);
			penpre_monto_lbl = (TextView) findViewById(R.id.penpre_monto_lbl);
			penefe_monto_lbl = (TextView) findViewById(R.id.penefe_monto_lbl);
			pendes_monto_lbl = (TextView) findViewById(R.id.pendes_monto_lbl);
			posdata_lbl = (TextView) findViewById(R.id.posdata_lbl);

			if (cuentas == null) {
				obtenerCuentas();
			} else {
				pintarCuentas();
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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Hides the main content and shows the error layout with men. The retry button appears only
	 * when reintentar is true; every current caller passes true.
	 */
	private void mostrarMensajeFallo(String men, boolean reintentar) {
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.contenedor_layout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.mensaje_error_lbl)).setText(men);
		if (reintentar)
			findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.reintentar_btn).setVisibility(View.GONE);
	}

	/**
	 * Takes the clicked View, like a layout click handler. It undoes mostrarMensajeFallo before
	 * fetching so the progress dialog shows over the normal content.
	 */
	public void reintentar(View view) {
		findViewById(R.id.error_layout).setVisibility(View.GONE);
		findViewById(R.id.contenedor_layout).setVisibility(View.VISIBLE);
		obtenerCuentas();
	}

	private void obtenerCuentas() {
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
		new AsyncTask<Integer, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS result) {
				try {
					// A null result or a JSON parse failure throws here and shows the app
					// error with retry.
					procesDialog.dismiss();
					// 204 is accepted alongside 200; if its body is null, the app error is shown
					// instead of the connection error.
					if (result.getResponse_code() == 200 || result.getResponse_code() == 204) {
						if (result.getResponse() != null) {
							// Appending "" turns any response object into its String form before
							// parsing.
							cuentas = new JSONObject(result.getResponse() + "");

							pintarCuentas();

						} else {
							mostrarMensajeFallo(getResources().getString(R.string.mensaje_error_app), true);
						}
					} else {
						mostrarMensajeFallo(getResources().getString(R.string.mensaje_error_conexion), true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					mostrarMensajeFallo(getResources().getString(R.string.mensaje_error_app), true);
				}

			}

			@Override
			protected ResponseWS doInBackground(Integer... params) {
				// The person code from the session is the only parameter, read as params[0].
				return TaxistaWS.obtenerCuentas(params[0]);
			}
		} .execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona()
				.getCo_person());
	}

	private void pintarCuentas() {

		try {
			if (cuentas != null) {
				DecimalFormat df_monto = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));

				// The deposit block is shown only when both keys exist and the date is positive; a
				// date of 0 hides it.
				if (cuentas.has("fe_adelant") && cuentas.has("im_adelan") && cuentas.getLong("fe_adelant") > 0) {
					findViewById(R.id.ultimo_deposito_layout).setVisibility(View.VISIBLE);
					SimpleDateFormat sdf = new SimpleDateFormat("dd - MM - yyyy");
					// fe_adelant is read as epoch milliseconds, as Date expects.
					ultdep_fecha_lbl.setText(sdf.format(new Date(cuentas.getLong("fe_adelant"))));
					// Amounts of zero or less print as "0.00"; for example, 250.5 prints as "S/.
					// 250.50".
					ultdep_monto_lbl
							.setText("S/. "
									+ (cuentas.getDouble("im_adelan") > 0 ? df_monto.format(cuentas
											.getDouble("im_adelan")) : "0.00"));
				} else {
					findViewById(R.id.ultimo_deposito_layout).setVisibility(View.GONE);
				}

				penpre_monto_lbl.setText("S/. "
						+ (cuentas.getDouble("im_prepag") > 0 ? df_monto.format(cuentas.getDouble("im_prepag"))
								: "0.00"));

				penefe_monto_lbl.setText("S/. "
						+ (cuentas.getDouble("im_efecti") > 0 ? df_monto.format(cuentas.getDouble("im_efecti"))
								: "0.00"));

				// The discount is shown with a minus sign; im_descto of 15 prints as "S/. -
				// 15.00".
				pendes_monto_lbl.setText("S/. - "
						+ (cuentas.getDouble("im_descto") > 0 ? df_monto.format(cuentas.getDouble("im_descto"))
								: "0.00"));

				posdata_lbl.setText(cuentas.getString("no_mensaj"));
			} else {
				Log.e(TAG, "Hubo un error con la conexion");
				Toast.makeText(this, "No se pudo obtener la data", Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error pintando las cuentas: " + ex);
			ex.printStackTrace();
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
		// Dismisses the dialog if the screen is destroyed while a fetch is still pending.
		if (procesDialog != null)
			procesDialog.dismiss();
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		Log.i(TAG, "onSaveInstanceState() ");

		super.onSaveInstanceState(outState);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);

	}
}
