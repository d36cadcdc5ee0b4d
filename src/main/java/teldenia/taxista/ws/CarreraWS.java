/*
 * Wraps the ride endpoints of a REST service as static calls. Each call builds a path URL from a
 * fixed base, an operation name and slash-separated arguments, sends it through
 * UtilWebService.ejecutarUrl, and turns the reply body into a boolean, a raw string, a Gson-parsed
 * object or a list. All sixteen methods share one flow. A first request goes out with no headers,
 * and on 200 the body is read. On 401 the stored credential is fetched from SesionManager and, if
 * it is non-empty, the same URL is retried once with it in an x-auth-credential header. Any other
 * status is only logged, and every method catches Exception and returns its default instead of
 * throwing.
 */
package teldenia.taxista.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.CarreraPanico;
import teldenia.taxista.util.CarreraResumen;
import teldenia.taxista.util.ReservaCarrera;
import teldenia.taxista.util.ResponseWS;

/**
 * Holds no instance state: the only fields are the log tag, the resource name and the base URL, so
 * every method is static and independent of the others. Each call blocks until the first request,
 * and the retry if there is one, has finished.
 */
public class CarreraWS {

	/**
	 * Tag passed to every Log call in this class so the messages can be filtered together.
	 */
	private static final String TAG = "CarreraWS";
	private static final String WSNAME = "carrera";
	/**
	 * Base that every method extends with its operation name and path arguments; for example
	 * registrarTaxistaCarrera(15, 7) requests this base followed by
	 * "registrarTaxistaCarrera/15/7".
	 */
	private static String URL = "https://api.ridesapp.example:8082/P1TM/rest/" + WSNAME + "/";

