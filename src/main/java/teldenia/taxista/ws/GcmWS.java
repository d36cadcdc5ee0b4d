/*
 * Reports push-notification data for a device to the gcm REST service: it registers the device's
 * GCM id and confirms when a push message was received. Both methods build a path from their
 * arguments and call UtilWebService without headers. On a 401 they repeat the same URL once, with
 * the session credential from SesionManager in the x-auth-credential header. The server's
 * plain-text reply is read as a boolean and placed in a ResponseWS together with the last HTTP
 * status. Exceptions are logged and do not propagate to the caller.
 */
package teldenia.taxista.ws;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.ResponseWS;

public class GcmWS {

    private static final String TAG = "GcmWS";
    private static final String WSNAME = "gcm";
    private static String URL = "https://api.taxiapp.example:8082/P1TM/rest/" + WSNAME + "/";

    /**
     * Actualizar el GCMID del taxista
     */
    public static ResponseWS actualizarGcmId(int co_dispos, String gcmid) {
        String METHOD_NAME = "actualizarGcmId";
        ResponseWS res = new ResponseWS();
        try{
            // The GCM id is a string placed in a path segment, so it goes through encodeStringUrl.
            // co_dispos is an int and is appended as is: device 12 gives .../actualizarGcmId/12/
            // followed by the encoded id.
            String url = URL + METHOD_NAME + "/" + co_dispos + "/" + UtilWebService.encodeStringUrl(gcmid);

            //Ejecutar Handler
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            // The status is kept even when it is not 200, so callers can tell a server error from
            // success.
            res.setResponse_code(response.getStatusLine().getStatusCode());

            //Si el Web Service retorna OK
            if(response.getStatusLine().getStatusCode() == 200){
                HttpEntity res_entity = response.getEntity();
                // Boolean.parseBoolean gives true only for the text "true" in any case. Any other
                // body, such as "1", becomes false.
                if (res_entity != null)
                    res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));

            //Si retorna UNAUTHORIZED
            } else if(response.getStatusLine().getStatusCode() == 401) {
                Log.i(TAG, "La sesion no esta autorizada");
                //Leer crd de sesion
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                //Si existe crd por sesion
                if (crd != null && !crd.isEmpty()) {
                    // If no credential is stored, the 401 is not retried and res keeps code 401
                    // with no payload.
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    //Headers
                    Map<String, String> mapa_headers = new HashMap<>();
                    mapa_headers.put("x-auth-credential", crd);

                    //Llamar al web service
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    // This replaces the first 401 with the status of the authenticated retry.
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    //Si el Web Service retorna OK
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null)
                            res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                    }
                }
            }else
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
        }catch(Exception ex){
            // Exceptions are swallowed after logging, so res may hold a status but no payload.
            Log.e(TAG, "Ex: "+ex);
        }
        return res;
    }
    
    /**
     * Actualiza la fecha de recepcion del CO_GCMSAL
     */
    public static ResponseWS actualizarRecepcioPush(int co_dispos, int id_gcmsal, long fe_recepc) {
        String METHOD_NAME = "actualizarRecepcioPush";
        ResponseWS res = new ResponseWS();
        try{
            // All three parts are numbers, so none of them is encoded. For example, 12, 3 and 1500
            // give .../actualizarRecepcioPush/12/3/1500, with fe_recepc sent as its raw long
            // value.
            String url = URL + METHOD_NAME + "/" + co_dispos + "/" + id_gcmsal + "/" + fe_recepc;

            //Ejecutar Handler
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());

            //Si el Web Service retorna OK
            if(response.getStatusLine().getStatusCode() == 200){
                HttpEntity res_entity = response.getEntity();
                // A missing entity leaves the payload null rather than false, so callers must
                // check for both.
                if (res_entity != null)
                    res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));

                //Si retorna UNAUTHORIZED
            } else if(response.getStatusLine().getStatusCode() == 401) {
                Log.i(TAG, "La sesion no esta autorizada");
                //Leer crd de sesion
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                //Si existe crd por sesion
                if (crd != null && !crd.isEmpty()) {
                    // This is the same single retry as in actualizarGcmId. Only one authenticated
                    // attempt is made, and there is no loop if it also returns 401.
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    //Headers
                    Map<String, String> mapa_headers = new HashMap<>();
                    mapa_headers.put("x-auth-credential", crd);

                    //Llamar al web service
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    //Si el Web Service retorna OK
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null)
                            res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                    }
                }
            }else
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
        }catch(Exception ex){
            // Failures are logged only, and res is returned with whatever status was recorded
            // before the exception.
            Log.e(TAG, "Ex: "+ex);
        }
        return res;
    }
}
