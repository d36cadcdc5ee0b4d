/*
 * Shows one month's finished rides for the logged-in user, fetched from a web service, and lets
 * the user pick another month. onShow, called through IOnFragmentShow, either fetches or repaints
 * from the cached list l_carreras. A date pick updates selected_month and selected_year and calls
 * obtenerHistorial, whose AsyncTask stores the result in l_carreras and then calls
 * pintarHistorial. pintarHistorial fills the list or shows a message, and then resets the selected
 * month and year from the first ride's date. The obteniendoData flag blocks a second date pick
 * from starting a fetch while one is flagged as running.
 */
package teldenia.taxista;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import teldenia.taxista.adapter.HistorialCarrerasArrayAdapter;
import teldenia.taxista.interfaces.IOnFragmentShow;
import teldenia.taxista.util.CarreraResumen;
import teldenia.taxista.ws.CarreraWS;

public class HistorialCarreraFragment extends Fragment implements IOnFragmentShow {

    private static final String TAG = "HistorialCarreraFragment";

    private View view;
    private ListView carreras_lv;
    private TextView mensaje_lbl,fecha_lbl;
    private ProgressDialog procesDialog;
    private HistorialCarrerasArrayAdapter adapter;

    /**
     * Month is 1-based (1..12), and both at 0 means nothing is chosen or painted yet; the first
     * fetch sends these zeros to the service as they are.
     */
    private int selected_month = 0, selected_year = 0;
    /**
     * Set to true by an accepted date pick and cleared in onPostExecute or when the picker is
     * reopened.
     */
    private boolean obteniendoData = false;

