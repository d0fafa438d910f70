// Stand-in for Google Play services' fused location provider: answers from the platform
// LocationManager's GPS provider of the client's context (under Robolectric a run sets fixes
// through ShadowLocationManager). Without location permission it gives no location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationProvider";

    /** Platform registrations, one for each listener the app passed in. */
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The platform's last known GPS location, or null when there is none or no permission. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        if (locationManager == null) {
            return null;
        }
        try {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        if (locationManager == null || listener == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(client, locationManager, listener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    forwarder, Looper.getMainLooper());
            forwarders.put(listener, forwarder);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission; no updates", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "No GPS provider; no updates", e);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.unregister();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (client == null || client.getContext() == null) {
            return null;
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes each platform fix to the app's listener while its client stays connected. */
    private class Forwarder implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationManager locationManager;
        private final LocationListener listener;

        Forwarder(GoogleApiClient client, LocationManager locationManager, LocationListener listener) {
            this.client = client;
            this.locationManager = locationManager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!client.isConnected()) {
                // A disconnected client gets no more fixes.
                if (forwarders.get(listener) == this) {
                    forwarders.remove(listener);
                }
                unregister();
                return;
            }
            listener.onLocationChanged(location);
        }

        void unregister() {
            locationManager.removeUpdates(this);
        }
    }
}
