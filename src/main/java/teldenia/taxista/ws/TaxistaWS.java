/*
 * A static client for a REST service. Each method appends a method name and path segments
 * (URL-encoded JSON positions, ids, amounts) to a base URL, or builds a multipart body of photos.
 * It sends the request through UtilWebService and turns the body into a ResponseWS, boolean,
 * ContabilidadTaxista or String. Every method first calls without headers; on HTTP 401 it reads a
 * credential through SesionManager and retries once with an x-auth-credential header. Exceptions
 * are caught and logged, so callers get default results (an empty ResponseWS, false or null)
 * instead of exceptions. Beyond locals, the only state the methods read is the static base URL.
 */
package teldenia.taxista.ws;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.ContabilidadTaxista;
import teldenia.taxista.util.GeoPosicion;
import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.util.ValeCarrera;

/**
 * Every member is static, so callers never create an instance. Each request method repeats the
 * same two-attempt pattern, so a change to the retry rule has to be made in every method.
 */
public class TaxistaWS {
    // *****************
    // Atributos
    // *****************

    private static final String TAG = "TaxistaWS";
    /**
     * Becomes the last path segment of the base URL, so every endpoint lives under it; for
     * example, cambiarDisponibilidad(15, 1) requests URL + "cambiarDisponibilidad/15/1".
     */
    private static final String WSNAME = "taxista";
    /**
     * Ends with '/', so each method appends its METHOD_NAME directly with no separator. It is not
     * final, and every request URL in this class is built from its current value at call time.
     */
    private static String URL = "https://workflow.service.example:8082/P1TM/rest/" + WSNAME + "/";

