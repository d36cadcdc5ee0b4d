/*
 * Holds the app's session state and builds the HTTP clients used for network calls. A Sesion is
 * created by iniciarSesionAnonima, given a user by iniciarSesionAutenticada and dropped by
 * desloguear, with estado recording which of the three stages applies. obtenerClient lazily builds
 * one shared thread-safe connection manager and hands out new DefaultHttpClient instances that
 * reuse it and a single cookie store. Two static helpers write and read a String in the private
 * file crd.data.
 */
package teldenia.taxista.manager;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import teldenia.taxista.util.Sesion;
import teldenia.taxista.util.Usuario;

/**
 * Encargado de mantener la sesion
 * */
public class SesionManager {

	private static final String TAG = "SesionManager";

	public static final int ESTADO_ANONIMA = 1;

	public static final int ESTADO_AUTENTICADA = 2;

	public static final int ESTADO_NUEVA = 0;

	/**
	 * Created on the first obtenerClient call and reused by every later client, so its pool limits
	 * come from the params of that first call.
	 */
	private ThreadSafeClientConnManager conman = null;

	private HttpClient http_client;
	
	private int estado;

	private Sesion sesion;
	
	private Integer numero_avisos;
	
	/**
	 * mLock guards mCookie, the cookie store shared by every client that obtenerClient returns.
	 */
	private Object mLock = new Object();
	
	private CookieStore mCookie = null; 

	/* CONFIGURACIONES CONNECTION MANAGER */
	
	public static final int MAX_TOTAL_CONNECTIONS = 20;

	public static final int MAX_CONNECTIONS_PER_ROUTE = 20;

	public static final int TIMEOUT_CONNECT = 15000;

	public static final int TIMEOUT_READ = 15000;

	public SesionManager() {
		this.estado = ESTADO_NUEVA;
		this.numero_avisos = 0;
	}

	/**
	 * @return the sesion
	 */
	public Sesion getSesion() {
		return sesion;
	}

	public void iniciarSesionAnonima(int co_sesion) {
		this.sesion = new Sesion();
		sesion.setCo_sesion(co_sesion);
		this.estado = ESTADO_ANONIMA;
	}

	/**
	 * Expects iniciarSesionAnonima to have run first, since it sets the user on the existing
	 * sesion; with no sesion this throws.
	 */
	public void iniciarSesionAutenticada(Usuario user) {
		Log.i(TAG,"Iniciando sesion autenticada con usuario: "+user);
		sesion.setUsuario(user);
		this.estado = ESTADO_AUTENTICADA;
	}

	/**
	 * Clears the in-memory session and returns estado to ESTADO_NUEVA; the files written by
	 * PersistenceManager are not touched here.
	 */
	public void desloguear(Context context) {
		this.sesion = null;
		this.estado = ESTADO_NUEVA;
	}

	/**
	 * @return the estado
	 */
	public int getEstado() {
		return estado;
	}

	/**
	 * @param estado the estado to set
	 */
	public void setEstado(int estado) {
		this.estado = estado;
	}

	/**
	 * @return the http_client
	 */
	public HttpClient getHttp_client() {
		return http_client;
	}

	/**
	 * @param http_client the http_client to set
	 */
	public void setHttp_client(HttpClient http_client) {
		this.http_client = http_client;
	}
	
	/**
	 * @return the numero_avisos
	 */
	public Integer getNumero_avisos() {
		return numero_avisos;
	}

	/**
	 * @param numero_avisos the numero_avisos to set
	 */
	public void setNumero_avisos(Integer numero_avisos) {
		this.numero_avisos = numero_avisos;
	}

	/**
	 * Guarda el crd en el dispositivo
	 * @param crd - crd a guardar
	 */
	public static void guardarCrd(Context context, String crd) {
		Log.i("guardarCrd", "Escribiendo crd ... ("+context+")");
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			// Overwrites crd.data on each call; failures are only logged, so callers cannot tell
			// whether the write happened.
			fos = context.openFileOutput("crd.data", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(crd);
			fos.close();
			Log.i("guardarCrd", "Se escribio");
		} catch (Exception e) {
			Log.e("guardarCrd", "NO se escribio: " + e);
			try {
				if (out != null)
					out.close();
				if (fos != null)
					fos.close();
			} catch (Exception e2) {
				Log.e("guardarCrd", "No se pudo cerrar el stream");
			}
		}
	}
	
	/**
	 * Obtiene crd guardado en el dispositivo
	 * @return crd
	 */
	public static String obtenerCrd(Context context) {
		Log.i("obtenerCrd", "obteniendo crd ...");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		// crd stays null when the file is missing, unreadable or holds a non-String object,
		// because every exception is caught below.
		String crd = null;
		try {
			fis = context.openFileInput("crd.data");
			ois = new ObjectInputStream(fis);
			crd = (String) ois.readObject();
			ois.close();

			Log.i("obtenerCrd", "se obtuvo");
		} catch (Exception e) {
			Log.e("obtenerCrd", "NO se pudo obtener: " + e);
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
			} catch (Exception e2) {
				Log.e("obtenerCrd", "No se pudo cerrar el stream");
			}
		}
		return crd;
	}

	/**
	 * Crea un nueva instancia de un HttpClient, compartiendo el connection manager y las cookies.
	 * @return el HttpClient creado
	 */
	public synchronized HttpClient obtenerClient() {
		Log.d(TAG, "Creando nuevo HttpClient");
		
		HttpParams connManagerParams = new BasicHttpParams();
		
		// Limits match MAX_TOTAL_CONNECTIONS and MAX_CONNECTIONS_PER_ROUTE, 20 each, set on the
		// params that the connection manager is built with.
		ConnManagerParams.setMaxTotalConnections(connManagerParams, MAX_TOTAL_CONNECTIONS);  
		ConnManagerParams.setMaxConnectionsPerRoute(connManagerParams, 
		    new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

		// Only the first call builds the scheme registry: http on port 80, and https on 443 with
		// the browser-compatible hostname verifier.
		if (conman == null) {
			Log.d(TAG, "Creando nuevo ConnectionManager");
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
						
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
	        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));  
	        
			conman = new ThreadSafeClientConnManager(connManagerParams, schemeRegistry);
		} 
		

        // The timeouts are added after the manager is built, so they reach each client through its
        // own params: 15000 ms to connect and 15000 ms of waiting for data on the socket.
        HttpConnectionParams.setConnectionTimeout(connManagerParams, TIMEOUT_CONNECT);  
        HttpConnectionParams.setSoTimeout(connManagerParams, TIMEOUT_READ);  
         		
		DefaultHttpClient hc = new DefaultHttpClient(conman, connManagerParams);
		synchronized (mLock) {
            // The first client's default store becomes the shared one, and every later client is
            // given that same store, so a cookie received by one client is sent by the others.
            if(mCookie==null){
            	mCookie = hc.getCookieStore();
            }
            else{
            	hc.setCookieStore(mCookie);
            }
        }
		Log.d(TAG, "CON EN CONMAN: " + conman.getConnectionsInPool());
		return hc;
	}

}
