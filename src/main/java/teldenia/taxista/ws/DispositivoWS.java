/*
 * Static client that asks the dispositivo endpoint for a numeric device code, passing five values
 * as path segments. Unlike the other ws classes it has no 401 branch, so any non-200 code is only
 * logged.
 */
package teldenia.taxista.ws;

import android.util.Log;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.taxista.util.ResponseWS;

public class DispositivoWS {
    private static final String TAG = "DispositivoWS";
    private static final String WSNAME = "dispositivo";
    private static String URL = "https://workflow.cabservice.example:8082/P1TM/rest/dispositivo/";

    public static ResponseWS obtenerCodigoDispositivo(String imei, String serie, int codigo_so, String version_so, String gcm_id) {
        String METHOD_NAME = "obtenerCodigoDispositivo";
        ResponseWS res = new ResponseWS();
        try {
            // Values are joined unencoded, so each must be free of '/' or other characters that
            // would split or break the path; a null becomes the text "null".
            String url = URL + METHOD_NAME + "/" + imei+"/"+serie+"/"+codigo_so+"/"+version_so+"/"+gcm_id;
            
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
            res.setResponse_code(response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();
                if (res_entity != null) {
                    // Integer.parseInt throws on a non-numeric body, surrounding whitespace
                    // included. The catch below then leaves the response unset with code 200.
                    res.setResponse(Integer.parseInt(EntityUtils.toString(res_entity)));
                }
            } else {
                Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Ex: " + ex);
        }
        return res;
    }

}
