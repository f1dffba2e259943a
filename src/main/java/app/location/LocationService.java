/*
 * Owns one location engine at a time plus the satellite status registration, and forwards fixes
 * and used-satellite counts to a single LocationUpdateListener. Construction builds the status
 * callback for the running API level, registers it, then creates and starts an engine chosen from
 * the GPS_USE_TYPE preference. setUseType swaps engines, restart and refreshListeners re-register,
 * and release tears everything down and clears the context.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Iterator;

public class LocationService {

    private static final String PREF_USE_TYPE = "GPS_USE_TYPE";

    public Context context;
    public final LocationManager locationManager;
    /**
     * Only one of gnssCallback and gpsListener is created, depending on the API level: the GNSS
     * callback from N on, the older GPS status listener below N.
     */
    public GnssStatus.Callback gnssCallback;
    public GpsStatus.Listener gpsListener;
    public LocationUpdateListener listener;
    public LocationEngine engine;

    public LocationService(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This must run before registerListeners, which registers whichever callback it created.
        initCallbacks();
        registerListeners();
    }

    @SuppressLint("MissingPermission")
    public final void initCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssCallback == null) {
                gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onFirstFix(int ttffMillis) {
                        super.onFirstFix(ttffMillis);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                        // The visible satellite count from the framework is only the fallback;
                        // reportSatellites first tries to count the satellites used in the fix.
                        reportSatellites(status.getSatelliteCount());
                    }
                };
            }
        } else {
            if (gpsListener == null) {
                gpsListener = event -> {
                    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        // Below N there is no count to fall back on, so a failure reports zero.
                        reportSatellites(0);
                    }
                };
            }
        }
    }

    public void release() {
        // The listener is dropped first so nothing is reported during teardown, and the context is
        // cleared last.
        listener = null;
        if (gnssCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
            gnssCallback = null;
        } else if (gpsListener != null) {
            locationManager.removeGpsStatusListener(gpsListener);
            gpsListener = null;
        }
        if (engine != null) {
            engine.onDestroy();
            engine = null;
        }
        context = null;
    }

    @SuppressLint("MissingPermission")
    public void refreshListeners() {
        if (gnssCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
                locationManager.registerGnssStatusCallback(gnssCallback);
            }
        } else if (gpsListener != null) {
            //noinspection deprecation
            locationManager.removeGpsStatusListener(gpsListener);
            locationManager.addGpsStatusListener(gpsListener);
        }
    }

    @SuppressLint("MissingPermission")
    public void restart() {
        // The status callback and the engine are both stopped before either starts again, so the
        // engine restarts with the status callback already registered.
        if (gnssCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        } else if (gpsListener != null) {
            //noinspection deprecation
            locationManager.removeGpsStatusListener(gpsListener);
        }
        if (engine != null) {
            engine.stop();
        }
        if (gnssCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback(gnssCallback);
            }
        } else if (gpsListener != null) {
            //noinspection deprecation
            locationManager.addGpsStatusListener(gpsListener);
        }
        if (engine != null) {
            engine.start();
        }
    }

    /**
     * Any existing engine is destroyed first, so at most one engine holds updates. Type 1 forces
     * the fused engine and 2 the platform engine. Any other value, including the default 0, picks
     * by Play services availability.
     */
    public void setUseType(int type) {
        if (engine != null) {
            engine.onDestroy();
            engine = null;
        }
        if (type == 1) {
            startFused();
        } else if (type == 2) {
            startLegacy();
        } else {
            chooseProvider();
        }
    }

    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    public final void chooseProvider() {
        // Fused is used only when Play services reports SUCCESS; any other result falls back to
        // the platform engine.
        int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (error == ConnectionResult.SUCCESS) {
            startFused();
        } else {
            startLegacy();
        }
    }

    /**
     * Both dispatchers forward the fix unchanged. A listener set later through setListener
     * receives fixes from the engine already running, and fixes that arrive while it is null are
     * dropped.
     */
    private void dispatchFusedLocation(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    private void dispatchLegacyLocation(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    public final void startFused() {
        engine = new FusedLocationEngine(context, this::dispatchFusedLocation);
        engine.start();
    }

    public final void startLegacy() {
        engine = new LegacyLocationEngine(context, this::dispatchLegacyLocation);
        engine.start();
    }

    @SuppressLint("MissingPermission")
    public final void registerListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(gnssCallback);
        } else {
            //noinspection deprecation
            locationManager.addGpsStatusListener(gpsListener);
        }
        // An engine is created only when none exists, so reset re-registers the status callback
        // without replacing a running engine. The preference is read as a long and narrowed to
        // int.
        if (engine == null) {
            int type = (int) PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_USE_TYPE, 0);
            setUseType(type);
        }
    }

    /**
     * Starts the fixes: the current engine is started again, then the status is registered and,
     * when there is no engine yet, one is chosen from GPS_USE_TYPE and started.
     */
    @SuppressLint("MissingPermission")
    public void reset() {
        if (engine != null) {
            engine.start();
        }
        registerListeners();
    }

    @SuppressLint("MissingPermission")
    public final void reportSatellites(int fallbackCount) {
        try {
            // Counts the satellites the GPS status marks as used in the fix, stopping once the
            // count passes the reported maximum. For example, six used satellites with a maximum
            // of 32 report 6.
            GpsStatus status = locationManager.getGpsStatus(null);
            if (status != null) {
                int maxSatellites = status.getMaxSatellites();
                Iterator<GpsSatellite> iterator = status.getSatellites().iterator();
                int i = 0;
                while (iterator.hasNext() && i <= maxSatellites) {
                    if (iterator.next().usedInFix()) {
                        i++;
                    }
                }
                if (listener != null) {
                    listener.onSatelliteCountChanged(i);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onSatelliteCountChanged(fallbackCount);
            }
        }
    }

    /**
     * Receives every fix from the current engine and every used-satellite count from the status
     * callbacks.
     */
    public interface LocationUpdateListener {
        void onLocationChanged(Location location);

        void onSatelliteCountChanged(int usedInFix);
    }

    /**
     * Both engines follow this contract: start can be called again to re-register, stop halts
     * updates, and onDestroy stops and drops the receiver.
     */
    public interface LocationEngine {
        void onDestroy();

        void start();

        void stop();
    }
}
