/*
 * Shows the fare quote for the active ride and lets the driver either go back or start the ride.
 * When the session is not new, onCreate takes the active Carrera from the application's
 * CarreraManager and measures the straight-line distance between the start and destination of
 * sub-ride 1. It then asks CarreraWS for a price and shows the answer in precio_lbl. When the
 * session is new, it jumps to LauncherActivity and clears the back stack. The carrera field set in
 * onCreate is the one comenzarCarrera reports as boarded, so that button relies on onCreate having
 * taken the first branch.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import teldenia.taxista.manager.CarreraManager;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.ws.CarreraWS;

public class PresupuestoActivity extends ActionBarActivity {
    private TextView precio_lbl;
    private ListView carreras_lv;
    private Carrera carrera;
    private ProgressDialog procesDialog;    
    private static final String TAG = "CarrerasFinalizadaActivity";

    
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        Log.i(TAG,"oncreate()");
        setContentView(R.layout.presupuesto);
        // The price screen is built only when the session state differs from
        // SesionManager.ESTADO_NUEVA; otherwise the user is sent back to the launcher.
        if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA)
        {
            
            precio_lbl                          = (TextView) findViewById(R.id.precio_lbl);
            // Kept in a field because comenzarCarrera later sends this ride's co_carrer and passes
            // it on to CarreraActivity.
            carrera                             = ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva();
            // These Location objects exist only so that distanceTo can be used; the provider
            // strings are just labels.
            Location l_ini = new Location("inicio");
            l_ini.setLatitude(carrera.getSubCarrera(1).getLatlng_ini().getLatitud());
            l_ini.setLongitude(carrera.getSubCarrera(1).getLatlng_ini().getLongitud());
            Location l_des = new Location("destino");
            l_des.setLatitude(carrera.getSubCarrera(1).getLatlng_des().getLatitud());
            l_des.setLongitude(carrera.getSubCarrera(1).getLatlng_des().getLongitud());
            // distanceTo returns float meters and Math.round turns them into an int, so 1234.6 m
            // is sent as 1235, together with the ride code.
            obtenerPrecioCalculado(carrera.getCo_carrer(), Math.round(l_ini.distanceTo(l_des)));
        }
        else
        {
            Log.i(TAG,"No hay datos en sesion.");
            Log.i(TAG,"Se volera al launcher");
            // Together, CLEAR_TOP, NEW_TASK and (from Honeycomb on) CLEAR_TASK leave the launcher
            // as the only screen in the task.
            Intent intent = new Intent(PresupuestoActivity.this, LauncherActivity.class);
            //Para despues poder borrar con el boton atras.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //Borrar el historial de pila si ya esta por debajo de android 3.0
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //borrar el historial de pila si ya esta por encima de android 3.0
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Closes this activity so that it does not stay behind the launcher.
            finish(); 
        } 
    }
 
    /**
     * Esta funcion invoca al WS con datos necesarios para calcular el
     * precio de la carrera y lo muestra en precio_lbl.
     *
     * @param co_carrer
     * @param nu_dismet distancia en metros
     */
    public void obtenerPrecioCalculado(int co_carrer,int nu_dismet)
    {
        //Se lanzara la peticion y el resultado se procesara en onPostExecute
         new AsyncTask<Integer, Integer, String>()
         {
             @Override
             protected void onPostExecute(String precio)
             {
                Log.i(TAG, "El precio calculado es : " + precio);
                // A null or empty answer counts as failure and shows a long toast instead of a
                // price.
                if(precio != null && !precio.isEmpty())
                {
                    precio_lbl.setText(precio);
                }
                else
                {
                    Log.w(TAG,"No se ha podido obtener el precio");
                    Toast toast = Toast.makeText(PresupuestoActivity.this, "No se pudo calcular el precio", Toast.LENGTH_LONG);
                    toast.show();
                }
             }                     

             @Override
             protected String doInBackground(Integer... params)
             {
                 // params[0] is co_carrer and params[1] the distance in meters, in the order they
                 // are passed to execute.
                 return CarreraWS.obtenerPrecioCalculado(params[0], params[1]);
             }
         }.execute(co_carrer, nu_dismet);
    }

  public void cambiarDestino(View view)
  {
      // Leaving this screen with the default back behaviour returns to the previous activity,
      // where the destination can be changed.
      super.onBackPressed();
  }
  
  public void comenzarCarrera(View view)
  {
        // Indeterminate and not cancelable; onPostExecute dismisses it after either branch.
        procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
        new AsyncTask<Integer, Object, Boolean>()
        {
            @Override
            protected void onPostExecute(Boolean res)
            {
                if(res)
                {
                    // The web service accepted the boarding, so the local active ride is marked
                    // ESTADO_ABORDADA before CarreraActivity opens.
                    Log.i(TAG,"Se pudo registrar el abordo");
                    ((ApplicationPT)getApplicationContext()).getCarrera_manager().obtenerCarreraActiva().setEstado_carrera(CarreraManager.ESTADO_ABORDADA);
                    
                    Intent intent = new Intent(PresupuestoActivity.this, CarreraActivity.class);
                        // CarreraActivity receives the ride through the "co_carrer" extra.
                        intent.putExtra("co_carrer", carrera.getCo_carrer());
                        startActivity(intent);
                        finish();
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, no se pudo obtener los datos de la carrera", Toast.LENGTH_LONG);
                    toast.show();
                }
                // Dismissed last, after startActivity and finish in the success branch.
                procesDialog.dismiss();
            }

            @Override
            protected Boolean doInBackground(Integer... params)
            {
                // Reports that the client is on board (true) for the ride code passed to execute.
                return CarreraWS.abordoCliente(params[0], true);
            }
        }.execute(carrera.getCo_carrer());
  }
  
    @Override
    public void onStart()
    {
        // Registers this screen as the application's current activity each time it becomes
        // visible.
        super.onStart();
        ((ApplicationPT)getApplicationContext()).setCurrent_activity(PresupuestoActivity.this);
        Log.i(TAG,"OnStar()");
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(TAG,"OnPause()");
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG,"OnResume()");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.i(TAG,"onstop: ");
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.i(TAG,"OnRestart()");
    }
     
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG,"OnDestroy()");
    }
    
      @Override
        public void onBackPressed()
        {
            super.onBackPressed();
        }

    
}
