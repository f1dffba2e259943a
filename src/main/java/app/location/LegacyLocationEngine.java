/*
 * Delivers fixes from the platform LocationManager to a LocationReceiver. start first replays the
 * last known network and GPS fixes, then asks for live GPS updates through one shared platform
 * listener. stop and onDestroy unregister that listener, and after onDestroy the receiver is null,
 * so late callbacks are dropped.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LegacyLocationEngine implements LocationService.LocationEngine {

    public final LocationManager locationManager;
    public LocationReceiver listener;
    public final LocationListener platformListener =
            new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null && listener != null) {
                        listener.onLocation(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };

    @SuppressLint("MissingPermission")
    public LegacyLocationEngine(Context context, LocationReceiver listener) {
        this.listener = listener;
        // This can be null; in that case start and stop do nothing.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        stop();
        listener = null;
    }

    @Override
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(platformListener);
        }
    }

    @SuppressLint({"MissingPermission", "CheckResult"})
    @Override
    public void start() {
        // Any earlier registration of the shared listener is removed before a new one is made, so
        // a repeated start leaves a single registration.
        stop();

        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        if (locationManager != null) {
            // Only enabled providers are listed, so a disabled provider is neither read nor
            // requested.
            List<String> providers = locationManager.getProviders(true);
            Location lastLocation;

            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                lastLocation =
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null && listener != null) {
                    listener.onLocation(lastLocation);
                }
            }

            // The GPS fix is delivered after the network one, so when both exist the receiver ends
            // up with the GPS fix. Live updates come from GPS alone, every 1000 ms with no minimum
            // distance. If GPS is disabled, only the cached network fix, if there is one, is
            // delivered.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null && listener != null) {
                    listener.onLocation(lastLocation);
                }

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000L, 0.0F, platformListener, looper);
            }
        }
    }
}
