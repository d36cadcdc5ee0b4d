/*
 * Persists a small set of session codes (device, session, user, person) as one JSON object, passed
 * through CryptoLocal and stored as a serialized object in the app-private file ses.data. Each
 * register method reads the current codes through obtenerDatosSesion, rebuilds the JSON from the
 * earlier codes plus the new one, and overwrites the file, so any later codes are dropped; the
 * calls are meant to run in the order device, session, user, person. Reads and writes go through
 * the private helpers obtenerData and guardarData, and failures are logged and turned into null or
 * false rather than thrown.
 */
package teldenia.taxista.manager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

import teldenia.taxista.util.CryptoLocal;

/**
 * Encargado de persistir datos
 * */
public class PersistenceManager {

	private static final String FILE_SESION = "ses.data";

	private static final String TAG = "PersistenceManager";
	
	/**
	 * Returns null when the file is absent, holds an empty string, or anything fails (a non-String
	 * object, a decryption or JSON error); otherwise returns {co_dispos, co_sesion, co_usuari,
	 * co_person} with 0 for any missing key, so after registrarCodigoDispositivo(7) alone it
	 * yields {7, 0, 0, 0}.
	 */
	public Integer[] obtenerDatosSesion(Context context) {
		Integer[] data_sesion = null;
		
		if(validarFile(context, FILE_SESION)) {
			try {		
				Object json = obtenerData(context, FILE_SESION);
				if(json!=null&&!((String)json).isEmpty()){
					CryptoLocal cl = new CryptoLocal(context);
					data_sesion = new Integer[4];
					JSONObject j_ses = new JSONObject(cl.decrypt((String)json));
					Log.i(TAG,"JSON obtenido: "+ j_ses.toString());
					data_sesion[0] = obtenerInt(j_ses, "co_dispos");
					data_sesion[1] = obtenerInt(j_ses, "co_sesion");
					data_sesion[2] = obtenerInt(j_ses, "co_usuari");
					data_sesion[3] = obtenerInt(j_ses, "co_person");
					Log.i(TAG,"DATASESION obtenido: "+ data_sesion);
				}
			} catch (Exception ex) {
				Log.e(TAG,"No se pudo obtener los datos de sesion: "+ex);
				ex.printStackTrace();
				data_sesion = null;
			}
		} 
		return data_sesion;
	}
	
