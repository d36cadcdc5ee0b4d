/*
 * Lists the logged-in person's pending reservations and opens CarreraActivity for the one tapped.
 * The list is fetched from CarreraWS once and cached in l_reservas. onCreateView and onShow both
 * fetch it while the cache is null and otherwise only repaint it. The fetch shows a blocking
 * dialog and runs the call in the background. On HTTP 200 or 204 with a response it stores the
 * list and paints it; on any other outcome it shows an error text. mostrarMensaje swaps the list
 * for a text label and is used for errors and for an empty result.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.List;

import teldenia.taxista.adapter.ReservasArrayAdapter;
import teldenia.taxista.interfaces.IOnFragmentShow;
import teldenia.taxista.util.ReservaCarrera;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.ws.CarreraWS;

public class ReservaCarreraFragment extends Fragment implements IOnFragmentShow
{

    /**
     * Takes the place of the list when there is an error or there are no reservations.
     */
    private TextView mensaje_lbl;
    private ListView reservas_lv;
    private View view;
    private ReservasArrayAdapter adapter;
    private ProgressDialog procesDialog;
    
    private static final String TAG = "ReservaCarreraFragment";

     //Lista de reservas del cliente
    private List<ReservaCarrera> l_reservas = null;

    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.reservas, container, false);
        reservas_lv                         = (ListView)view.findViewById(R.id.reservas_lv);
        mensaje_lbl                         = (TextView)view.findViewById(R.id.mensaje_lbl);
        // Null means nothing has been loaded yet, so the network is hit; an already loaded list,
        // even an empty one, is only repainted.
        if(l_reservas == null)
        {
            obtenerReservas();        
        }
        else
        {
            pintarReservas();
        }
        
        return view;
    }
    
    /*
     * Cuando el tab es mostrado, se obtienen las reservas si aun no se tienen;
     * si ya se tienen, se vuelven a pintar.
     */
    @Override
    public void onShow()
    {
        // Runs when the tab becomes visible; the same cache rule as in onCreateView applies.
        if(l_reservas == null)
        {
            obtenerReservas();        
        }
        else
        {
            pintarReservas();
        }
    }

    public void mostrarMensaje(String mensaje)
    {
        // Shows the label and hides the list, so only one of the two is visible at a time.
        mensaje_lbl.setVisibility(TextView.VISIBLE);
        mensaje_lbl.setText(mensaje);
        reservas_lv.setVisibility(ListView.GONE);
    }    
    private void obtenerReservas()
    {
        try
        {
            // This dialog cannot be cancelled either; onPostExecute closes it, also when that
            // fails.
            procesDialog = ProgressDialog.show(getActivity(), "", "Espere unos segundos...", true, false);
            new AsyncTask<Integer, Object, ResponseWS>()
            {

                @Override
                protected void onPostExecute(ResponseWS retorno)
                {

                    try
                    {
                        Log.i(TAG, "retorno: " + retorno);
                        // Both 200 and 204 count as success here; if the response body is null in
                        // either case, the app error text is shown instead of the list.
                        if (retorno.getResponse_code() == HttpURLConnection.HTTP_OK || retorno.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT)
                        {

                            if (retorno.getResponse() != null)
                            {
                                // Unchecked cast: the response object is used as a
                                // List<ReservaCarrera>.
                                l_reservas = (List<ReservaCarrera>) retorno.getResponse();
                                pintarReservas();

                            } else
                            {
                                mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
                            }
                        } else
                        {
                            mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion));
                        }
                        // On the normal path the dialog is closed after painting; the catch below
                        // closes it too when painting or parsing throws.
                        if(procesDialog != null)
                        {
                            procesDialog.dismiss();
                            Log.i(TAG, "Se cerro el procesdialog");
                        }
                    } 
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Error: " + ex);
                        ex.printStackTrace();
                        if(procesDialog != null)
                        {
                            procesDialog.dismiss();
                        }
                        mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
                    }

                }

                @Override
                protected ResponseWS doInBackground(Integer... params)
                {
                    // The person code is read from the session chain Sesion → Usuario → Persona →
                    // co_person.
                    return CarreraWS.obtenerReservas(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person());
                }
            }.execute();
        } 
        catch (Exception ex)
        {
            // Covers failures while showing the dialog or starting the task, before any request is
            // made.
            Log.e(TAG, "Error: " + ex);
            ex.printStackTrace();
            mostrarMensaje(getResources().getString(R.string.mensaje_error_app));
        }
    }

    
    private void pintarReservas()
    {

        try
        {
            // A null or empty list shows the "no pending reservations" text instead of an empty
            // list.
            if(l_reservas != null && l_reservas.size() > 0)
            {
                // The adapter receives an array copy of the cached list.
                adapter = new ReservasArrayAdapter(getActivity(), R.layout.reservas_item, l_reservas.toArray(new ReservaCarrera[l_reservas.size()]));
                reservas_lv.setAdapter(adapter);
                reservas_lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The row view's tag is cast to ReservaCarrera and used only for logging.
                        Log.d(TAG, "Se clickeo con fereserv: " + ((ReservaCarrera) view.getTag()).getFe_reserv());
                        Intent intent = new Intent(getActivity(), CarreraActivity.class);
                        // The adapter row id is used as the ride code: it is turned into a string
                        // and parsed, so id 57L becomes 57; a value outside int range would throw
                        // NumberFormatException when clicked.
                        intent.putExtra("co_carrer", Integer.parseInt("" + id)); //Se obtiene directamente el id (co_carrer)
                        startActivity(intent);
                    }
                });
            }
            else
            {
                mostrarMensaje("No tienes reservas pendientes");
            }
                
        } 
        catch (Exception ex)
        {
            // Errors while painting are only logged, and the visible UI is left as it was.
            Log.e(TAG, "Error al pintar las reservas: " + ex);
            ex.printStackTrace();
        }
        
    }

}
