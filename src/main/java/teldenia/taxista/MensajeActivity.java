/*
 * Shows one message passed in the Intent: its sender, an HTML body with clickable links, and its
 * date. This happens only while the session is authenticated; otherwise LauncherActivity is
 * restarted as a fresh task and this activity finishes. onStart registers the activity as the
 * application's current one. The Up button and back both leave the screen with a left-to-right
 * animation.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.Mensaje;

public class MensajeActivity extends ActionBarActivity {
    private static final String TAG = "MensajeActivity";
    /**
     * Intent extra key; its value must be a Serializable Mensaje.
     */
    public static final String PARAM_MENSAJE = "mensaje";

    private ProgressDialog procesDialog;
    private Mensaje mensaje;
    private TextView remitente_lbl, fecha_lbl, mensaje_lbl;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
		this.setContentView(R.layout.mensaje);

        // Estado 2: sesion autenticada
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA) {
            Log.i(TAG,"Se recibio: "+getIntent().getExtras().getSerializable(PARAM_MENSAJE));
            // Requires extras that hold a Mensaje under PARAM_MENSAJE, since the code reads them
            // without a null check.
            mensaje = (Mensaje) getIntent().getExtras().getSerializable(PARAM_MENSAJE);
            remitente_lbl = (TextView) findViewById(R.id.remitente_lbl);
            fecha_lbl = (TextView) findViewById(R.id.fecha_lbl);
            mensaje_lbl = (TextView) findViewById(R.id.mensaje_lbl);

            remitente_lbl.setText(mensaje.getNo_userem());
            // The body is parsed as HTML, and LinkMovementMethod makes the links in it respond to
            // taps.
            mensaje_lbl.setText(Html.fromHtml(mensaje.getNo_mensaj()));
            mensaje_lbl.setMovementMethod(LinkMovementMethod.getInstance());
            // Shows day, month and 24-hour time without the year, reading fe_mensaj as epoch
            // milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
            fecha_lbl.setText(sdf.format(new Date(mensaje.getFe_mensaj())));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            Log.i(TAG,"No hay datos en sesion.");
            Log.i(TAG,"Se volera al launcher");
            // CLEAR_TOP and NEW_TASK, plus CLEAR_TASK on Honeycomb and later, start the launcher
            // on an empty back stack, and finish removes this screen.
            Intent intent = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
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
        super.onDestroy();
        Log.i(TAG, "OnDestroy()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState() ");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the closing transition uses the left-to-right
        // animations.
        overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The Up arrow goes through onBackPressed to get the same animation as the back key.
            case android.R.id.home:
                Log.i(TAG,"onOptionsItemSelected - home");
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
