/*
 * Lists the driver's rides for one month, fetched in the background from CarreraWS, and lets the
 * user pick another month or open a ride. onCreate checks the session, restores the list and the
 * chosen month and year from the Bundle, sets the date label, and then repaints or calls
 * obtenerHistorial. Choosing a different date clears the list, stores the new month and year, and
 * reloads. onPostExecute stores the result, and pintarHistorial fills the list or shows a message.
 * The list, month and year survive recreation through onSaveInstanceState.
 */
package teldenia.taxista;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import teldenia.taxista.adapter.HistorialCarrerasArrayAdapter;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.CarreraResumen;
import teldenia.taxista.ws.CarreraWS;

public class HistorialCarreraActivity extends ActionBarActivity {
	
	private static final String TAG = "HistorialCarreraActivity";
	

	private ProgressDialog procesDialog;
	/**
	 * Guards the date listener against starting a request while one runs. It is set before a
	 * reload and cleared in onPostExecute.
	 */
	private boolean obteniendoData = false;

	private ListView carreras_lv;
	private HistorialCarrerasArrayAdapter adapter;
	private TextView mensaje_lbl;
	private TextView fecha_lbl;
	/**
	 * Month is 1-based (1 = January). A value of 0 together with a year of 0 means no month has
	 * been chosen yet.
	 */
	private int selected_month = 0;
	private int selected_year = 0;

	private List<CarreraResumen> l_carreras = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Log.i(TAG, "oncreate()");
		
		setContentView(R.layout.carreras_historial);
					
		if(icicle != null)
		{
			// The cast to ArrayList matches onSaveInstanceState, which stores an ArrayList copy or
			// null.
			l_carreras = (ArrayList<CarreraResumen>) icicle.getSerializable("l_carreras");			
			selected_year = icicle.getInt("selected_year");
			selected_month = icicle.getInt("selected_month");
		}
		
