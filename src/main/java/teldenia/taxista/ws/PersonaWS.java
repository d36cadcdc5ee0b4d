/*
 * Changes a user's password through the persona REST service, passing the user id, the new
 * password and the current password as path segments. The call is made first without headers. On a
 * 401, if a session credential is stored, it is repeated once with that credential in
 * x-auth-credential. The result has three states: true or false from the server's reply, or null
 * when no answer was obtained.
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

public class PersonaWS {

    private static final String TAG = "PersonaWS";
    private static final String WSNAME = "persona";
    private static String URL = "https://api.taxiapp.example:8082/P1TM/rest/" + WSNAME + "/";

    /**
     * Actualiza la clave
     */
    public static Boolean actualizarPassword(Integer co_usuari, String nuevo_pwd, String pwd) {
        String METHOD_NAME = "actualizarPassword";
        Boolean res = null;
        try {
            // The user id goes through encodeIntUrl and both passwords through encodeStringUrl,
            // because they are placed in path segments. The new password comes before the current
            // one.
            String url = URL + METHOD_NAME + "/" + UtilWebService.encodeIntUrl(co_usuari)
                    + "/" + UtilWebService.encodeStringUrl(nuevo_pwd)
                    + "/" + UtilWebService.encodeStringUrl(pwd);

            //Ejecutar Handler
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            //Si el Web Service retorna OK
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null)
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));

                //Si retorna UNAUTHORIZED
            } else if (response.getStatusLine().getStatusCode() == 401) {
                Log.i(TAG, "La sesion no esta autorizada");
                //Leer crd de sesion
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                //Si existe crd por sesion
                if (crd != null && !crd.isEmpty()) {
                    // Without a credential the 401 is not retried, and the method returns null.
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    //Headers
                    Map<String, String> mapa_headers = new HashMap<>();
                    mapa_headers.put("x-auth-credential", crd);

                    //Llamar al web service
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    //Si el Web Service retorna OK
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null)
                            res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                    }
                }
            } else
                Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
        } catch (Exception ex) {
            // Exceptions map to null, the same value as an unanswered request, so callers cannot
            // tell the two apart.
            res = null;
            Log.e(TAG, "Ex: " + ex);
        }
        Log.i(TAG, "Retornando: " + res);
        return res;
    }

}
