// Stand-in for com.google.android.gms.common.GooglePlayServicesClient (Google Play services, served
// by no registry): the callbacks a client of the services is given.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
