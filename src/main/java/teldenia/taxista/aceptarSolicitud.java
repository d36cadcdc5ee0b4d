/*
 * Its only constructor, package-private and taking a Context and the GcmIntentService class,
 * always throws UnsupportedOperationException.
 */
package teldenia.taxista;

import android.content.Context;

import teldenia.taxista.gcm.GcmIntentService;

public class aceptarSolicitud
{

        aceptarSolicitud(Context applicationContext, Class<GcmIntentService> aClass)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    
}
