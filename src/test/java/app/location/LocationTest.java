/*
 * Tests the location plugin end to end. OverlayService is bound, Dart subscribes to a fix stream
 * and a satellite-count stream, and the device shadow then reports fixes and GNSS status. The
 * sinks append what Dart receives to fixes and counts, and simulate drains fixes into a list of
 * latitudes after each step. Other tests switch engines over the core channel and check which
 * engine a stored GPS_USE_TYPE value chooses. The remaining tests drive the permission channel:
 * the shadow decides grants and rationale, and answer delivers the permission result with request
 * code 1 for foreground or 2 for background.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.example.Host;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String CORE = "omnie2go.cue/omnie_core";
    private static final String METHODS = "omnie2go.cue/location_service/methods";
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NET = LocationManager.NETWORK_PROVIDER;
    private static final String[] FOREGROUND = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager device =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * fixes and counts keep every event in arrival order. simulate clears fixes after reading
     * them, but counts is never cleared.
     */
    private final List<Object> fixes = new ArrayList<>();
    private final List<Object> counts = new ArrayList<>();
    private MainActivity activity;
    /**
     * Starting clock in milliseconds. Each fix adds 5000 first, so every fix is newer than the one
     * before.
     */
    private long time = 1000000;

    @Before
    public void setUp() {
        // Every test starts with foreground location granted. The permission tests deny it again
        // themselves.
        shadowOf(app).grantPermissions(FOREGROUND);
    }

    private static EventChannel.EventSink sink(List<Object> events) {
        return new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            // An error event is stored as its code, so it shows up in the same list as normal
            // events.
            public void error(String code, String message, Object details) { events.add(code); }
            public void endOfStream() {}
        };
    }

    /** Creates OverlayService; the app then binds it and Dart subscribes to both event channels. */
    private void start() {
        Host.bindOverlayService();
        subscribe();
    }

    /**
     * The activity is launched with a null intent. startService runs before the listeners are
     * attached, and the final idle lets the subscriptions and any first events arrive.
     */
    private void subscribe() {
        activity = Host.launch(null).get();
        Host.send(activity, CORE, "startService", null);
        Host.messenger(activity).listen(CORE + "/gps_status_events", null, sink(counts));
        Host.messenger(activity).listen(CORE + "/gps_events", null, sink(fixes));
        idle();
    }

    private Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2);
        location.setTime(time += 5000);
        // Elapsed realtime follows the wall time. For example, the first fix has time 1005000 ms
        // and 1005000000000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /** The device reports a GPS fix; returns the latitudes Dart got since the last call. */
    private List<Object> simulate(double latitude) {
        // A latitude of 0 reports no new fix. The call then only collects what the plugin sent on
        // its own, such as a cached fix replayed after an engine switch.
        if (latitude != 0) {
            device.simulateLocation(fix(GPS, latitude));
        }
        idle();
        List<Object> latitudes = new ArrayList<>();
        for (Object event : fixes) {
            latitudes.add(((Map<?, ?>) event).get("latitude"));
        }
        fixes.clear();
        return latitudes;
    }

    private void satellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        // Adds GPS satellites with svids 1 to count, each with ephemeris, almanac and used-in-fix
        // set and no carrier frequency or baseband values.
        for (int i = 1; i <= count; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10, 20, true, true, true,
                    false, 0, false, 0);
        }
        device.simulateGnssStatus(builder.build());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    private Host.Reply send(String channel, String method, Object arguments) {
        return Host.send(activity, channel, method, arguments);
    }

    /** Dart asks for foreground location; the user answers with the given grant and rationale. */
    private Host.Reply askForeground(boolean grant, boolean rationale) {
        Host.Reply reply = send(METHODS, "checkLocationHasPmAndIsEnable", null);
        // The foreground request uses request code 1. The grant and the rationale flag are set
        // before the result is delivered, because the plugin reads both when it handles the
        // result.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant) {
            shadowOf(app).grantPermissions(FOREGROUND);
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FOREGROUND[0], rationale);
        answer(1);
        return reply;
    }

    /** The system's permission screen closes and hands its result to the activity. */
    private void answer(int code) {
        // "@android:requestPermissions:" is the who value the platform Activity uses to route
        // permission results into onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", code, Activity.RESULT_OK, null);
    }

    private Object canRequest() {
        return ((Map<?, ?>) send(METHODS, "checkPmStatus", null).value).get("isCanRequestLocationPm");
    }

    @Test
    public void fixesAndSatelliteCountsReachDart() {
        start();
        Location location = fix(GPS, 48.5);
        location.setSpeed(10);
        location.setAccuracy(4);
        device.simulateLocation(location);
        device.simulateLocation(fix(GPS, 49));
        // getGpsStatus throws here (GpsStatus APIs blocked), so the count sent is the GnssStatus
        // total; all three satellites are used in the fix, so both counts agree
        satellites(3);

        Map<Object, Object> expected = new HashMap<>();
        expected.put("latitude", 48.5);
        expected.put("longitude", 2.0);
        expected.put("timestamp", location.getTime());
        expected.put("speed", 10 * 3.6);
        // Speed is sent in km/h: 10 m/s times 3.6 is 36.0. Accuracy stays a float.
        expected.put("accuracy", 4f);
        assertEquals(expected, fixes.get(0));
        expected.put("latitude", 49.0);
        expected.put("timestamp", time);
        // The second fix sets neither speed nor accuracy, so its map lacks both keys. Its
        // timestamp is the latest clock value.
        expected.keySet().removeAll(list("speed", "accuracy"));
        assertEquals(expected, fixes.get(1));
        assertEquals(2, fixes.size());
        // One status report gives exactly one count event, 3, and only two fixes reach Dart.
        assertEquals(list(3), counts);
    }

    @Test
    public void subscribingStartsTheFixes() {
        // GPS is off while the service is bound and turned back on before Dart subscribes. A fix
        // still arrives, so updates begin at subscription, not at bind time.
        device.setProviderEnabled(GPS, false);
        Host.bindOverlayService();
        device.setProviderEnabled(GPS, true);
        subscribe();
        assertEquals(list(5.0), simulate(5));
    }

    @Test
    public void dartSwitchesAndRestartsTheEngines() {
        start();
        // the platform engine, chosen without Play services, has no cached fix: nothing is sent
        send(CORE, "changeGpsUseType", Collections.singletonMap("type", 2));
        assertEquals(list(), simulate(0));
        assertEquals(list(5.0), simulate(5));
        // the fused engine sends the last known fix, then its updates; the old engine is stopped
        send(CORE, "changeGpsUseType", Collections.singletonMap("type", 1));
        assertEquals(list(5.0), simulate(0));
        assertEquals(list(6.0), simulate(6));
        // Now the network provider also has a last-known fix. The platform engine replays the
        // network fix (3.0) and then the last GPS fix (6.0) before the new one (7.0).
        device.setProviderEnabled(NET, true);
        device.setLastKnownLocation(NET, fix(NET, 3));
        send(CORE, "changeGpsUseType", Collections.singletonMap("type", 2));
        assertEquals(list(3.0, 6.0, 7.0), simulate(7));

        // Only the counts from this point reach Dart, 2 and then 1, so earlier GNSS reports in
        // this test add none. reStartGps replays the last-known network and GPS fixes, 3.0 and
        // 7.0.
        send(CORE, "reEnableSatellite", null);
        satellites(2);
        send(CORE, "reStartGps", null);
        assertEquals(list(3.0, 7.0), simulate(0));
        satellites(1);
        assertEquals(list(2, 1), counts);
    }

    @Test
    public void useTypeChoosesTheEngine() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // No stored type and no Play services package gives the legacy engine. Type 1 gives the
        // fused engine without that package, type 2 gives legacy even with it, and type 0 gives
        // fused once it is installed.
        assertTrue(new LocationService(app).engine instanceof LegacyLocationEngine);
        prefs.edit().putLong("GPS_USE_TYPE", 1).commit();
        assertTrue(new LocationService(app).engine instanceof FusedLocationEngine);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        prefs.edit().putLong("GPS_USE_TYPE", 2).commit();
        assertTrue(new LocationService(app).engine instanceof LegacyLocationEngine);
        prefs.edit().putLong("GPS_USE_TYPE", 0).commit();
        assertTrue(new LocationService(app).engine instanceof FusedLocationEngine);
    }

    @Test
    public void permissionChannelAnswers() {
        shadowOf(app).denyPermissions(FOREGROUND);
        activity = Host.launch(null).get();
        // The shadow reports GPS enabled by default.
        assertEquals(true, send(METHODS, "isGpsEnable", null).value);
        assertEquals("success denied", askForeground(false, false).toString());
        assertEquals(Arrays.asList(FOREGROUND), Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Map<String, Object> status = new HashMap<>();
        status.put("granted", false);
        status.put("enable", true);
        status.put("isCanRequestLocationPm", false);
        status.put("isCanRequestLocationEnable", false);
        // After a denial with no rationale to show, checkPmStatus reports that the location
        // permission can no longer be requested.
        assertEquals(status, send(METHODS, "checkPmStatus", null).value);

        Host.Reply back = send(METHODS, "checkLocationHasPmAndIsEnableInBack", null);
        // The background request uses request code 2. It is answered without a grant, so the reply
        // flags a background denial whose prompt will not be shown.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(2);
        Map<String, Object> backStatus = new HashMap<>();
        backStatus.put("granted", false);
        backStatus.put("isDeniedInBackgroundAndNotShow", true);
        assertEquals(backStatus, back.value);
        // below Q the background grant is the foreground one, answered without asking
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to P by reflection. The finally block restores it so later tests see
        // the real level. Below Q the reply carries only the granted key.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals(Map.of("granted", false), send(METHODS, "checkLocationHasPmAndIsEnableInBack", null).value);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Both methods open the location source settings screen.
        for (String method : new String[] {"requestGpsEnable", "openApplicationGpsSetting"}) {
            assertEquals("success", send(METHODS, method, null).kind);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                    shadowOf(activity).getNextStartedActivity().getAction());
        }
        assertEquals("success", send(METHODS, "openApplicationSetting", null).kind);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen targets this app's own package through a package: URI.
        assertEquals("package:com.selrilor.cue", details.getDataString());
        // Unknown method names answer notImplemented rather than an error.
        assertEquals("notImplemented", send(METHODS, "noSuchMethod", null).kind);
    }

    @Test
    public void permissionStatusFollowsTheAnswers() {
        shadowOf(app).denyPermissions(FOREGROUND);
        activity = Host.launch(null).get();
        // A denial with a rationale to show leaves the permission requestable, so canRequest is
        // true.
        assertEquals("success denied", askForeground(false, true).toString());
        assertEquals(true, canRequest());
        assertEquals("success granted", askForeground(true, false).toString());
        // The grant and the provider state are reported separately: granted true but enable false
        // once GPS is off.
        device.setProviderEnabled(GPS, false);
        Map<?, ?> status = (Map<?, ?>) send(METHODS, "checkPmStatus", null).value;
        assertEquals(list(true, false), list(status.get("granted"), status.get("enable")));
        assertEquals(false, send(METHODS, "isGpsEnable", null).value);

        Host.Reply back = send(METHODS, "checkLocationHasPmAndIsEnableInBack", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        // A background grant, even with a rationale flag set, answers granted true and does not
        // flag a background denial.
        answer(2);
        assertEquals(true, ((Map<?, ?>) back.value).get("granted"));
        assertEquals(false, ((Map<?, ?>) back.value).get("isDeniedInBackgroundAndNotShow"));
    }
}