		Log.i(TAG,"L_carreras: " + l_carreras);
		
		
		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {
			carreras_lv = (ListView) findViewById(R.id.carreras_lv);

			mensaje_lbl = (TextView) findViewById(R.id.mensaje_lbl);
			
			fecha_lbl = (TextView) findViewById(R.id.fecha_lbl);
			findViewById(R.id.fecha_layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears the flag before opening the picker, so the listener's guard then
					// depends only on whether the date changed.
					obteniendoData = false;
					mostrarDialogoFecha();
										
				}
			});

			Calendar c = Calendar.getInstance(); 
			// With nothing chosen, the label shows the current month; Calendar.MONTH is 0-based,
			// so index 2 becomes 3 and is shown as "mar". The first request is still made with
			// month and year 0.
			if(selected_month == 0 && selected_year == 0)
			{			
				fecha_lbl.setText(obtenerMesAbrev(c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR));
			}else
			{
				fecha_lbl.setText(obtenerMesAbrev(selected_month) + " / " +selected_year);
			}	
			

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			
			if (l_carreras == null) {
				obtenerHistorial();
			} else {
				pintarHistorial();
			}
		}
		else
		{
			Log.i(TAG,"No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}			
						
			startActivity(intent);
						
			finish();
		}

		
	}

		
	public void mostrarDialogoFecha()
	{
		
        DialogFragment newFragment = new DatePickerFragment(
        		new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                
                
                
                // DatePicker months are 0-based, and adding 1 keeps selected_month in the 1–12
                // range that obtenerMesAbrev expects.
                int nuevo_month = monthOfYear + 1;
                
                Log.d(TAG,"obteniendo data: " + obteniendoData);
                
                Log.d(TAG,"month ant: " + selected_month+ " - nuevo month: " + nuevo_month);
                Log.d(TAG,"year ant: " + selected_year + " - nuevo year: " + year);                
                Log.d(TAG,"validacion: " + (obteniendoData  == false && nuevo_month != selected_month && year != selected_year ));
                
                // A reload starts only when no load is marked running and the month or the year
                // differs. For example, picking any day of the already selected month and year
                // does nothing.
                if (obteniendoData == false && (nuevo_month != selected_month || year != selected_year )) {                    	
                      	
                    // The old list is cleared first, so if the activity is recreated before the
                    // result arrives, onCreate sees null and requests again.
                    l_carreras = null;
                	obteniendoData = true;
                	
	                selected_month = nuevo_month;
	                selected_year = year;
	                
	                fecha_lbl.setText(obtenerMesAbrev(selected_month)+ " / " + selected_year);
                
	                obtenerHistorial();
                }
            }
        }, selected_month , selected_year );
        
        newFragment.show(getSupportFragmentManager(), "datePicker");
		
	}
	
	
	/**
	 * Shows the message label in place of the list by hiding carreras_lv. The next successful
	 * paint makes the list visible again.
	 */
	public void mostrarMensaje(String mensaje)
	{
		
		mensaje_lbl.setVisibility(View.VISIBLE);
		mensaje_lbl.setText(mensaje);
		carreras_lv.setVisibility(View.GONE);
		
	}
	
	
	private void obtenerHistorial() {
		try {
			// The dialog is non-cancelable, so the user waits until onPostExecute, the catch
			// below, onStop or onDestroy dismisses it.
			procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);

			AsyncTask<Integer, Object, List<CarreraResumen>> historial_task = new AsyncTask<Integer, Object, List<CarreraResumen>>() {
				@Override
				// The code to be executed in a background thread.
				protected List<CarreraResumen> doInBackground(Integer... params) {
					// El parametro Integer es al valor que recibe el
					// doInBackground;
					// El parametro del medio es para el progress
					// El tercer parametro es el el del onPostExecute

					return CarreraWS.obtenerCarrerasPorFecha(
							params[0], params[1], params[2]);
				}

				@Override
				// The code to be executed in the UI thread after
				// thedoInBackground()

				// method returns.
				protected void onPostExecute(List<CarreraResumen> result) {
					try {
						Log.i(TAG, "retorno: " + result);

						// The flag and dialog are reset before painting, so an exception in
						// pintarHistorial still leaves a dismissed dialog and shows the error
						// message.
						obteniendoData = false;
						if (procesDialog != null) {
							procesDialog.dismiss(); // Se libera la rueda de
													// progreso.
							Log.i(TAG, "Se cerro el procesdialog");
						}

						// A null result reaches pintarHistorial, which shows it as a connection
						// error.
						l_carreras = result;
						
						pintarHistorial();
						
						
					} catch (Exception ex) {
						Log.e(TAG, "Error: " + ex);
						ex.printStackTrace();
						mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
					}

				}
			};

			// Reads the user code from the session. If any link in that chain is null, the
			// exception lands in the catch below, which dismisses the dialog.
			historial_task.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), selected_year, selected_month);

		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex);
			ex.printStackTrace();
			if (procesDialog != null) {
				procesDialog.dismiss();
			}
			mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
		}

	}

	
	private void pintarHistorial()
	{
		if (l_carreras != null) {
			// An empty list shows "No hay resultados."; a null list shows the connection error
			// message.
			if(l_carreras.size() > 0)
			{
				mensaje_lbl.setVisibility(View.GONE);
				carreras_lv.setVisibility(View.VISIBLE);
				adapter = new HistorialCarrerasArrayAdapter(this, R.layout.historial_carrera_item,
						l_carreras.toArray(new CarreraResumen[l_carreras
						                          					.size()]));
			
				carreras_lv.setAdapter(adapter);
				
				carreras_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						
						Intent intent = new Intent(HistorialCarreraActivity.this, CarreraFinalizadaActivity.class);
						// The adapter's long item id is turned into an int extra through string
						// conversion and parseInt.
						intent.putExtra("co_carrer", Integer.parseInt("" + id));
						// The detail screen receives both the ride id and the summary object,
						// marked with TIPO_RESUMEN.
						intent.putExtra("carrera_resumen", (Serializable) adapter.getItem(position));
						intent.putExtra("tipo", CarreraFinalizadaActivity.TIPO_RESUMEN);						
						startActivity(intent);
												
					}
				});
				
				
				// Resyncs the selection with the data: new Date reads the first ride's fe_carrer
				// as epoch milliseconds. A first ride in March sets selected_month to 3 and the
				// label to "mar/" plus its year. This also fills in month and year after the first
				// load, which was requested with zeros.
				Calendar c_muestra = Calendar.getInstance(); 
				c_muestra.setTime(new Date(l_carreras.get(0).getFe_carrer()));
				selected_month = c_muestra.get(Calendar.MONTH) + 1;
				selected_year = c_muestra.get(Calendar.YEAR);
				fecha_lbl.setText(obtenerMesAbrev(selected_month)+ "/" + selected_year);
				
			}
			else
			{				
				mostrarMensaje("No hay resultados.");
			}
			
		} else {			
			mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion));
		}
	}
	
    /**
     * Maps a 1-based month to its three-letter Spanish abbreviation. Any value outside 1–12,
     * including the unset 0, gives an empty string.
     */
    public String obtenerMesAbrev(int m)
    {
    	switch(m)
    	{
    	case 1:
    		return "ene";   
    						
		case 2: return "feb"; 
						
		case 3: return "mar"; 
						
		case 4: return "abr";   
		
		case 5: return "may";   
					
		case 6: return "jun";
    					
		case 7: return "jul"; 
		    					
		case 8: return "ago";
						
		case 9: return "sep";
						
		case 10: return "oct";
						
		case 11: return "nov";
						
		case 12: return "dic"; 
		default: return "";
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
		// Dismisses only while a load is marked running; onDestroy dismisses unconditionally.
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
		// Dismisses any remaining dialog before the activity is destroyed.
		if (procesDialog != null) {
			procesDialog.dismiss();
		}

		super.onDestroy();
		Log.i(TAG, "OnDestroy()");

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() ");

		super.onSaveInstanceState(outState);
		
		// Copies into an ArrayList, so the stored value is Serializable and matches the cast in
		// onCreate whatever List type the web service returned.
		outState.putSerializable("l_carreras", l_carreras != null ? new ArrayList<CarreraResumen>(l_carreras) : null);
		outState.putInt("selected_year", selected_year);
		outState.putInt("selected_month", selected_month);

	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home in the action bar acts as back, with the same slide animation.
		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			onBackPressed();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
