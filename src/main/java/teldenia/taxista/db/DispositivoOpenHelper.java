/*
 * Stores the device, session and user codes in a one-table SQLite database with three integer
 * columns; readers use the first row returned. registrarCodigoDispositivo empties the table and
 * inserts a row holding only the device code. The session, user and logout methods then read that
 * row through obtenerDatos and update rows whose co_dispos equals its device code, so the device
 * code has to be registered first. Failures are logged and returned as false or null, not thrown.
 */
package teldenia.taxista.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DispositivoOpenHelper extends SQLiteOpenHelper 
{
    private static final String TAG = "DispositivoOpenHelper";
    
	public static final String COLUMN_NAME_DIS = "co_dispos";
	public static final String COLUMN_NAME_SES = "co_sesion";	
	public static final String COLUMN_NAME_USU = "co_usuari";
		
    public static final String DATABASE_NAME = "p1t.device";
    /**
     * Raising this number runs onUpgrade on existing installs, which drops the table and loses the
     * stored codes.
     */
    public static final int DATABASE_VERSION = 10;
    public static final String TABLE_NAME = "datos_taxista";      
    public static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_NAME_DIS + " INTEGER , " + 
                COLUMN_NAME_SES + " INTEGER , " +
                COLUMN_NAME_USU + " INTEGER);";
    
    /**
     * This order must match the indexes 0, 1 and 2 read in obtenerDatos.
     */
    private String[] allColumns = { COLUMN_NAME_DIS, COLUMN_NAME_SES, COLUMN_NAME_USU};

    public DispositivoOpenHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	Log.i(TAG, "OnCreate");
    	
        db.execSQL(TABLE_CREATE);
    }    
       
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }   
    
    /**
     * Returns {co_dispos, co_sesion, co_usuari} from the first row of an unordered query. It
     * returns null when the table is empty or the query fails.
     */
    public Integer[] obtenerDatos()
    {
    	Log.i(TAG, "obtenerDatos()");
    	Cursor cursor = null;
    	Integer[] datos = null;
    	
    	try 
		{   		
    		SQLiteDatabase database = this.getReadableDatabase();    		
    		cursor = database.query(TABLE_NAME,allColumns, null, null, null, null, null);
            if (cursor.moveToFirst()) 
            {            
            	datos = new Integer[3];
            	datos[0] = cursor.getInt(0);
            	datos[1] = cursor.getInt(1);
            	datos[2] = cursor.getInt(2);
            	
            	Log.i(TAG, "co_dispos: "+datos[0]);
            	Log.i(TAG, "co_sesion: "+datos[1]);
            	Log.i(TAG, "co_usuari: "+datos[2]);
            }     
            else
            	Log.i(TAG, "La respuesta esta vacia.");
    		
		}
		catch (Exception ex) 
		{
			Log.e(TAG,"obtenerDatos() Error: "+ex);
			ex.printStackTrace();
		}
		finally
		{
			// The finally block closes the cursor on both the success and exception paths.
			if (cursor != null)
				cursor.close();
		}
		
		return datos;
    }
    
    public boolean registrarCodigoDispositivo(int co_dispos)
    {    	
    	Log.i(TAG, "registrarCodigoDispositivo - "+co_dispos);
    	
    	boolean res = false;
    	    	
    	try 
		{
    		SQLiteDatabase database = this.getReadableDatabase();
    		
    		// Clearing every row first leaves this insert as the only row. A false result from
    		// eliminarDatos is ignored, and the insert still runs.
    		eliminarDatos();    		
    		
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_NAME_DIS, co_dispos);
    		
    		Log.i(TAG, "database: "+database);
    		Log.i(TAG, "database: "+database.isOpen());
    		database.insert(TABLE_NAME, null, values);    	
    		
    		res = true;
		}
		catch (Exception ex) 
		{
			Log.e(TAG,"No se pudo insertar el co_dispos: "+ex);
			ex.printStackTrace();
		}
    	
    	return res;
    }
    
    public boolean registrarCodigoSesion(int co_sesion)
    {    	
    	Log.i(TAG, "registrarCodigoSesion");
    	
    	boolean res = false;
    	    	
    	try 
		{ 		
    		// If the table is empty, datos is null and datos[0] throws. The exception is caught
    		// and the method returns false.
    		Integer[] datos = this.obtenerDatos();
    		SQLiteDatabase database = this.getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_NAME_SES, co_sesion);
    		
    		Log.i(TAG, "database: "+database);
    		// With a stored device code of 42, the where clause is "co_dispos=42". res becomes
    		// true even if 0 rows are updated.
    		int affectedrows = database.update(TABLE_NAME, values, COLUMN_NAME_DIS+"="+datos[0], null);
    		Log.i(TAG, "Se actualizo la sesion: "+affectedrows);
    		res = true;
		}
		catch (Exception ex) 
		{
			Log.e(TAG,"No se pudo insertar el co_sesion: "+ex);
			ex.printStackTrace();
		}
    	
    	return res;
    }
    
    public boolean registrarCodigoUsuario(Integer co_usuari)
    {    	
    	Log.i(TAG, "registrarCodigoUsuario");
    	
    	boolean res = false;
    	    	
    	try 
		{
    		Integer[] datos = this.obtenerDatos();
    		SQLiteDatabase database = this.getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_NAME_USU, co_usuari);
    		
    		Log.i(TAG, "database: "+database);    
    		
    		// Same matching as the session update: only rows with the stored device code change.
    		int affectedrows = database.update(TABLE_NAME, values, COLUMN_NAME_DIS+"="+datos[0], null);    		
    		Log.i(TAG, "Se actualizo el usuario: "+affectedrows);   
    		
    		res = true;
		}
		catch (Exception ex) 
		{
			Log.e(TAG,"No se pudo insertar el co_usuari: "+ex);
			ex.printStackTrace();
		}
    	
    	return res;
    }
    
    public boolean cerrarSesion()
    {    	
    	Log.i(TAG, "cerrarSesion");
    	
    	boolean res = false;
    	    	
    	try 
		{
    		// Logging out sets the session and user to 0, not NULL, and keeps the device row. An
    		// empty table makes datos null, so the method returns false.
    		Integer[] datos = this.obtenerDatos();
    		SQLiteDatabase database = this.getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_NAME_SES, 0);
    		values.put(COLUMN_NAME_USU, 0);
    		
    		int affectedrows = database.update(TABLE_NAME, values, COLUMN_NAME_DIS+"="+datos[0], null);    		
    		Log.i(TAG, "Se actualizo la sesion y el co_usuari: "+affectedrows);   
    		
    		res = true;
		}
		catch (Exception ex) 
		{
			Log.e(TAG,"No se pudo cerrar sesion: "+ex);
			ex.printStackTrace();
		}
    	
    	return res;
    }
    
    public boolean eliminarDatos()
    {
    	Log.i(TAG, "eliminarDispositivoSesion");
    	
    	boolean res = false;
    	
    	try { 		
    		
    		SQLiteDatabase db = this.getWritableDatabase();
        	
        	// A null where clause deletes every row and returns the number removed.
        	int affectedrows = db.delete(TABLE_NAME, null, null);
        	
        	Log.i(TAG, "Se elimino todos los datos: "+affectedrows);   
        	
    		res = true;
		}
		catch (Exception ex) 
		{
			Log.e(TAG,"No se pudo insertar el co_sesion: "+ex);
			ex.printStackTrace();
		}
    	
    	return res;
    }
}