	public boolean registrarCodigoDispositivo(Context context, Integer co_dispos) {
		Log.i(TAG, "registrarCodigoDispositivo - " + co_dispos);
		boolean res = false;
		try {
			if(!validarFile(context, FILE_SESION)) {
				//TODO:manejar el caso cuando no fue posible crear el archivo
			}
			// Deleting first and then writing a JSON with only co_dispos resets any stored
			// session, user and person codes; eliminarData reports true even when there was no
			// file, so a first install still writes.
			res = eliminarData(context, FILE_SESION);
			if(res) {
				JSONObject jo = new JSONObject();
				jo.put("co_dispos", co_dispos);
				
				CryptoLocal cl = new CryptoLocal(context);
	
				res = guardarData(context, cl.encrypt(jo.toString()), FILE_SESION);
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo registrar el coddispos: " + ex);
			ex.printStackTrace();				
		}
		return res;
	}

	public boolean registrarCodigoSesion(Context context, Integer co_sesion) {
		Log.i(TAG, "registrarCodigoSesion");
		boolean res = false;
		try {
			// If no session data can be read, datos is null and datos[0] throws; the catch logs it
			// and the method returns false without writing.
			Integer[] datos = obtenerDatosSesion(context);
			JSONObject jo = new JSONObject();
			jo.put("co_dispos", datos[0]);
			jo.put("co_sesion", co_sesion);
			
			CryptoLocal cl = new CryptoLocal(context);
			
			res = guardarData(context, cl.encrypt(jo.toString()), FILE_SESION);
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo registrar el cosesion: " + ex);
			ex.printStackTrace();				
		}
		return res;
	}
	
	public boolean registrarCodigoUsuario(Context context, Integer co_usuari) {
		Log.i(TAG, "registrarCodigoUsuario");
		boolean res = false;
		try {
			// Carries over only the device and session codes, so a stored co_person is dropped
			// until registrarCodigoPersona runs again.
			Integer[] datos = obtenerDatosSesion(context);
			JSONObject jo = new JSONObject();
			jo.put("co_dispos", datos[0]);
			jo.put("co_sesion", datos[1]);
			jo.put("co_usuari", co_usuari);
			
			CryptoLocal cl = new CryptoLocal(context);
			
			res = guardarData(context, cl.encrypt(jo.toString()), FILE_SESION);
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo insertar el co_usuari: " + ex);
			ex.printStackTrace();				
		}
		return res;
	}
	
	public boolean registrarCodigoPersona(Context context, Integer co_person){
		Log.i(TAG, "registrarCodigoPersona");
		boolean res = false;
		try {
			Integer[] datos = obtenerDatosSesion(context);
			JSONObject jo = new JSONObject();
			jo.put("co_dispos", datos[0]);
			jo.put("co_sesion", datos[1]);
			jo.put("co_usuari", datos[2]);
			jo.put("co_person", co_person);
			
			CryptoLocal cl = new CryptoLocal(context);
			
			res = guardarData(context, cl.encrypt(jo.toString()), FILE_SESION);
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo insertar el co_person: " + ex);
			ex.printStackTrace();				
		}
		return res;
	}

	/**
	 * Cierra la sesion persistida, conservando el codigo de dispositivo
	 * @param context
	 * @return true si se guardo, false si no se guardo
	 */
	public boolean cerrarSesion(Context context) {
		Log.i(TAG, "cerrarSesion");
		boolean res = false;
		try {
			// Keeps co_dispos, writes 0 for session and user, and omits co_person, which
			// obtenerDatosSesion then also reads back as 0.
			Integer[] datos = obtenerDatosSesion(context);
			JSONObject jo = new JSONObject();
			jo.put("co_dispos", datos[0]);
			jo.put("co_sesion", 0);
			jo.put("co_usuari", 0);
			Log.i(TAG, "Escribiendo data: " + jo.toString());
			
			CryptoLocal cl = new CryptoLocal(context);
			res = guardarData(context, cl.encrypt(jo.toString()), FILE_SESION);
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo insertar el co_usuari: " + ex);
			ex.printStackTrace();				
		}
		return res;
	}

	/**
	 * Guarda un objeto en un file del dispositivo
	 * @param context
	 * @param data - data a guardar
	 * @param file - nombre del file
	 * @return true:si se guardo, false: si no se guardo
	 */
	private boolean guardarData(Context context, Object data, String file) {
		Log.i(TAG, "Escribiendo en "+file+" ... ");
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		boolean res = false;
		try {
			// MODE_PRIVATE opens the file for this app only and replaces its previous contents
			// instead of appending.
			fos = context.openFileOutput(file, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(data);
			fos.close();

			Log.i(TAG, "Se escribio");
			res = true;
		} catch (Exception e) {
			Log.e(TAG, "NO se escribio: " + e);
			e.printStackTrace();

			try {
				if (out != null) {
					out.close();

				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
				Log.e(TAG, "No se pudo cerrar el stream");
			}
		}
		return res;
	}
	
	/**
	 * Elimina el file
	 * @param context
	 * @param file - nombre del archivo a eliminar
	 * @return true si se elimino, false si no se elimino
	 */
	private boolean eliminarData(Context context, String file) {
		Log.i(TAG, "eliminando file " + file + " ...");
		boolean res = false;

		try {
			// The boolean returned by deleteFile is ignored, so res is true whenever the call does
			// not throw, even if no file existed.
			context.deleteFile(file);
			res = true;
			Log.i(TAG, "se elimino - " + res);
		} catch (Exception ex) {
			Log.e(TAG, "NO se pudo eliminar: " + ex);
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Obtiene los datos de un objeto almacenado en el file
	 * @param context
	 * @param file - nombre del file
	 */
	private Object obtenerData(Context context, String file) {
		Log.i(TAG, "obteniendo de " + file + " ...");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Object res = null;
		try {
			fis = context.openFileInput(file);
			ois = new ObjectInputStream(fis);
			// readObject returns the stored object as is; obtenerDatosSesion casts it to String,
			// so any other stored type fails there and yields null.
			res = ois.readObject();
			ois.close();

			Log.i(TAG, "se obtuvo");
		} catch (Exception e) {
			Log.e(TAG, "NO se pudo obtener: " + e);
			e.printStackTrace();

			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e2) {
				Log.e(TAG, "No se pudo cerrar el stream");
			}
		}
		Log.i(TAG, "se retornara la data: "+res);
		return res;
	}
	
	/**
	 * Obtiene un int del objetos json
	 */
	private int obtenerInt(JSONObject jo, String name) {
		int res = 0;
		try {
			// getInt throws when the key is missing or not numeric; the empty catch turns that
			// into 0, so a missing key and a stored 0 look the same to callers.
			res = jo.getInt(name);
		} catch (Exception e) { }
		return res;
	}

	/**
	 * Verifica si un file existe
	 * @param context
	 * @param file - nombre del file
	 * @return true si existe, false si no existe
	 */
	private boolean validarFile(Context context, String file) {
		boolean exist = false;
		try {
			// getFileStreamPath resolves the name inside the app's private files directory, the
			// same place openFileOutput and openFileInput use.
			File f = context.getFileStreamPath(file);
			exist = f.exists();
		} catch (Exception e) { }
		return exist;
	}

}
