/*
 * Driver map screen: shows the requested ride on a Google Map with buttons to accept or cancel it,
 * and a toggle for the driver's availability. mostrarPedido places a marker at the start and at
 * each stop's destination. It builds a Directions URL with getDirectionsUrl and hands it to
 * ConsultarUrl, which downloads the JSON in the background, parses it with DirectionsJSONParser
 * and draws a red polyline saved in carrera_polyline. cancelarCarrera removes those markers and
 * that line, drops the request from the application's CarreraManager, clears carrera_mostrada and
 * calls mostrarPedido again to hide the buttons. The toggle reports availability through
 * TaxistaWS, starts or stops ServicioLocacion and plays a sound. respuestaSolicitudCarrera closes
 * the dialog and opens CarreraActivity or discards the request.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import teldenia.taxista.servicio.ServicioLocacion;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.DirectionsJSONParser;
import teldenia.taxista.util.LatLon;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.SubCarrera;
import teldenia.taxista.ws.TaxistaWS;

public class TaxistaActivity_b extends ActionBarActivity
{
    private static final String CLIENTE_DESTINO = "cliente_destino";
    private static final String CARRO_CLIENTE   = "carro_cliente";
    private Polyline carrera_polyline, cliente_destino,carro_cliente;
    
    private LinearLayout botones_layout;
    
    private Carrera carrera_mostrada;

    private GoogleMap map;

    private static final String TAG = "TaxistaActivity";
    private ProgressDialog procesDialog;
    
    private ToggleButton estado;
    
    /**
     * One player is created with the activity and reused by reproducirAudio, which resets it
     * before each use.
     */
    private MediaPlayer player = new MediaPlayer();
    
    
    /**
     * Every marker mostrarPedido adds goes here, so that cancelarCarrera can remove them all.
     */
    private List<Marker> l_markers = new ArrayList<Marker>();
    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.taxista);
        botones_layout      = (LinearLayout) findViewById(R.id.botones_layout);
        map                 = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Turns on the map's my-location layer.
        map.setMyLocationEnabled(true);
        // Runs once at creation; with no ride shown it just hides the buttons.
        mostrarPedido();


    }
    
    /**
     * Construye la URL de Google Directions para la ruta indicada.
     * @param origin
     * @param dest
     * @param l_waypoints paradas intermedias, o null si no hay
     * @return 
     */
    private String getDirectionsUrl(LatLon origin,LatLon dest, List<LatLon> l_waypoints){
		 
        // Origin of route
        String str_origin = "origin="+origin.getLatitud()+","+origin.getLongitud();
 
        // Destination of route
        String str_dest = "destination="+dest.getLatitud()+","+dest.getLongitud();
 
        // The request carries sensor=false in its parameters.
        String sensor = "sensor=false";
        String parameters;
        // Building the parameters to the web service
        //Si hay waypoints
        if(l_waypoints != null)
        {
            // Each stop adds "lat,lng|", so two stops give waypoints=a,b|c,d| with a trailing
            // separator.
            String waypoints = "waypoints=";
            for(LatLon ll : l_waypoints)
                waypoints += ll.getLatitud()+","+ll.getLongitud()+"|";
            // Parameters are joined with & in the order origin, destination, sensor and, when
            // present, waypoints.
            parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+waypoints;
        }
        else
            parameters = str_origin+"&"+str_dest+"&"+sensor;
        
        // Output format
        String output = "json";
 
        // Building the url to the web service
        String url = "http://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
        return url;
    }
    
    /*
     * Muestra en el mapa la carrera solicitada, si la hay, con sus marcadores y su ruta.
     * Si no la hay, oculta los botones.
     */
    public void mostrarPedido()
    {
            // With no ride to show, only the button bar is hidden; markers and lines are not
            // touched here.
            if(carrera_mostrada != null)
            {
                Log.i(TAG,"Hay una carrea solicitada, se mostrara!");
                // The start marker comes from the first element of getL_paradas(), and the loop
                // below adds one untitled marker per stop destination, so N stops give N+1
                // markers.
                MarkerOptions mo = new MarkerOptions().position(new LatLng(carrera_mostrada.getL_paradas().get(0).getLatlng_ini().getLatitud(), carrera_mostrada.getL_paradas().get(0).getLatlng_ini().getLongitud())).title("Inicio");
                l_markers.add(map.addMarker(mo));
                for(SubCarrera sca:carrera_mostrada.getL_paradas())
                {
                    mo                  = new MarkerOptions().position(new LatLng(sca.getLatlng_des().getLatitud(),sca.getLatlng_des().getLongitud()));
                    l_markers.add(map.addMarker(mo));
                }
                // With more than one stop, the route has to pass through the intermediate
                // destinations as waypoints.
                if(carrera_mostrada.getL_paradas().size()>1)
                {
                    List<LatLon> l_waypoints = new ArrayList<LatLon>();
                    // Sub-rides are read through getSubCarrera with indexes 1 to
                    // getNumero_paradas(); the destinations of indexes 1 to n-1 become waypoints
                    // and index n is the route's end. With 3 stops, for example, sub-rides 1 and 2
                    // are waypoints and 3 is the destination.
                    for(int i = 1; i <= carrera_mostrada.getNumero_paradas()-1 ; i++)
                        l_waypoints.add(new LatLon(carrera_mostrada.getSubCarrera(i).getLatlng_des().getLatitud(), carrera_mostrada.getSubCarrera(i).getLatlng_des().getLongitud()));

                    String url = getDirectionsUrl(carrera_mostrada.getSubCarrera(1).getLatlng_ini(),carrera_mostrada.getSubCarrera(carrera_mostrada.getNumero_paradas()).getLatlng_des(),l_waypoints);
                    // The download and drawing happen asynchronously, so the line appears after
                    // the markers and the camera move.
                    new ConsultarUrl().execute(url);
                }
                else
                {
                    String url = getDirectionsUrl(carrera_mostrada.getSubCarrera(1).getLatlng_ini(),carrera_mostrada.getSubCarrera(carrera_mostrada.getNumero_paradas()).getLatlng_des(),null);
                    new ConsultarUrl().execute(url);
                }
                // Centres the camera on the start of sub-ride 1 without changing the zoom.
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(carrera_mostrada.getSubCarrera(1).getLatlng_ini().getLatitud(), carrera_mostrada.getSubCarrera(1).getLatlng_ini().getLongitud())));

               
                Toast toast = Toast.makeText(getApplicationContext(), "Hay un nuevo pedido ", Toast.LENGTH_SHORT);
                toast.show();

                botones_layout.setVisibility(View.VISIBLE);
            }
            else
            {
                Log.i(TAG,"Ya no hay mas. Se cerrara todo");
                botones_layout.setVisibility(View.GONE);
            }                
    }
    
    
    /* Metodo para reproducir el audio. 
     * Reutiliza el MediaPlayer player declarado en la clase.
    */
    public void reproducirAudio()
    {
        try
        {
            // reset brings the player back to the idle state, so that setDataSource can be called
            // again on a player that has already been used.
            player.reset();
            //Recuperar el audio
            Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + "/Download/44444.gsm");
            // The file is read from the Download folder of external storage.
            player.setDataSource(this,uri);
            player.prepare();
            player.start();        
        }
        catch(Exception e)
        {
            // Any failure (missing file, unsupported format) is only logged and no sound plays.
            Log.e(TAG, "Error reproduciendo audio: " + e);
            e.printStackTrace();
            
        }
    }
    

    public void aceptarCarrera(View button)
    {
        // The dialog stays open after a positive result and only changes its message;
        // respuestaSolicitudCarrera is the one that dismisses it.
        procesDialog = ProgressDialog.show(this, "Registrando", "Espere unos segundos...", true, false);
        new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected void onPostExecute(Boolean res)
            {
                // Boolean.TRUE.equals treats a null result the same as false.
                if(Boolean.TRUE.equals(res))
                {
                    procesDialog.setMessage("Esperando confirmaci\u00f3n");
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, la carrera ya ha sido tomada", Toast.LENGTH_LONG);
                    toast.show();
                    procesDialog.dismiss();
                }
            }

            @Override
            protected Boolean doInBackground(Object... params)
            {
                return null;
            }
        }.execute();        
    }

    /*
     * El parametro elegido indica si el conductor fue elegido para la carrera co_carrer.
     */
    public void respuestaSolicitudCarrera(int co_carrer, boolean elegido)
    {
        // Closes the dialog left open by aceptarCarrera or clienteAbordo; the null check covers
        // the case where none was shown yet.
        if(procesDialog != null)
        {
            procesDialog.dismiss();
        }
        if(elegido)
        {
            Log.i(TAG,"elegido = true, ira a la carrera activity");
            Intent intent = new Intent(TaxistaActivity_b.this, CarreraActivity.class);
            intent.putExtra("co_carrer", co_carrer);
            startActivity(intent);      
        }
        else
        {
            // When the driver was not chosen, the request is removed from the application's
            // CarreraManager and this screen stays open.
            Log.i(TAG,"elegido = false, se eliminara la solicitud");
            
            ((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarSolicitudCarrera(co_carrer);
        
        }
    }
   

  public void cancelarCarrera(View button)
  {
        Log.i(TAG,"Se cancelara la carrera: " + carrera_mostrada);
        // Null markers are skipped so that a failed addMarker does not stop the rest from being
        // removed.
        if(l_markers != null)
        {
                for(Marker mar:l_markers)
                {
                    if(mar != null)
                    {
                        mar.remove();
                    }
                }
            
        }
        
        // Only the route line drawn by ConsultarUrl is removed here.
        if(carrera_polyline != null)
            carrera_polyline.remove();
        
        Log.i(TAG,"Se removio los elementos de  google");

        ((ApplicationPT)getApplicationContext()).getCarrera_manager().eliminarSolicitudCarrera(carrera_mostrada.getCo_carrer());
        
        Log.i(TAG,"Se removio de la lista de carreras solicitadas - ");
        // Cleared before mostrarPedido so that the call takes its else branch and hides the
        // buttons.
        carrera_mostrada = null;
        mostrarPedido();
  }
  
  
    public void cambioEstado(View view)
    { 
        // The state read here is the one the toggle has after this click.
        boolean on = ((ToggleButton) view).isChecked();

        // Availability is sent in a background task, before the location service is started or
        // stopped.
        registrarDisponibilidad(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_person(),on);
        
        Intent intent;
        
        //Comenzar con el gps
        if (on)
        {
            // Going available starts ServicioLocacion and plays the notification sound.
            intent = new Intent(this, ServicioLocacion.class);
            startService(intent);
            reproducirAudio();
        }
        else
        {
            intent = new Intent(this, ServicioLocacion.class);
            // Going unavailable stops the same service; no sound is played.
            stopService(intent);
            
        }

    }   
    
    public void clienteAbordo(View button)
    {
        // The dialog stays up until the background task finishes and its onPostExecute dismisses
        // it.
        procesDialog = ProgressDialog.show(this, "Registrando", "Espere unos segundos...", true, false);
        new AsyncTask()
        {
            @Override
            protected void onPostExecute(Object result)
            {
                procesDialog.dismiss();
            }

            @Override
            protected Object doInBackground(Object... params)
            {
                return null;
            }
        }.execute(null, null, null);        
    }
   
    /**
     * Reports the driver's availability in the background; the outcome is not shown in the UI.
     */
    public void registrarDisponibilidad(int co_person, boolean il_dispon) 
    {

        new AsyncTask<Object, Object, Object>() 
        {
            @Override
            protected Object doInBackground(Object... params) {

                try {
                    Log.i(TAG, "Registrando indisponibilidad");
                    // params[0] (co_person) is turned into an int through its string form, and
                    // params[1] picks Persona.ESTADO_DISPONIBLE when true and ESTADO_NO_DISPONIBLE
                    // when false.
                    TaxistaWS.cambiarDisponibilidad(Integer.parseInt(""+params[0]), ((Boolean)params[1])?Persona.ESTADO_DISPONIBLE:Persona.ESTADO_NO_DISPONIBLE);
                } 
                catch (Exception ex) 
                {
                    // A failed call is only logged; the toggle keeps the state the user chose.
                    Log.e(TAG, "Error registrarIndisponibilidad: " + ex);
                    
                } 
                return null;
            }
        }.execute(co_person,il_dispon);
    }   

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i(TAG,"iniciando servicio de locacion");
        
    }    
    
    @Override
    protected void onStop()
    {
        super.onStop();

    }    
    
    
    //Metodo para consultar la ruta y graficarla.
    private class ConsultarUrl extends AsyncTask<String, Integer, String>
    {
        JSONObject jObject;
        List<List<HashMap<String, String>>> routes = null;	
        ArrayList<LatLng> points = null;
        PolylineOptions lineOptions = null;
        
        @Override
        protected void onPostExecute(String result) 
        {
        	// On a failed download the result is the empty string, so this logs 0.
        	Log.i("ConsultarUrl","ResultadO: " +result.length());
        	try{         		
         		// An empty or malformed body makes this constructor throw; the exception is caught
         		// and routes stays null.
         		jObject = new JSONObject(result);         		
                 DirectionsJSONParser parser = new DirectionsJSONParser();
                 // Starts parsing data
                 routes = parser.parse(jObject);    
            } 
        	catch (Exception e)
        	{
                    e.printStackTrace();
        	}

                
                // routes stays null if the download or the JSON parsing fails, and is empty when
                // there is no route; then nothing is drawn.
                if(routes != null && !routes.isEmpty())
                {
                    // Each route gets a fresh point list and PolylineOptions, so after the loop
                    // lineOptions holds only the last route, which is the one drawn.
                    for(int i=0;i<routes.size();i++)
                    {
                            points 			= new ArrayList<LatLng>();
                            lineOptions 	= new PolylineOptions();

                            // Fetching i-th route
                            List<HashMap<String, String>> path = routes.get(i);

                            // Fetching all the points in i-th route
                            for(int j=0;j<path.size();j++)
                            {
                                    HashMap<String,String> point = path.get(j);

                                    // Each point map holds its coordinates as "lat" and "lng"
                                    // strings, parsed here as doubles.
                                    double lat = Double.parseDouble(point.get("lat"));
                                    double lng = Double.parseDouble(point.get("lng"));
                                    LatLng position = new LatLng(lat, lng);

                                    points.add(position);
                            }

                            // Adding all the points in the route to LineOptions
                            lineOptions.addAll(points);
                            // Width 4 in red for every drawn route.
                            lineOptions.width(4);
                            lineOptions.color(Color.RED);
                    }			

                    // Drawing polyline in the Google Map for the i-th route
                    carrera_polyline = map.addPolyline(lineOptions);
                }
        }
        
        @Override
		protected String doInBackground(String... params) {
			// For storing data from web service
			  Log.e("ConsultarUrl", "A consltar la URL: " + params[0]);
			 
				String url_param = params[0];
	             // Starts empty and is returned unchanged when the request fails, which
	             // onPostExecute treats as no route.
	             String data = "";
	 
	             InputStream iStream = null;
	             HttpURLConnection urlConnection = null;	

	             try{
	                 URL url = new URL(url_param);
	 
	                 // Creating an http connection to communivate with url 
	                 urlConnection = (HttpURLConnection) url.openConnection();
	 
	                 // Connecting to url 
	                 urlConnection.connect();
	 
	                 // Reading data from url 
	                 iStream = urlConnection.getInputStream();
	 
	                 // Uses the platform default charset; lines are joined without separators,
	                 // which leaves the JSON intact.
	                 BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
	 
	                 StringBuffer sb  = new StringBuffer();
	 
	                 String line = "";
	                 while( ( line = br.readLine())  != null){
	                         sb.append(line);
	                 }
	 
	                 data = sb.toString();
	 
	                 br.close();
	 
	                 
	             }catch(Exception e){
	                 Log.d("[EndMapaActivity]Excepcion descargando ruta: ", e.toString());
	             }finally{
	                     try {
	     					// If the connection fails, iStream is null.
	     					if(iStream != null)
	     						iStream.close();
	     					// If openConnection itself threw, urlConnection is null here; the
	     					// resulting exception is caught and logged by the catch below.
	     					urlConnection.disconnect();
	     				} catch (Exception e) {
	     					 Log.d("[EndMapaActivity]Excepcion descargando ruta: ", e.toString());
	     				}
	             }
	             return data;
		}
    }    
}
