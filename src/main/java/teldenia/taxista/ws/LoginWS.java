/*
 * Manages sessions against the login REST service: it opens an anonymous session for a device at a
 * position, closes a session, and upgrades a session to an authenticated driver. Each method calls
 * UtilWebService without headers first. On a 401 it reads the stored credential from SesionManager
 * and retries the same URL once, with the credential in x-auth-credential. Unlike the other
 * services, these methods return plain values instead of a ResponseWS, so the HTTP status is not
 * exposed. Each method signals failure in its own way: null or -1, false, or a null Usuario.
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
import teldenia.taxista.util.Usuario;

public class LoginWS {

    private static final String TAG = "LoginWS";
    private static final String WSNAME = "login";
    private static String URL = "https://api.taxiapp.example:8082/P1TM/rest/" + WSNAME + "/";

    /**
     * Inicia una sesion anonima para el CO_DISPOS enviado.
     * Retorna el CO_SESION, null si no se obtuvo o -1 si ocurrio una excepcion.
     */
    public static Integer iniciarSesionAnonima(Integer co_dispos, Double latitud, Double longitud) {
        String METHOD_NAME = "iniciarSesionAnonima";
        // co_sesion stays null on any non-200 answer, a missing body, or a 401 without a
        // credential. Only an exception turns it into -1.
        Integer co_sesion = null;
        try{
            // Latitude and longitude go through encodeDoubleUrl before being placed in the path,
            // while co_dispos is appended directly.
            String url = URL + METHOD_NAME + "/" + co_dispos + "/" + UtilWebService.encodeDoubleUrl(latitud)
                    + "/" + UtilWebService.encodeDoubleUrl(longitud);

            //Ejecutar Handler
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            //Si el Web Service retorna OK
            if(response.getStatusLine().getStatusCode() == 200){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null)
                    co_sesion = Integer.parseInt(EntityUtils.toString(res_entity));

            //Si retorna UNAUTHORIZED
            } else if(response.getStatusLine().getStatusCode() == 401) {
                Log.i(TAG, "La sesion no esta autorizada");
                //Leer crd de sesion
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                //Si existe crd por sesion
                if (crd != null && !crd.isEmpty()) {
                    // Only one authenticated retry is made, so a second 401 leaves co_sesion null.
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
                            co_sesion = Integer.parseInt(EntityUtils.toString(res_entity));
                    }
                }
            }else
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
        }catch(Exception ex){
            // The -1 value lets callers tell a local failure (a network, URI or parse error) from
            // the server simply not granting a session, which returns null.
            co_sesion = -1;
            Log.e(TAG, "Ex: "+ex);
        }
        Log.i(TAG, "Retornando: "+co_sesion);
        return co_sesion;
    }

    public static boolean cerrarSesion(Integer co_sesion) {
        String METHOD_NAME = "cerrarSesion";
        // false covers every failure, so callers cannot tell a refused close from a network error.
        boolean res = false;
        try{
            String url = URL + METHOD_NAME + "/" + co_sesion;

            //Ejecutar Handler
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            //Si el Web Service retorna OK
            if(response.getStatusLine().getStatusCode() == 200){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null)
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));

            //Si retorna UNAUTHORIZED
            } else if(response.getStatusLine().getStatusCode() == 401) {
                Log.i(TAG, "La sesion no esta autorizada");
                //Leer crd de sesion
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                //Si existe crd por sesion
                if (crd != null && !crd.isEmpty()) {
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
            }else
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
        }catch(Exception ex){
            res = false;
            Log.e(TAG, "Ex: "+ex);
        }
        // The logged value is the same one returned, which makes the outcome visible even though
        // the status code is not.
        Log.i(TAG, "Retornando: "+res);
        return res;
    }

    /**
     * Inicia la sesion del taxista con el crd enviado; retorna el usuario o null.
     */
    public static Usuario iniciarSesionTaxista(Integer co_sesion, String crd_param){
        String METHOD_NAME = "iniciarSesionTaxista";
        Usuario usu = null;
        try{
            // crd_param is appended to the path as given, after the session id. For example,
            // session 9 with credential abc gives .../iniciarSesionTaxista/9/abc.
            String url = URL + METHOD_NAME + "/" + co_sesion+"/"+crd_param;

            //Ejecutar Handler
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            //Si el Web Service retorna OK
            if(response.getStatusLine().getStatusCode() == 200){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    Gson g = new Gson();
                    // Gson maps the JSON body to Usuario. An empty body makes fromJson return
                    // null, and malformed JSON throws into the catch; both cases leave usu null.
                    usu = g.fromJson(EntityUtils.toString(res_entity), Usuario.class);
                }
            //Si retorna UNAUTHORIZED
            } else if(response.getStatusLine().getStatusCode() == 401) {
                Log.i(TAG, "La sesion no esta autorizada");
                //Leer crd de sesion
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                //Si existe crd por sesion
                if (crd != null && !crd.isEmpty()) {
                    // The retry puts the stored session credential in the header. crd_param stays
                    // in the path of both calls.
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    //Headers
                    Map<String, String> mapa_headers = new HashMap<>();
                    mapa_headers.put("x-auth-credential", crd);

                    //Llamar al web service
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    //Si el Web Service retorna OK
                    if(response.getStatusLine().getStatusCode() == 200){
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            Gson g = new Gson();
                            usu = g.fromJson(EntityUtils.toString(res_entity), Usuario.class);
                        }
                    }
                }
            }else
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
        }catch(Exception ex){
            // There is no special value here: any exception simply leaves usu null.
            Log.e(TAG, "Ex: "+ex);
        }
        Log.i(TAG, "Retornando: "+usu);
        return usu;
    }
}
