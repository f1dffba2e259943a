/*
 * Streams high-accuracy fixes from the Google Play services fused provider to a LocationReceiver.
 * The constructor at once asks for the cached last fix, start re-registers one shared callback for
 * one-second updates, and stop or onDestroy remove it. Every fix, cached or live, passes through
 * deliverLocation, which drops null fixes and any that arrive after onDestroy has cleared the
 * receiver.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

public class FusedLocationEngine implements LocationService.LocationEngine {

    public final FusedLocationProviderClient client;
    public LocationReceiver listener;
    /**
     * Set by start and cleared by stop, so a removal that completes after a stop requests nothing.
     */
    public boolean started;
    /**
     * The same callback instance is used for every request and every removal, so removing it
     * cancels exactly the updates this engine asked for. Of a batch of results, only the newest
     * fix is passed on.
     */
    public final LocationCallback fusedCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            deliverLocation(result.getLastLocation());
        }
    };

    public FusedLocationEngine(Context context, LocationReceiver listener) {
        this.listener = listener;
        this.client = LocationServices.getFusedLocationProviderClient(context);
        // The cached fix comes back asynchronously and is null when the device has none;
        // deliverLocation filters that case out.
        requestLastLocation();
    }

    @Override
    public void onDestroy() {
        stop();
        listener = null;
    }

    @Override
    public void stop() {
        started = false;
        client.removeLocationUpdates(fusedCallback);
    }

    @SuppressLint({"CheckResult", "MissingPermission"})
    @Override
    public void start() {
        // The new request is made only after removal of any earlier request for this callback has
        // completed, whether that removal succeeded or failed, and only if no stop came meanwhile.
        started = true;
        client.removeLocationUpdates(fusedCallback)
                .addOnCompleteListener(task -> requestUpdates(task));
    }

    @SuppressLint("MissingPermission")
    public final void requestLastLocation() {
        client.getLastLocation()
                .addOnSuccessListener(this::deliverLocation);
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates(Task<Void> task) {
        if (!started) {
            return;
        }
        // Updates arrive on the calling thread's looper, or on the main looper when that thread
        // has none.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        // The interval is in milliseconds: about one fix per second at the highest accuracy.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000);

        client.requestLocationUpdates(request, fusedCallback, looper);
    }

    public final void deliverLocation(Location location) {
        if (location != null && listener != null) {
            listener.onLocation(location);
        }
    }
}
