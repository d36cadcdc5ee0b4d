// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, served
// by no registry): here the services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Never fails here, unlike the real check of the device.
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog that tells the error code; requestCode is not used, as nothing is resolved here.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services no disponible (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
