/*
 * Shows the confirmacion_solicitud_llamada layout and lets the driver move on to entering the
 * ride's destination. onCreate reads co_carrer from the intent and falls back to the saved state
 * when it is 0. registrarDestino forwards that number to DireccionDestinoActivity. Back does
 * nothing, so registrarDestino is the way forward, and without a session the activity redirects to
 * LauncherActivity instead.
 */
package teldenia.taxista;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

import teldenia.taxista.manager.SesionManager;

public class ConfirmacionLlamadaActivity extends ActionBarActivity {

	private static final String TAG = "ConfirmacionLlamadaActivity";

	/**
	 * A value of 0 means no ride number was found, since Bundle.getInt returns 0 for a missing
	 * key.
	 */
	private int co_carrer;

	private boolean shouldStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.confirmacion_solicitud_llamada);

		ApplicationPT applicationPT = (ApplicationPT) getApplicationContext();
		if (applicationPT.getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				co_carrer = extras.getInt("co_carrer");
			}
			// The saved state is read only when the intent gave 0 or had no extras.
			if (co_carrer == 0 && savedInstanceState != null) {
				co_carrer = savedInstanceState.getInt("co_carrer");
			}
			shouldStart = true;
		} else {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
			shouldStart = false;
		}
	}

	public void registrarDestino(View view) {
		Intent i = new Intent(ConfirmacionLlamadaActivity.this, DireccionDestinoActivity.class);
		// Passes the number as an int extra; it is 0 when neither source held one.
		i.putExtra("co_carrer", co_carrer);
		startActivity(i);
	}

	public void onStart() {
		super.onStart();
		ApplicationPT applicationPT = (ApplicationPT) getApplicationContext();
		// The application's current activity is updated each time this screen starts.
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
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");

	}

	/**
	 * The empty body makes the back key do nothing on this screen.
	 */
	public void onBackPressed() {
	}
}
