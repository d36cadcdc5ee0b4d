/*
 * Registers a panic alert on the server and uploads the photos taken for it. Each intent is
 * handled on the IntentService worker thread: the extras are copied into fields, obtenerCoPantax
 * reads those fields to create the panic record and get its code, and only with that code are the
 * image files sent. Without extras, or without a code after five attempts, nothing is uploaded.
 */
package teldenia.taxista.servicio;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import teldenia.taxista.util.ResponseWS;
import teldenia.taxista.ws.TaxistaWS;

public class ServicioPanico extends IntentService {

    /**
     * Fields are filled in onHandleIntent before obtenerCoPantax reads them, so that order of
     * steps must be kept.
     */
    private Integer co_person;
    private Double gr_longit;
    private Double gr_latitu;
    private static final String TAG = "ServicioPanico";
    private Integer co_sesion;
    public static final String PARAM_FRONTAL_PATH = "foto_frontal_path";
    public static final String PARAM_TRASERA_PATH = "foto_trasera_path";
    public static final String PARAM_PERSON = "co_person";
    public static final String PARAM_LONGITUD = "gr_longit";
    public static final String PARAM_LATITUD = "gr_latitu";
    public static final String PARAM_SESION = "co_Sesion";

    public ServicioPanico() {
        super("ServicioPanico");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Empezara el servicio de panico");

        if (intent != null && intent.getExtras() != null) {

            String foto_trasera_path = intent.getExtras().getString(ServicioPanico.PARAM_TRASERA_PATH);
            String foto_frontal_path = intent.getExtras().getString(ServicioPanico.PARAM_FRONTAL_PATH);
            co_person = intent.getExtras().getInt(ServicioPanico.PARAM_PERSON);
            // These literal keys match PARAM_LATITUD and PARAM_LONGITUD; a missing coordinate
            // reads as 0.0.
            gr_latitu = intent.getExtras().getDouble("gr_latitu");
            gr_longit = intent.getExtras().getDouble("gr_longit");
            // A missing session or person extra reads as 0.
            co_sesion = intent.getExtras().getInt(PARAM_SESION);

            Integer co_pantax = null;

            //Hasta 5 intentos para obtener el codigo de panico
            for (int i=0;i<5;i++) {

                // The attempts run one after another with no delay, and each one is a separate
                // insertarPanico call.
                co_pantax = obtenerCoPantax();

                if (co_pantax!=null) {

                    Log.i(TAG, "Ya se obtuvo el co_pantax");
                    break;
                }
            }

            if (co_pantax!=null) {

                File foto1 = null;
                File foto2 = null;

                boolean existe = false;

                // Either photo may be absent; the upload still goes ahead with a null file in that
                // position as long as one path was given.
                if(foto_trasera_path!=null) {

                    foto1 = new File(foto_trasera_path);
                    existe = true;
                }

                if(foto_frontal_path!=null) {

                    foto2 = new File(foto_frontal_path);
                    existe = true;
                }

                if(existe) {

                    // Rear photo is passed first and front photo second.
                    TaxistaWS.insertarImagenesPanico(co_pantax, foto1, foto2);

                } else {

                    Log.e(TAG, "No hay fotos a enviar");
                }

                Log.d(TAG, "Termino el servicio de panico");
            } else {

                Log.e(TAG, "Servicio de panico termino porque no se trajo el codigo de panico");
            }
        } else {

            Log.e(TAG, "Servicio de panico termino porque no hay parametros");
        }
    }

    private Integer obtenerCoPantax () {

        Integer res = null;

        ResponseWS rws = TaxistaWS.insertarPanico(co_person, gr_latitu, gr_longit, co_sesion);

        //Si la respuesta fue correcta
        if (rws.getResponse_code()==200 || rws.getResponse_code()==204) {

            if (rws.getResponse()!=null) {

                // The response object is expected to already hold the Integer panic code.
                res = (Integer) rws.getResponse();

            } else {

                Log.e(TAG, "No retorno co_pantax");
            }

        } else {

            Log.e(TAG, "Fallo la obtencion del co_pantax: "+rws.getResponse_code());
        }

        return res;
    }
}