	/**
	 * Returns a ResponseWS that always exists, even on failure. Its response code is the status of
	 * the last request made: the retry's when a 401 led to one. Its response is a Boolean parsed
	 * from the body, and only a 200 with an entity sets it, so callers must check the code before
	 * reading the value.
	 */
	public static ResponseWS registrarTaxistaCarrera(int co_carrer,
			int co_person) {
		String METHOD_NAME = "registrarTaxistaCarrera";
		ResponseWS respuesta = new ResponseWS();
		try {
			// Both arguments are primitive ints, so they go into the path unencoded and can never
			// appear as "null".
			String url = URL + METHOD_NAME
					+ "/" + co_carrer + "/" + co_person;
			// The first attempt carries no headers; the session credential is only added after the
			// server answers 401.
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			// Stored before branching so that a caller can tell an unauthorized reply from other
			// failures, even when no retry follows.
			respuesta.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// Boolean.parseBoolean yields true only for the text "true", ignoring case;
					// any other body, including an empty one, gives false.
					respuesta.setResponse(Boolean.parseBoolean(EntityUtils
							.toString(res_entity)));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				// The credential is read from the application-wide context, so this works from any
				// caller without passing a Context in.
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				// With a null or empty credential there is no retry: the code stays 401 and the
				// response is left unset.
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					// Single retry of the same URI with the credential header; a second 401 is not
					// retried again and simply ends in the recorded code.
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					// Overwrites the first 401, so the returned code reflects the retry's outcome.
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							respuesta.setResponse(Boolean.parseBoolean(EntityUtils
									.toString(res_entity)));
						}
					} 
				}
				
			}else {
				// Statuses other than 200 and 401 leave the response unset; the code set above is
				// the only trace the caller gets.
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}

		} catch (Exception ex) {
			// Catches URISyntaxException from building the URI, I/O failures from the request or
			// from reading the entity, and parsing errors. The ResponseWS keeps whatever was set
			// before the failure, possibly nothing.
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		return respuesta;
	}

	/**
	 * Same request, retry and result handling as registrarTaxistaCarrera, aimed at the
	 * registrarTaxistaCarreraLlamada operation with the same two path arguments.
	 */
	public static ResponseWS registrarTaxistaCarreraLlamada(int co_carrer, int co_person) {
		String METHOD_NAME = "registrarTaxistaCarreraLlamada";
		ResponseWS respuesta = new ResponseWS();
		try {
			String url = URL + METHOD_NAME + "/" + co_carrer
					+ "/" + co_person;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			
			respuesta.setResponse_code(response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					respuesta.setResponse(Boolean.parseBoolean(EntityUtils
							.toString(res_entity)));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							respuesta.setResponse(Boolean.parseBoolean(EntityUtils
									.toString(res_entity)));
						}
					} 
				}
				
			}else{
				Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
			ex.printStackTrace();
		}
		return respuesta;
	}

	/**
	 * Returns a plain boolean. False covers a negative answer, any non-200 status, a missing
	 * entity, a missing credential and any exception alike, so callers cannot tell these cases
	 * apart.
	 */
	public static boolean esperaCliente(int co_carrer) {
		String METHOD_NAME = "esperaCliente";
		boolean res = false;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode()
								+ ")");
			}
		} catch (Exception ex) {
			// Reset so that a body parsed before a later failure cannot leak into the result.
			res = false;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		// Logs the final value whichever branch produced it, which makes the 401 retry path
		// traceable in the log.
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Sends the literal "true" as the second path segment and il_llamada as the third;
	 * abordoCliente(42, false) requests "abordoCliente/42/true/false". co_carrer is an Integer
	 * concatenated directly, so a null would put the text "null" into the path.
	 */
	public static boolean abordoCliente(Integer co_carrer, boolean il_llamada) {
		String METHOD_NAME = "abordoCliente";
		boolean res = false;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer + "/" + "true" + "/" + il_llamada;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode()
								+ ")");
			}
		} catch (Exception ex) {
			res = false;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Same boolean contract as esperaCliente, with or_cardes as a second path segment; for example
	 * (9, 2) requests "llegadaDestino/9/2".
	 */
	public static boolean llegadaDestino(int co_carrer, int or_cardes) {
		String METHOD_NAME = "llegadaDestino";
		boolean res = false;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer + "/" + or_cardes;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			res = false;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * The coordinates are appended through Double's string form: (9, -12.0464, -77.0428) requests
	 * "finalizarCarrera/9/-12.0464/-77.0428". Very small magnitudes would be written in exponent
	 * form such as 1.0E-5. The result follows the same false-on-any-failure rule as the other
	 * boolean methods.
	 */
	public static boolean finalizarCarrera(int co_carrer, double latitud,
			double longitud) {
		String METHOD_NAME = "finalizarCarrera";
		boolean res = false;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer + "/" + latitud + "/" + longitud;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			res = false;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Unlike the boolean methods, this returns the body text unparsed inside the ResponseWS and
	 * leaves decoding to the caller. The response code is recorded for both the first request and
	 * the retry, as in registrarTaxistaCarrera.
	 */
	public static ResponseWS obtenerCarrera(Integer co_carrer) {
		String METHOD_NAME = "obtenerCarrera3";
		ResponseWS res = new ResponseWS();
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			
			res.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res.setResponse(EntityUtils
							.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res.setResponse(EntityUtils
									.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		// The ResponseWS is logged through its toString, whatever that prints.
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Returns a three-state Boolean. Null means no usable 200 answer or an exception was caught;
	 * otherwise the value is parsed from the body. Free-text addresses, references and the
	 * nullable favourite ids pass through the UtilWebService encoders. The coordinates, co_carrer
	 * and or_cardes are concatenated directly, so a null among them appears as "null".
	 */
	public static Boolean registrarSubCarrera(Integer co_carrer, Integer or_cardes, Double gr_orilat, Double gr_orilon,
			Double gr_deslat, Double gr_deslon, String di_carori, String di_cardes, Integer co_orifav,
			Integer co_desfav, String no_refori, String no_refdes){
		String METHOD_NAME = "registrarSubCarrera";
		Boolean res = null;
		try {
			// Encoding matters here because address text may contain spaces or slashes. Spaces
			// would make new URI throw, and slashes would split one argument into extra path
			// segments.
			String url = URL + METHOD_NAME + "/"
					+ co_carrer + "/" + or_cardes + "/" + gr_orilat+ "/" + gr_orilon+ "/"
					+ gr_deslat+ "/" + gr_deslon+ "/" + UtilWebService.encodeStringUrl(di_carori)+ "/" + UtilWebService.encodeStringUrl(di_cardes)
					+ "/" + UtilWebService.encodeIntUrl(co_orifav) + "/" + UtilWebService.encodeIntUrl(co_desfav) + "/" + UtilWebService.encodeStringUrl(no_refori)
					+ "/" + UtilWebService.encodeStringUrl(no_refdes);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
																			null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
																	.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
																					mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
																			.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		}  catch (Exception ex) {
			// An exception gives null, the same value as a missing or unauthorized answer, so null
			// alone says the call did not succeed.
			res = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Parses the body with Gson into a CarreraResumen. Null is returned when the status is not 200
	 * after the possible retry, when there is no entity, or when any exception is caught,
	 * including malformed JSON, since Gson's syntax exception is a RuntimeException.
	 */
	public static CarreraResumen obtenerResumen(Integer co_carrer) {
		String METHOD_NAME = "obtenerResumen";
		CarreraResumen resumen = null;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					String json = EntityUtils
							.toString(res_entity);
					// A fresh default Gson is created per call, so no custom field naming or
					// adapters apply to CarreraResumen.
					Gson g = new Gson();
					resumen = g.fromJson(json, CarreraResumen.class);
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							String json = EntityUtils
									.toString(res_entity);
							Gson g = new Gson();
							resumen = g.fromJson(json, CarreraResumen.class);
						}
					} 
				}
				
			}else {
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode()
								+ ")");
			}
		} catch (Exception ex) {
			resumen = null;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		Log.i(TAG, "Retornando: " + resumen);
		return resumen;
	}
	
	/**
	 * Returns the body exactly as sent, with no parsing, so its format is whatever the server
	 * emits. Null means no 200 reply with an entity, or an exception. nu_dismet is concatenated as
	 * the second path segment.
	 */
	public static String obtenerPrecioCalculado(Integer co_carrer, Integer nu_dismet){
		String METHOD_NAME = "obtenerPrecioCalculado";
		String precio_calc = null;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer + "/" + nu_dismet;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
																			null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					precio_calc = EntityUtils
																					.toString(res_entity);
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
																					mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							precio_calc = EntityUtils
																							.toString(res_entity);
						}
					} 
				}
				
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			precio_calc = null;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		Log.i(TAG, "Retornando: " + precio_calc);
		return precio_calc;
	}
	
	/**
	 * Appends a literal false as the second path segment: cancelarCarrera(5) requests
	 * "cancelarCarrera/5/false". A non-200 outcome leaves the result null, while an exception sets
	 * it to false, so false can mean either a negative answer or a caught exception.
	 */
	public static Boolean cancelarCarrera(Integer co_carrer) {
		String METHOD_NAME = "cancelarCarrera";
		Boolean res = null;
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_carrer + "/" + false;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
							null, null, null);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
											.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
									mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
													.toString(res_entity));
						}
					} 
				}
				
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Here the exception path yields false rather than the null that a failed status
			// leaves.
			res = false;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Path arguments go through encodeIntUrl, so nulls are handled by that helper rather than
	 * printed as "null". An empty list means the server had no rides: a 204, or a 200 with an
	 * empty body. Null means the request failed, was unauthorized without a usable retry, or
	 * threw.
	 */
	public static List<CarreraResumen> obtenerCarrerasPorFecha(Integer co_usuari, Integer ano_car, Integer mes_car){
		String METHOD_NAME = "obtenerCarrerasPorFecha";
		List<CarreraResumen> l_carreras = null;
		try {
			//obtenerCarrerasPorFecha/{co_usuari}/{ano_car}/{mes_car}
			String url = URL + METHOD_NAME + "/" + UtilWebService.encodeIntUrl(co_usuari) + 
					"/" + UtilWebService.encodeIntUrl(ano_car) + "/" + UtilWebService.encodeIntUrl(mes_car);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					String entity = EntityUtils
							.toString(res_entity);
					
					// An empty body is turned into an empty list instead of being handed to Gson,
					// keeping null reserved for failures.
					if(entity != null && !entity.isEmpty()){
						Log.i(TAG, "hay respuesta: " + entity);
						
						Gson g = new Gson();
						
						// An anonymous TypeToken subclass captures the full generic type
						// List<CarreraResumen>; erasure rules out a class literal for it, and a
						// plain List would decode the elements as maps.
						Type listType = new TypeToken<List<CarreraResumen>>(){}.getType();
						
						l_carreras = g.fromJson(entity, listType);
					}else{
						l_carreras = new ArrayList<CarreraResumen>();
					}
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							String entity = EntityUtils
									.toString(res_entity);
							if(entity != null && !entity.isEmpty()){
								Gson g = new Gson();
								
								Type listType = new TypeToken<List<CarreraResumen>>(){}.getType();
								
								l_carreras = g.fromJson(entity, listType);
							}else{
								l_carreras = new ArrayList<CarreraResumen>();
							}
						}
					} 
				}
				
			} else if (response.getStatusLine().getStatusCode() == 204) {
				l_carreras = new ArrayList<CarreraResumen>();
			} else {
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode()
								+ ")");
			}
		} catch (Exception ex) {
			// Keeps null as the failure signal, distinct from the empty list for a month with no
			// rides.
			l_carreras = null;
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		return l_carreras;
	}
	
	/**
	 * Same flow and ResponseWS contract as registrarTaxistaCarrera, with the two Integer
	 * identifiers concatenated directly into the path.
	 */
	public static ResponseWS registrarTaxistaCarreraPanico(Integer co_panico, Integer co_taxist) {
		String METHOD_NAME = "registrarTaxistaCarreraPanico";
		ResponseWS respuesta = new ResponseWS();
		try {
			String url = URL + METHOD_NAME
					+ "/" + co_panico + "/" + co_taxist;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			respuesta.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					respuesta.setResponse(Boolean.parseBoolean(EntityUtils
							.toString(res_entity)));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							respuesta.setResponse(Boolean.parseBoolean(EntityUtils
									.toString(res_entity)));
						}
					} 
				}
				
			}else {
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}

		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		return respuesta;
	}
	
	/**
	 * On a 200 with an entity the body is decoded by Gson into a CarreraPanico and stored as the
	 * response, so callers cast it back to that type. The status code is recorded for both the
	 * first request and the retry.
	 */
	public static ResponseWS obtenerPanico(Integer co_taxist) {
		String METHOD_NAME = "obtenerPanico";
		ResponseWS respuesta = new ResponseWS();
		try {
			String url = URL + METHOD_NAME + "/"
					+ co_taxist;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			
			respuesta.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					Gson g = new Gson();
					respuesta.setResponse(g.fromJson(EntityUtils
							.toString(res_entity), CarreraPanico.class));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							Gson g = new Gson();
							respuesta.setResponse(g.fromJson(EntityUtils
									.toString(res_entity), CarreraPanico.class));
						}
					} 
				}
				
			}else {
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode()
								+ ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		return respuesta;
	}
	
	/**
	 * il_atenci is appended as a third path segment through Boolean's string form, so a null
	 * becomes "null". Otherwise this mirrors registrarTaxistaCarreraPanico, returning the parsed
	 * boolean and the last status code.
	 */
	public static ResponseWS finalizarCarreraPanico(Integer co_panico, Integer co_taxist, Boolean il_atenci) {
		String METHOD_NAME = "finalizarCarreraPanico";
		ResponseWS respuesta = new ResponseWS();
		try {
			String url = URL + METHOD_NAME
					+ "/" + co_panico  + "/" + co_taxist  + "/" + il_atenci;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			respuesta.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					respuesta.setResponse(Boolean.parseBoolean(EntityUtils
							.toString(res_entity)));
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							respuesta.setResponse(Boolean.parseBoolean(EntityUtils
									.toString(res_entity)));
						}
					}
				} 
			}else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}

		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		return respuesta;
	}
	
	/**
	 * Decodes a List<ReservaCarrera> into the response when the 200 body is non-empty. An empty
	 * body leaves the response unset with code 200, and a 204 falls through to the logged else
	 * branch. Callers must therefore handle an unset response as well as an empty list.
	 */
	public static ResponseWS obtenerReservas(Integer co_person) {
		String METHOD_NAME = "obtenerReservas";
		ResponseWS respuesta = new ResponseWS();
		try {
			String url = URL + METHOD_NAME + "/" + 
					UtilWebService.encodeIntUrl(co_person);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			
			respuesta.setResponse_code(response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					String entity = EntityUtils
															.toString(res_entity);
					
					// Gson is only invoked on a non-empty body; otherwise the response stays unset
					// while the recorded code still says 200.
					if(entity != null && !entity.isEmpty()){
						Gson g = new Gson();
						
						Type listType = new TypeToken<List<ReservaCarrera>>(){}.getType();
						
						respuesta.setResponse(g.fromJson(entity, listType));
					}
				}
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG,"La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG,"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String,String> mapa_headers = new HashMap<String,String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							String entity = EntityUtils
																	.toString(res_entity);
							
							// Same empty-body rule on the retry path, after the code has been
							// overwritten with the retry's status.
							if(entity != null && !entity.isEmpty()){
								Gson g = new Gson();
								
								Type listType = new TypeToken<List<ReservaCarrera>>(){}.getType();
								
								respuesta.setResponse(g.fromJson(entity, listType));
							}
						}
					} 
				}
				
			}else {
				// Any status other than 200 or 401, including 204, lands here and leaves the
				// response unset.
				Log.e(TAG,
						"La consulta fallo (" + response.getStatusLine().getStatusCode()
								+ ")");
			}
		} catch (Exception ex) {
			// The recorded code is kept, so a caller that sees 200 with no response may also be
			// looking at a parsing exception caught here.
			Log.e(TAG, "Ex: " + ex);
			ex.printStackTrace();
		}
		return respuesta;
	}

}
