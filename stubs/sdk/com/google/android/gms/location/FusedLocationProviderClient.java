// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location). Updates
// are handed on to the application's android.location.LocationManager: a high-accuracy request
// listens to the GPS provider, any other to the network provider. As in the library, a callback or
// listener has at most one request at a time, whichever client made it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<Object, android.location.LocationListener> requests = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        request(request, callback, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        remove(callback);
    }

    void request(LocationRequest request, Object key, android.location.LocationListener listener, Looper looper) {
        remove(key);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
        requests.put(key, listener);
    }

    void remove(Object key) {
        android.location.LocationListener listener = requests.remove(key);
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
