/*
 * Sends HTTP GET and POST requests through the shared client held by the application's session
 * manager, and returns the raw response for the caller to read. Each call builds its own timeout
 * parameters, copies the caller's headers, and logs the connection settings, the response
 * Content-Length and the elapsed milliseconds. The helper methods prepare values for URL query
 * parameters: strings are URL-encoded as UTF-8, and null values become placeholders.
 */
package teldenia.taxista.ws;

import android.util.Log;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;

public class UtilWebService {
	private  static final String TAG = "UtilWebService"; 
	/**
	 * Timeouts arrive in seconds: a value of 20 becomes 20000 ms. Any exception from building or
	 * executing the request propagates to the caller, who also has to consume the returned
	 * response.
	 */
	public static HttpResponse ejecutarUrl(URI url, Map<String, String> headers, Integer con_timout, Integer so_timout) throws Exception   {
		
		HttpClient httpclient = ((ApplicationPT)ApplicationPT.getContext()).getSesion_manager().obtenerClient();
		HttpParams params = new BasicHttpParams();
		// Both timeouts must be non-null to be used. If only one is null, both timeouts fall back
		// to the SesionManager defaults.
		if (con_timout != null && so_timout != null) {
			HttpConnectionParams.setConnectionTimeout(params,con_timout * 1000);			//Timeouts recibidos en segundos//
			HttpConnectionParams.setSoTimeout(params, so_timout * 1000);
		} else {
			HttpConnectionParams.setConnectionTimeout(params,SesionManager.TIMEOUT_CONNECT);			//Con esto hacemos que haga timeout el stablish conexion despues de 15 segundos//
			HttpConnectionParams.setSoTimeout(params, SesionManager.TIMEOUT_READ);
		}
	

		Log.i(TAG, "A ejecutar URL: " +  url.toASCIIString());
		Log.i(TAG, "A ejecutar URL - timeout: " + HttpConnectionParams.getConnectionTimeout(params));
		Log.i(TAG, "A ejecutar URL - linger: " + HttpConnectionParams.getLinger(params));
		Log.i(TAG, "A ejecutar URL - so_timeout: " + HttpConnectionParams.getSoTimeout(params));
		Log.i(TAG, "A ejecutar URL - socket_buffer: " + HttpConnectionParams.getSocketBufferSize(params));
		HttpGet request = new HttpGet();
		// A null map sends no extra headers. setHeader replaces any earlier header with the same
		// name.
		if (headers != null) {
			for(Map.Entry<String,String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
		// The params are attached to this request only, so the shared client's own params object
		// is not changed.
		request.setParams(params);
		request.setURI(url);
		// The measured time covers execute and the Content-Length check only, not reading the
		// body.
		long time_bef = (new Date()).getTime();
		HttpResponse hr = httpclient.execute(request);
		if(hr.getHeaders("Content-Length") != null && hr.getHeaders("Content-Length").length > 0) {
			Log.d(TAG, "Content-Length: "+hr.getHeaders("Content-Length")[0].getValue());
		}
		long time_aft = (new Date()).getTime();
		Log.d(TAG, "Demoro: "+(time_aft-time_bef));
		return hr;
	}

	public static HttpResponse ejecutarPost(URI url,  Map<String, String> headers, HttpEntity entity, Integer con_timout, Integer so_timout) throws Exception {
		HttpClient httpclient = ((ApplicationPT)ApplicationPT.getContext()).getSesion_manager().obtenerClient();
		HttpParams params = new BasicHttpParams();
		// The same rule as in the GET method applies: one null timeout makes both timeouts use the
		// defaults.
		if (con_timout != null && so_timout != null) {
			HttpConnectionParams.setConnectionTimeout(params,con_timout * 1000);			//Timeouts recibidos en segundos//
			HttpConnectionParams.setSoTimeout(params, so_timout * 1000);
		} else {
			HttpConnectionParams.setConnectionTimeout(params,SesionManager.TIMEOUT_CONNECT);			//Con esto hacemos que haga timeout el stablish conexion despues de 15 segundos//
			HttpConnectionParams.setSoTimeout(params, SesionManager.TIMEOUT_READ);
		}



		Log.i(TAG, "A ejecutar URL: " +  url.toASCIIString());
		Log.i(TAG, "A ejecutar URL - timeout: " + HttpConnectionParams.getConnectionTimeout(params));
		Log.i(TAG, "A ejecutar URL - linger: " + HttpConnectionParams.getLinger(params));
		Log.i(TAG, "A ejecutar URL - so_timeout: " + HttpConnectionParams.getSoTimeout(params));
		Log.i(TAG, "A ejecutar URL - socket_buffer: " + HttpConnectionParams.getSocketBufferSize(params));



		HttpPost post = new HttpPost(url);
		post.setParams(params);
		post.setEntity(entity);
		// Headers are set after the entity, so a caller-supplied header replaces any earlier
		// header with the same name.
		if (headers != null) {
			for(Map.Entry<String,String> entry : headers.entrySet()) {
				post.setHeader(entry.getKey(), entry.getValue());
			}
		}
		long time_bef = (new Date()).getTime();
		HttpResponse hr = httpclient.execute(post);
		if(hr.getHeaders("Content-Length") != null && hr.getHeaders("Content-Length").length > 0) {
			Log.d(TAG, "Content-Length: "+hr.getHeaders("Content-Length")[0].getValue());
		}
		long time_aft = (new Date()).getTime();
		Log.d(TAG, "Demoro: "+(time_aft-time_bef));
		return hr;
	}
	
	/**
	 * A null or empty value returns the literal string "null". Otherwise "a b&c" becomes
	 * "a+b%26c". If encoding throws, the error is logged and the unencoded value is returned.
	 */
	public static String encodeStringUrl(String value) {
		if (value != null && ! value.isEmpty()) {
			try {
				value =  URLEncoder.encode(value, "UTF-8");
			} catch (Exception ex) {
				Log.e(TAG, "Error al tratar de encodificar " + value + " : "+ex);
			}
		} else {
			value = "null";
		}
		return value;
	}
	/**
	 * A null becomes the sentinel -1 so the URL carries a number. Any other value, including an
	 * actual -1, passes through unchanged.
	 */
	public static Integer encodeIntUrl(Integer value) {
		if (value == null) value = -1;
		return value;
	}
	/**
	 * Works the same way as the integer version, with -1.0 as the sentinel for null.
	 */
	public static Double encodeDoubleUrl(Double value) {
		if (value == null) value = -1d;
		return value;
	}

}
