/*
 * Manages a GoogleCloudMessaging registration id cached in the "gcm" SharedPreferences, together
 * with the app version code and the time it was saved. start must run first, because it loads the
 * project number from manifest metadata, gets the GoogleCloudMessaging instance and keeps the
 * cached id only if it is still valid. When regid comes back empty, a caller can run register and
 * then storeRegistrationId to refresh and save it.
 */
package teldenia.taxista.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GCMManager 
{
	private static final String TAG = "GCMManager";
	private static final String PREFERENCE_NAME = "gcm";
	private static final String PROPERTY_REG_ID = "reg_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    private static final String PROPERTY_REG_DATE = "reg_date";
    
    private GoogleCloudMessaging gcm;
    private String regid;
    private String api_project_number;
    
	public void start(Context context) 
	{
		api_project_number = this.getApiProjectNumber(context);
		
		// An empty project number from a failed metadata lookup stops start before gcm and regid
		// are set.
		if(api_project_number.isEmpty()) 
			throw new UnsupportedOperationException("No hay api_project_number");
		
		gcm = GoogleCloudMessaging.getInstance(context);
		regid = getRegistrationId(context);
	}
	
	/**
	 * Returns the cached id, or "" when none is saved, the app version code has changed, or more
	 * than 86,400,000 ms (24 h) have passed since it was saved. For example, an id saved 25 h ago
	 * gives 90,000,000 > 86,400,000, so it returns "".
	 */
	private String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);		
		
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    
		if (registrationId.isEmpty()) 
	    {
	        Log.e(TAG,"No se encontro Registration Id");
	        
	        registrationId = "";
	    }
		else
		{
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, 0);
		    
		    int currentVersion = getAppVersion(context);
		    
		    if (registeredVersion != currentVersion) 
		    {
		        Log.e(TAG,"La version registrada cambio");
		        
		        registrationId = "";
		    }
		    else
		    {
		    	Long date = (new Date()).getTime();
		    	// With no saved date the default is 0, so the difference exceeds 24 h and the id
		    	// is discarded.
		    	Long reg_date = prefs.getLong(PROPERTY_REG_DATE, 0);
		    	
		    	Log.i(TAG, "Ha pasado "+(date - reg_date)+" milisec desde la ultima registrada");		    	
		    	
		    	if ( (date - reg_date) > 86400000)
		    	{
		    		Log.e(TAG,"Ha pasado mas de 24 horas desde la ultima registrada");
		    		
		    		registrationId = "";
		    	}
		    }
		}
	    
	    return registrationId;
	}
	
	private int getAppVersion(Context context)
	{
	    try 
	    {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        // The app's own package not being found is rethrown unchecked. This propagates out of
	        // both start and storeRegistrationId.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private String getApiProjectNumber(Context context) 
	{
		Log.i(TAG, "getApiProjectNumber()");
		
		String res = "";
		
		try 
		{    
		    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    res = ai.metaData.getString("api_project_number");
		    
		    Log.i(TAG, "api_projet_number: "+res);
		}
		catch (Exception e) 
		{
		    Log.e("registerInBackground","Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		
		return res;
	}
	
	public void register() throws Exception
	{
		Log.i(TAG, "register()");
		
	    // Replaces regid only in memory; it is not saved until storeRegistrationId is called.
	    // Exceptions from GoogleCloudMessaging.register reach the caller.
	    regid = gcm.register(api_project_number);
	}
	
	public GoogleCloudMessaging getGcm() {
		return gcm;
	}

	public void setGcm(GoogleCloudMessaging gcm) {
		this.gcm = gcm;
	}

	public String getRegid() {
		return regid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}
	
	/**
	 * Saves the current regid with the current version code and the current time, which are the
	 * three values getRegistrationId checks. commit writes synchronously, and its result is
	 * ignored.
	 */
	public void storeRegistrationId(Context context) 
	{
		Log.i(TAG, "storeRegistrationId("+context+")");
		
	    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    
	    int appVersion = getAppVersion(context);
	    
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regid);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.putLong(PROPERTY_REG_DATE, (new Date()).getTime());
	    editor.commit();
	}
}
