// Stand-in for com.google.android.gms.location.LocationClient (Google Play services, served by no
// registry): hands on to the framework's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    private final Runnable conectar = new Runnable() {
        @Override
        public void run() {
            if (connecting) {
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        }
    };

    /**
     * The failure listener is dropped; unlike the real client, this one never reports a failure.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = connectionCallbacks;
    }

    /**
     * Connects later on the main thread: isConnected() turns true just before onConnected(null).
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(conectar);
    }

    /**
     * Drops the pending connection and every location update; onDisconnected is not called.
     */
    public void disconnect() {
        connecting = false;
        connected = false;
        handler.removeCallbacks(conectar);
        for (android.location.LocationListener l : listeners.values()) {
            locationManager.removeUpdates(l);
        }
        listeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The last known fix of the GPS provider, else of the network provider; null when there is none.
     */
    public Location getLastLocation() {
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return loc;
    }

    /**
     * Fixes come from the GPS provider for PRIORITY_HIGH_ACCURACY, else from the network provider,
     * every request interval, on the main thread.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        // No connection check here; the real client throws when not connected.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener l = listeners.get(listener);
        if (l == null) {
            l = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, l);
        }
        locationManager.requestLocationUpdates(provider, request.interval, 0, l, Looper.getMainLooper());
    }
}
