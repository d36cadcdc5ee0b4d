/*
 * Receives the location-unavailable alarm and starts ServicioLocacionNoDisponible, passing on the
 * co_person extra. registrarLocacion builds a GeoPosicion from a Location, stamped with the
 * current time, and sends it through TaxistaWS with the co_person kept by the last onReceive on
 * this same instance. If onReceive has not run, co_person is still null. Both methods log or print
 * exceptions instead of throwing them.
 */
package teldenia.taxista.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationClient;

import java.util.Date;

import teldenia.taxista.servicio.ServicioLocacionNoDisponible;
import teldenia.taxista.util.GeoPosicion;
import teldenia.taxista.ws.TaxistaWS;

public class AlarmLocacionNoDisponibleReciver extends BroadcastReceiver
{
	public static final int ALARM_ID = 99998888;
	public static final String PARAM_CO_PERSON = "co_person";
	public static final int ALARM_DELAY_MIN = 15;
	
	private static final String TAG = "AlarmLocacionNoDisponibleReciver";
	
	private boolean continuar = false;
		
	private LocationClient mLocationClient;
	private Integer co_person;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try 
		{
			Log.d(TAG, "------------------------------------->>>>>>>>>>>>>>>>> broadcast de alarma de locacion");
			
			// Bundle.getInt gives 0 when the extra is absent. If there are no extras at all, the
			// resulting exception is caught below and no service starts.
			co_person = intent.getExtras().getInt(PARAM_CO_PERSON);
			Log.d(TAG, "Co person: "+co_person);
			
			/* Inicializar un servicio para realizar todo el proceso */
			Intent i = new Intent(context, ServicioLocacionNoDisponible.class);
			i.putExtra(PARAM_CO_PERSON, co_person);
			
			context.startService(i);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
		
	public void registrarLocacion(Location location)
	{
		try 
		{
			Log.d(TAG,"Enviando locacion");
			
			GeoPosicion geo = new GeoPosicion();
			// The time is in milliseconds since the epoch, taken when the position is sent, not
			// when the Location was obtained.
			geo.setFecha((new Date()).getTime());
			geo.setLatitud(location.getLatitude());
			geo.setLongitud(location.getLongitude());
			
			TaxistaWS.enviarPosicionTaxista2(geo, co_person);
		} 
		catch (Exception ex) 
		{
			Log.e(TAG,"Error registrandolocacion: "+ex);
			ex.printStackTrace();
		}		
	}
}