    /**
     * Null means not fetched yet, cleared by a new pick, or the last fetch returned null; in each
     * of these cases onShow fetches again.
     */
    private List<CarreraResumen> l_carreras = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.carreras_historial, container, false);

        carreras_lv = (ListView) this.view.findViewById(R.id.carreras_lv);
        mensaje_lbl = (TextView) this.view.findViewById(R.id.mensaje_lbl);

        fecha_lbl = (TextView) view.findViewById(R.id.fecha_lbl);
        view.findViewById(R.id.fecha_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the flag before opening the picker, so the next pick is accepted even if
                // an earlier fetch is still flagged as running.
                obteniendoData = false;
                mostrarDialogoFecha();
            }
        });

        // Fuerzo a la fecha de hoy
        Calendar c = Calendar.getInstance();
        // With no month chosen, the label shows the current month: Calendar.MONTH gives 2 for
        // March, and adding 1 gives 3, so the label reads "mar/" plus the year.
        if (selected_month==0&&selected_year==0) {
            fecha_lbl.setText(obtenerMesAbrev(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.YEAR));
        } else {
            fecha_lbl.setText(obtenerMesAbrev(selected_month)+" / "+selected_year);
        }

        // Se retorna la vista inflada
        return this.view;
    }


    /*
    *****************
    * Implementation of IOnFragmentShow
    */

    @Override
    public void onShow() {
        // A cached list is repainted without any network call; only a null list starts a fetch.
        if (l_carreras==null) {
            obtenerHistorial();
        } else {
            pintarHistorial();
        }
    }


    /*
    *************
    * Methods
     */


    public void mostrarDialogoFecha() {
        DialogFragment newFragment = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker months are 0-based, so adding 1 matches the 1..12 range that
                // selected_month and obtenerMesAbrev use.
                int nuevo_month = monthOfYear+1;

                Log.d(TAG, "obteniendo data: "+obteniendoData);
                Log.d(TAG, "month ant: "+selected_month+" - nuevo month: "+nuevo_month);
                Log.d(TAG, "year ant: "+selected_year+" - nuevo year: "+year);
                Log.d(TAG, "validacion: "+(!obteniendoData && nuevo_month != selected_month && year != selected_year)+"");

                // A fetch starts only when none is flagged and the month or year differs; picking
                // 5/2023 while 5/2023 is already selected does nothing. The cache is cleared
                // first, so onShow cannot repaint the old month's rides while the new ones load.
                if (!obteniendoData && (nuevo_month!=selected_month || year!=selected_year)) {
                    l_carreras = null;
                    obteniendoData = true;
                    selected_month = nuevo_month;
                    selected_year = year;
                    fecha_lbl.setText(obtenerMesAbrev(selected_month)+" / "+selected_year);
                    obtenerHistorial();
                }

            }
        }, selected_month, selected_year);


        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Hides the list while the message is shown; pintarHistorial reverses this when there are
     * rides to show.
     */
    public void mostrarMensaje(String mensaje) {
        mensaje_lbl.setVisibility(View.VISIBLE);
        mensaje_lbl.setText(mensaje);
        carreras_lv.setVisibility(View.GONE);
    }

    /**
     * Opens an indeterminate progress dialog that cannot be cancelled, then runs the service call
     * off the main thread. An exception while starting the task, such as one in the session chain,
     * dismisses the dialog and shows the generic app error.
     */
    private void obtenerHistorial() {
        try {
            procesDialog = ProgressDialog.show(getActivity(), "", "Espere unos segundos...", true, false);

            new AsyncTask<Integer, Object, List<CarreraResumen>>() {

                @Override
                protected void onPostExecute(List<CarreraResumen> result) {
                    try {
                        Log.i(TAG, "retorno: "+result);

                        // Cleared before painting, so a later date pick can start a new fetch even
                        // if painting throws.
                        obteniendoData = false;

                        if (procesDialog != null) {
                            procesDialog.dismiss();
                            Log.i(TAG, "Se cerro el procesdialog");
                        }

                        // A null result is stored as it is; pintarHistorial then shows the
                        // connection error, and the next onShow retries.
                        l_carreras = result;

                        pintarHistorial();

                    } catch (Exception ex) {
                        Log.e(TAG, "Error: " + ex);
                        ex.printStackTrace();
                        mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
                    }
                }

                @Override
                protected List<CarreraResumen> doInBackground(Integer... params) {
                    // Arguments arrive in the order passed to execute: user code, year, then
                    // month.
                    return CarreraWS.obtenerCarrerasPorFecha(params[0],params[1],params[2]);
                }
            }.execute(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(),selected_year,selected_month);
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex);
            ex.printStackTrace();
            if (procesDialog != null) {
                procesDialog.dismiss();
            }
            mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
        }
    }

    /**
     * Handles three cases: a null list shows the connection error, an empty list shows "No hay
     * resultados.", and any other list fills the adapter.
     */
    private void pintarHistorial() {
        if (l_carreras != null) {
            if (l_carreras.size() > 0) {
                mensaje_lbl.setVisibility(View.GONE);
                carreras_lv.setVisibility(View.VISIBLE);

                adapter = new HistorialCarrerasArrayAdapter(getActivity(), R.layout.historial_carrera_item, l_carreras.toArray(new CarreraResumen[l_carreras.size()]));
                carreras_lv.setAdapter(adapter);

                carreras_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), CarreraFinalizadaActivity.class);
                        // The row id is turned into an int and sent as co_carrer; which value
                        // serves as the id is decided by HistorialCarrerasArrayAdapter.
                        intent.putExtra("co_carrer", Integer.parseInt(id + ""));
                        intent.putExtra("carrera_resumen", (Serializable) adapter.getItem(position));
                        intent.putExtra("tipo", CarreraFinalizadaActivity.TIPO_RESUMEN);
                        startActivity(intent);
                    }
                });

                // The label takes the month of the first ride, treating fe_carrer as epoch
                // milliseconds. This replaces the user's pick with the month the data falls in,
                // and after the first 0/0 request it is how the label gets a real month.
                Calendar c_muestra = Calendar.getInstance();
                c_muestra.setTime(new Date(l_carreras.get(0).getFe_carrer()));
                selected_month = c_muestra.get(Calendar.MONTH)+1;
                selected_year = c_muestra.get(Calendar.YEAR);
                fecha_lbl.setText(obtenerMesAbrev(selected_month)+"/"+selected_year);

            } else {
                mostrarMensaje("No hay resultados.");
            }
        } else {
            mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion));
        }
    }


    /**
     * Maps 1..12 to Spanish three-letter month abbreviations; any other value, including 0 or 13,
     * returns an empty string.
     */
    public String obtenerMesAbrev(int m) {
        String val = "";
        switch (m) {
            case 1:
                val = "ene";
                break;
            case 2:
                val = "feb";
                break;
            case 3:
                val = "mar";
                break;
            case 4:
                val = "abr";
                break;
            case 5:
                val = "may";
                break;
            case 6:
                val = "jun";
                break;
            case 7:
                val = "jul";
                break;
            case 8:
                val = "ago";
                break;
            case 9:
                val = "sep";
                break;
            case 10:
                val = "oct";
                break;
            case 11:
                val = "nov";
                break;
            case 12:
                val = "dic";
                break;
            default:
                val = "";
                break;
        }

        return val;
    }
}
