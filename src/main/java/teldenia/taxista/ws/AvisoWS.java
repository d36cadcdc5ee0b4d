/*
 * Static client for the message endpoints. Each method appends its own name and an id to the base
 * URL and calls UtilWebService.ejecutarUrl without headers. On 401 it reads the stored credential
 * through SesionManager and repeats the same call once with it in the x-auth-credential header;
 * any other non-200 code is logged. Every outcome, exceptions included, still returns a
 * ResponseWS, so callers check its response code instead of catching errors.
 */
package teldenia.taxista.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.Mensaje;
import teldenia.taxista.util.ResponseWS;

public class AvisoWS {
     private static final String TAG = "AvisoWS";
     private static final String WSNAME = "aviso";
     /**
      * Ends with a slash because each method appends its name directly to it.
      */
     private static String URL = "https://workflow.cabservice.example:8082/P1TM/rest/aviso/";
    /**
     * WS para recuperar los mensajes
     * @param co_usuari
     * @return 
     */
    public static ResponseWS obtenerMensajesTaxista(Integer co_usuari){
        String METHOD_NAME = "obtenerMensajesTaxista";
        ResponseWS res = new ResponseWS();
        try{
            // A null co_usuari is concatenated as the text "null", so the request still goes out
            // with that path segment.
            String url = URL+METHOD_NAME+"/"+co_usuari;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            // Set before any branch so the caller sees the status even when nothing is parsed; the
            // retry below overwrites it with the second status.
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==200){
                
                HttpEntity res_entity = response.getEntity();
                if(res_entity != null){
                    String entity = EntityUtils.toString(res_entity);
                    // An empty or missing body leaves the response unset even though the code is
                    // 200.
                    if(entity != null && !entity.isEmpty()){
                        // The TypeToken keeps the List<Mensaje> element type that erasure would
                        // drop, so Gson builds Mensaje objects instead of generic maps.
                        Type listType = new TypeToken<List<Mensaje>>() {}.getType();
                        res.setResponse(new Gson().fromJson(entity, listType));
                    }
                }
            }else if(response.getStatusLine().getStatusCode()==401){
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                // With no stored credential the method returns with code 401 and no retry.
                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    // Only one retry: a second 401 is recorded but not retried.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if(response.getStatusLine().getStatusCode()==200){
                        HttpEntity res_entity = response.getEntity();
                        if(res_entity != null){
                            String entity = EntityUtils.toString(res_entity);
                            if(entity != null && !entity.isEmpty()){
                                Type listType = new TypeToken<List<Mensaje>>() {}.getType();
                                res.setResponse(new Gson().fromJson(entity, listType));
                            }
                        }
                    }
                }
            }else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }
            
        }catch(Exception ex){
            // Network, URI or JSON errors land here. res keeps whatever was set before the
            // failure, so a code of 200 with no response can mean the body did not parse.
            Log.e(TAG, "Ex: "+ex);
        }
        return res;
    }
    /**
     * WS que actualiza un mensaje como leido
     * @param id_mensaj
     * @return 
     */
    public static ResponseWS actualizarLeidaTaxista(Integer id_mensaj){
        String METHOD_NAME = "actualizarLeidaTaxista";
        ResponseWS res = new ResponseWS();
        try{
            String url = URL+METHOD_NAME+"/"+id_mensaj;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==200){
                Log.i(TAG, "Respuesta: " + EntityUtils.toString(response.getEntity()));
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
                        Log.i(TAG, "Respuesta: " + EntityUtils.toString(response.getEntity()));
                    }
                }
            }else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }
            
        }catch(Exception ex){
            Log.e(TAG, "Ex: "+ex);
        }
        return res;
    }
}
