package teldenia.taxista.ws;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.ResponseWS;

/**
 * Client for the inicio service. Unlike the other clients, it calls only when a session credential
 * exists and sends it from the first request.
 */
public class InicioWS {

    private static final String TAG = "InicioWS";
    private static final String WSNAME = "inicio";
    private static String URL = "https://api.taxiapp.example:8082/P1TM/rest/" + WSNAME + "/";

    /**
     * Obtiene los datos del taxista como JSONObject. Solo se consulta si existe credencial
     * de sesion, la cual se envia en los headers.
     *
     * @param json_request Se envia codificado en la URL
     */
    public static ResponseWS obtenerDataTaxista(Integer co_sesion, Integer co_dispos,
                                                Integer co_usuari, String json_request) {
        String METHOD_NAME = "obtenerDataTaxista";
        // If no credential is stored, no request is made and nothing is set on the returned
        // ResponseWS.
        ResponseWS res = new ResponseWS();
        try{
            // Only json_request is encoded. The Integer parameters go in as decimal text, or as
            // "null" when null.
            String url = URL + METHOD_NAME + "/" + co_sesion + "/" + co_dispos
                    + "/" + co_usuari + "/" + UtilWebService.encodeStringUrl(json_request);

            //Leer crd de sesion
            String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
            //Si existe crd por sesion
            if (crd != null && !crd.isEmpty()) {
                Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                //Headers
                Map<String, String> mapa_headers = new HashMap<>();
                mapa_headers.put("x-auth-credential", crd);

                //Ejecutar Handler
                HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, 15, 15);
                // This is the only call here that passes 15 and 15, instead of null, as the last
                // two arguments of ejecutarUrl.
                res.setResponse_code(response.getStatusLine().getStatusCode());

                //Si el Web Service retorna OK
                if(response.getStatusLine().getStatusCode() == 200){
                    HttpEntity res_entity = response.getEntity();
                    if (res_entity != null) {
                        String entity = EntityUtils.toString(res_entity);
                        // An empty body leaves the response unset instead of failing. Malformed
                        // JSON throws inside JSONObject and ends in the catch.
                        if (entity != null && !entity.isEmpty())
                            res.setResponse(new JSONObject(entity));
                    }
                }else
                    Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }
        }catch(Exception ex){
            Log.e(TAG, "Ex: "+ex);
        }
        return res;
    }
}
