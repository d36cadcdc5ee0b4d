/*
 * Static client for two endpoints of the corpor service, built the same way as the other ws
 * classes. It builds the URL from the base, the method name and path values, and calls
 * UtilWebService.ejecutarUrl without headers. On 401 it retries once with the stored credential in
 * x-auth-credential. Status codes go into ResponseWS in every case, and exceptions are logged, not
 * thrown.
 */
package teldenia.taxista.ws;

import android.util.Log;

import com.google.gson.Gson;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.ResponseWS;

/**
 * Clase que contiene los web services al entorno corporativo de las carreras
 * 
 */
public class CorporWS {
    private static final String TAG = "CorporWS";
    private static final String WSNAME = "corpor";
    /**
     * Ends with a slash because method names are appended directly.
     */
    private static String URL = "https://workflow.cabservice.example:8082/P1TM/rest/corpor/";
    
    /**
     * Returns the body read as a Boolean. Boolean.parseBoolean gives true only for "true" in any
     * letter case, so a body of "TRUE" yields true, while "1", "ok" or an empty body yield false.
     */
    public static ResponseWS insertarDatosCorite( Integer co_carrer, int co_corite, String va_corite) {
        String METHOD_NAME = "insertarDatosCorite";
        ResponseWS res = new ResponseWS();
        try{
            // Only va_corite passes through encodeStringUrl. The two numbers need no encoding, and
            // a null co_carrer becomes the segment "null".
            String url = URL+METHOD_NAME+"/"+co_carrer+"/"+co_corite+"/"+UtilWebService.encodeStringUrl(va_corite);
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==200){
                
                HttpEntity res_entity = response.getEntity();
                Log.i(TAG, "res entity"+res_entity);
                if(res_entity != null){
                    Gson gson = new Gson();
                    res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                }
            }else if(response.getStatusLine().getStatusCode()==401){
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                // With no stored credential the result keeps code 401 and no response.
                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    // The second status overwrites the first, and a second 401 is not retried.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if(response.getStatusLine().getStatusCode()==200){
                        HttpEntity res_entity = response.getEntity();
                        if(res_entity != null){
                            Gson gson = new Gson();
                            res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                        }
                    }
                }
            }else{
                Log.e(TAG, "fallo al registrar ("+response.getStatusLine().getStatusCode()+")");
            }
        }catch(Exception ex){
            Log.i(TAG, "Excepcion: "+ex);
        }
        return res;
    }
        
    /**
     * Returns the raw response body as a String with no parsing, so the caller must interpret its
     * format.
     */
    public static ResponseWS obtenerPopupCorpor(Integer co_carrer){
        String METHOD_NAME = "obtenerPopupCorpor";
        ResponseWS res = new ResponseWS();
        try{
            String url = URL+METHOD_NAME+"/"+co_carrer;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==200){
                
                HttpEntity res_entity = response.getEntity();
                if(res_entity != null){
                    // An empty body is still stored as an empty String, unlike the message-list
                    // call, which skips empty bodies.
                    res.setResponse(EntityUtils.toString(res_entity));
                }
            }else if(response.getStatusLine().getStatusCode()==401){
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if(response.getStatusLine().getStatusCode()==200){
                        HttpEntity res_entity = response.getEntity();
                        if(res_entity != null){
                            res.setResponse(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }
        }catch(Exception ex){
            // URI or network errors end here; res keeps any status code set before the failure.
            Log.e(TAG, "Ex: "+ex);
        }
        return res;
    }
}