    /**
     * The returned ResponseWS carries the status of the last request made and, only on a 200 with
     * a body, the raw body text; on an exception it keeps whatever was set before the failure,
     * possibly nothing.
     */
    public static ResponseWS enviarPosicionTaxista2(GeoPosicion pos, int co_person){
        String METHOD_NAME = "enviarPosicionTaxista2";

        ResponseWS res = new ResponseWS();

        try{
            Gson g = new Gson();
            // Gson writes the whole position object as one JSON string, and a null position
            // serializes as the text "null".
            String json = g.toJson(pos);

            // Encoding is required because JSON braces, quotes and colons cannot appear raw in a
            // path segment; URLEncoder uses form encoding, so {"a":1} becomes %7B%22a%22%3A1%7D
            // and a space becomes '+'.
            String url = URL + METHOD_NAME + "/"+ URLEncoder.encode(json, "UTF-8") +"/"+ co_person;
            // The first attempt carries no session headers; the credential is only added if the
            // server answers 401.
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            // The status is stored before branching so callers can tell a rejected or failed call
            // apart even when no body was read.
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                // A 200 without an entity leaves the response unset while the code still reads
                // 200.
                if (res_entity != null) {
                    res.setResponse(EntityUtils.toString(res_entity));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                // Only a non-null, non-empty credential triggers the retry; otherwise the method
                // returns with response_code still 401.
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    // The retry happens exactly once; a second 401 is not retried again and is
                    // simply returned.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    // Overwrites the 401 from the first attempt, so the caller only sees the
                    // outcome of the retry.
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse(EntityUtils.toString(res_entity));
                        }
                    }
                }
            } else{
                // Any status other than 200 or 401 is only logged; the caller still sees it in
                // response_code, with no body.
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            // Catches encoding, URI syntax, network and body-reading failures alike; the status
            // from a request that already completed may still be in res.
            Log.e(TAG,  "Ex: "+ ex);
        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }


    /**
     * Returns true only when a 200 body parses as "true", ignoring case; any other status, body or
     * exception yields false. A body of " true\n" gives false, because parseBoolean does not trim.
     */
    public static boolean cambiarDisponibilidad(int co_person, int ti_dispon){
        String METHOD_NAME = "cambiarDisponibilidad";
        boolean res = false;

        try{
            // Both ints are appended as plain decimal text and need no encoding; a negative id
            // adds a '-' sign to the segment.
            String url = URL + METHOD_NAME + "/"+ co_person +"/"+ ti_dispon;

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity res_entity = response.getEntity();

                if (res_entity != null) {
                    // Boolean.parseBoolean never throws: "TRUE" gives true, while "1", "yes" or an
                    // empty body give false.
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    // The retry reuses the same URL; only the header map differs from the first
                    // attempt.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            // Keeps the documented result of false for every exception path, whichever step
            // failed.
            res = false;
            Log.e(TAG,  "Ex: "+ ex);
        }


        Log.i(TAG, "Retornando: "+ res);

        return res;
    }


    /**
     * Same flow as enviarPosicionTaxista2, but the second path segment is the co_carrer id instead
     * of co_person.
     */
    public static ResponseWS enviarPosicionTaxistaCarrera2(GeoPosicion pos, int co_carrer){
        String METHOD_NAME = "enviarPosicionTaxistaCarrera2";

        ResponseWS res = new ResponseWS();
        try{
            Gson g = new Gson();
            String json = g.toJson(pos);
            // The JSON segment must be encoded as a whole before the id is appended; encoding the
            // joined string would also turn the '/' separators into %2F.
            String url = URL + METHOD_NAME + "/"+ URLEncoder.encode(json, "UTF-8") +"/"+ co_carrer;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    res.setResponse(EntityUtils.toString(res_entity));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }


    /**
     * Unlike the other position senders, the body is stored as a Boolean rather than as text. Both
     * ids are Integer objects, so a null id becomes the literal segment "null" in the path.
     */
    public static ResponseWS enviarPosicionTaxistaPanico(GeoPosicion pos, Integer co_panico, Integer co_taxist){
        String METHOD_NAME = "enviarPosicionTaxistaPanico";

        ResponseWS res = new ResponseWS();
        try{
            Gson g = new Gson();
            String json = g.toJson(pos);
            // The order of segments is position, panic id, then driver id; swapping the arguments
            // would still build a valid URL.
            String url = URL + METHOD_NAME + "/"+ URLEncoder.encode(json, "UTF-8") +"/"+ co_panico +"/"+ co_taxist;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    // A body other than "true" (ignoring case) stores false, so a 200 can still
                    // carry a false result.
                    res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }

        // Returns without the final log line that most other methods write.
        return res;
    }


    /**
     * Returns null unless a 200 response carries a body that Gson maps onto ContabilidadTaxista.
     * Malformed JSON throws inside the try, is logged, and also yields null, so callers must
     * null-check.
     */
    public static ContabilidadTaxista obtenerContabilidad(Integer co_person){
        String METHOD_NAME = "obtenerContabilidad";

        ContabilidadTaxista res = null;
        try{
            // A null co_person is appended as the text "null", so the request is still sent.
            String url = URL + METHOD_NAME + "/"+ co_person;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity res_entity = response.getEntity();

                if (res_entity != null) {
                    String json = EntityUtils.toString(res_entity);
                    Gson g = new Gson();

                    // Gson fills only the fields whose JSON names match the class; missing fields
                    // keep their defaults.
                    res = g.fromJson(json, ContabilidadTaxista.class);
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            String json = EntityUtils.toString(res_entity);
                            Gson g = new Gson();

                            // Same parsing as the first attempt, so both attempts give the same
                            // result type.
                            res = g.fromJson(json, ContabilidadTaxista.class);
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }


        Log.i(TAG, "Retornando: "+ res);

        return res;
    }


    /**
     * Returns the raw body text on a 200 and leaves any parsing to the caller; response_code
     * follows the same first-attempt or retry rules as the other ResponseWS methods.
     */
    public static ResponseWS obtenerCuentas(Integer co_person){
        String METHOD_NAME = "obtenerCuentas";

        ResponseWS res = new ResponseWS();
        try{
            // The id is the only path segment after the method name.
            String url = URL + METHOD_NAME + "/"+ co_person;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    res.setResponse(EntityUtils.toString(res_entity));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }


        Log.i(TAG, "Retornando: "+ res);
        return res;
    }


    /**
     * Stores the body as an Integer on success. A body such as "42" gives 42, but "42\n" or an
     * empty body makes parseInt throw; the exception is logged and the response is left unset,
     * while response_code keeps the status already received.
     */
    public static ResponseWS insertarPanico(Integer co_person, Double gr_latitu, Double gr_longitu, Integer co_sesion){
        String METHOD_NAME = "insertarPanico";

        ResponseWS res = new ResponseWS();
        try{
            // Latitude and longitude pass through encodeDoubleUrl before going into the path. The
            // two ids are appended as plain text, with null becoming "null".
            String url = URL + METHOD_NAME + "/"+ co_person +"/"+ UtilWebService.encodeDoubleUrl(gr_latitu) +"/"+ UtilWebService.encodeDoubleUrl(gr_longitu) +"/"+ co_sesion;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    // Integer.parseInt does not trim, so any surrounding whitespace in the body is
                    // treated as a failure.
                    res.setResponse(Integer.parseInt(EntityUtils.toString(res_entity)));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse(Integer.parseInt(EntityUtils.toString(res_entity)));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }

        return res;
    }


    /**
     * Sends a multipart POST with two photo parts and the id as a text part, and returns the raw
     * body on a 200. It returns null on any other status, on a 200 without a body, or on an
     * exception.
     */
    public static String insertarImagenesPanico(Integer co_pantax, File foto1, File foto2){
        String METHOD_NAME = "insertarImagenesPanico";

        String res = null;
        try{
            String url = URL + METHOD_NAME;

            // Both photo files are wrapped as file parts; both are always sent, and the service
            // receives them under the names foto_1 and foto_2.
            FileBody bin1 = new FileBody(foto1);
            FileBody bin2 = new FileBody(foto2);

            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

            reqEntity.addPart("foto_1", bin1);
            reqEntity.addPart("foto_2", bin2);
            // The id is sent as the text of an int or Integer (for example "7"); a null id is sent
            // as the text "null".
            reqEntity.addPart("co_pantax", new StringBody(co_pantax+"", ContentType.MULTIPART_FORM_DATA));

            // The entity is built once, and the same object is passed to the retry instead of
            // being rebuilt.
            HttpEntity httpe = reqEntity.build();

            // Unlike the URL-only calls, this goes through ejecutarPost with the body and two
            // extra numeric arguments of 60.
            HttpResponse response = UtilWebService.ejecutarPost(new URI(url), null, httpe, 60, 60);
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    res = EntityUtils.toString(res_entity);
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    // The retry sends the same entity with the credential header and the same two
                    // 60 arguments.
                    response = UtilWebService.ejecutarPost(new URI(url), mapa_headers, httpe, 60, 60);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res = EntityUtils.toString(res_entity);
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }


        Log.i(TAG, "Retornando: "+ res);
        return res;
    }


    /**
     * Sends the fare and the amounts of a carrera voucher as path segments and returns the raw
     * body on a 200, with the usual status handling.
     */
    public static ResponseWS actualizarValeCarrera(Integer co_carrer, Integer co_taxist, Integer co_taxval, Double va_tarifa, Double im_parque, Double im_espera, Double im_peajes, Double im_despla){
        String METHOD_NAME = "actualizarValeCarrera";

        ResponseWS res = new ResponseWS();
        try{
            // Doubles are appended through Double.toString without encoding: 12.5 becomes "12.5",
            // null becomes "null", and values of 10^7 or more switch to notation such as "1.0E7".
            String url = URL + METHOD_NAME + "/"+ co_carrer +"/"+ co_taxist +"/"+ co_taxval +"/"+
                    va_tarifa +"/"+ im_parque +"/"+ im_espera +"/"+ im_peajes +"/"+ im_despla;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    // The body is kept as raw text; any interpretation is left to the caller.
                    res.setResponse(EntityUtils.toString(res_entity));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }

        Log.i(TAG, "Retornando: "+ res);

        return res;
    }


    /**
     * On a 200 the body is parsed by Gson into a ValeCarrera and stored in the ResponseWS.
     * Malformed JSON throws, is logged, and leaves the response unset while response_code keeps
     * the status.
     */
    public static ResponseWS obtenerValeCarrera(Integer co_carrer){
        String METHOD_NAME = "obtenerValeCarrera";

        ResponseWS res = new ResponseWS();
        try{
            // The carrera id is the only path segment; null becomes "null".
            String url = URL + METHOD_NAME + "/"+ co_carrer;
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    // A new Gson is created for each parse; it is not kept between calls.
                    res.setResponse((new Gson()).fromJson(EntityUtils.toString(res_entity), ValeCarrera.class));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    res.setResponse_code(response.getStatusLine().getStatusCode());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res.setResponse((new Gson()).fromJson(EntityUtils.toString(res_entity), ValeCarrera.class));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            Log.e(TAG,  "Ex: "+ ex);
        }


        Log.i(TAG, "Retornando: "+ res);
        return res;
    }


    /**
     * Sends the boolean il_inijor as a literal "true" or "false" segment after the person id. The
     * result follows the same rules as cambiarDisponibilidad: true only for a 200 whose body
     * parses as "true".
     */
    public static boolean registrarJornada(int co_person, boolean il_inijor){
        String METHOD_NAME = "registrarJornada";
        boolean res = false;

        try{
            // Boolean concatenation always yields exactly "true" or "false", so this segment needs
            // no encoding.
            String url = URL + METHOD_NAME + "/"+ co_person +"/"+ il_inijor;

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity res_entity = response.getEntity();

                if (res_entity != null) {
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                }
            } else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED) {
                //Si la consulta fue sin sesion, entonces se agregan los headers de sesiones
                Log.i(TAG, "La sesion no esta autorizada");
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
                if (crd != null && !crd.isEmpty()) {
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity res_entity = response.getEntity();
                        if (res_entity != null) {
                            res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }

            else{
                Log.e(TAG, "La consulta fallo ("+ response.getStatusLine().getStatusCode() +")");
            }
        }catch (Exception ex){
            // Keeps the result false for every exception path, matching the method's default.
            res = false;
            Log.e(TAG,  "Ex: "+ ex);
        }


        Log.i(TAG, "Retornando: "+ res);

        return res;
    }


}
