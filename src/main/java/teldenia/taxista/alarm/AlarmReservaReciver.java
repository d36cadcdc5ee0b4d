/*
 * Each time the reservation alarm fires, this opens AlarmaReservaActivity with the ride code, the
 * reservation time and the attempt number, then re-arms itself with the attempt raised by one.
 * Every re-arm reuses one PendingIntent per ride, keyed by co_carrera. As a result, each step
 * replaces the previous alarm instead of adding another.
 */
package teldenia.taxista.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import teldenia.taxista.AlarmaReservaActivity;

public class AlarmReservaReciver extends BroadcastReceiver
{
	private static final String TAG = "AlarmReservaReciver";
	
	public static final String PARAM_FE_RESERV = "fe_reserv";
	public static final String PARAM_CO_INTENT = "co_intent";
	
    @Override
    public void onReceive(Context context, Intent intent)
    {       
    	try 
		{
    		Bundle bundle = intent.getExtras();
    		// The literal key "co_carrer" must stay the same here and at both putExtra calls
    		// below, or the ride code reads as 0.
    		Integer co_carrera = bundle.getInt("co_carrer");
			Long fe_reserv = bundle.getLong(PARAM_FE_RESERV);
			Integer co_intent = bundle.getInt(PARAM_CO_INTENT);
			
    		Log.d(TAG, "------------------------------------->>>>>>>>>>>>>>>>> broadcast de alarma reserva");
    		Log.d(TAG, "Carrera: "+co_carrera);
    		Log.d(TAG, "Fecha reserva: "+fe_reserv);
    		Log.d(TAG, "Intento: "+co_intent);
            
            Intent newIntent = new Intent(context, AlarmaReservaActivity.class);
            newIntent.putExtra("co_carrer", co_carrera);
            newIntent.putExtra(PARAM_FE_RESERV, fe_reserv);
            newIntent.putExtra(PARAM_CO_INTENT, co_intent);
            // A receiver context is not an activity, so the activity must be started in a new
            // task.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);            
            
            context.startActivity(newIntent);
            
            /* Posicionar la siguiente alarma: si el intento pasa a 2 armar 30min antes de la reserva,
             * si pasa a 3 armar 15min antes, y si pasa a 4 cancelar la alarma
             * */
            
            co_intent++;
            
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			Intent intent_alarm = new Intent(context, AlarmReservaReciver.class);
			intent_alarm.putExtra("co_carrer",co_carrera);
			intent_alarm.putExtra(AlarmReservaReciver.PARAM_FE_RESERV, fe_reserv);
	        intent_alarm.putExtra(AlarmReservaReciver.PARAM_CO_INTENT, co_intent);
			
			// Using request code co_carrera with FLAG_UPDATE_CURRENT makes an existing
			// PendingIntent for this ride take the new extras. Because PendingIntent matching
			// ignores extras, the cancel below also removes the alarm that was set earlier.
			PendingIntent pendingIntent =PendingIntent.getBroadcast(context, co_carrera, 
					intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// For example, a received attempt of 1 becomes 2 and fires at fe_reserv − 1,800,000
			// ms, 30 minutes before the reservation. Attempt 3 fires at fe_reserv − 900,000 ms,
			// and attempt 4 cancels the alarm. Any other value schedules nothing new.
			if (co_intent == 2)
			{
				Log.d(TAG, "La prox alarma correra en 30 min");
				// The alarm repeats hourly, but the next firing replaces it with the next
				// attempt's schedule. A trigger time already in the past fires at once.
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, fe_reserv - (30*60*1000), (60*60*1000), pendingIntent);
			}
			else if (co_intent == 3)
			{
				Log.d(TAG, "La prox alarma correra en 15 min");
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, fe_reserv - (15*60*1000), (60*60*1000), pendingIntent);
			}
			else if (co_intent == 4)
			{
				Log.d(TAG, "Se cancelo la alarma");
				alarmMgr.cancel(pendingIntent);
			}							
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
}
