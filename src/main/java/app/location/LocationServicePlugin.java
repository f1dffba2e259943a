/*
 * Answers location queries from Flutter over a method channel attached in onAttachedToEngine:
 * provider state, permission status, permission requests and opening system settings. A permission
 * request stores its pending reply in requestPermissionCallback and returns. The answer is sent
 * when onRequestPermissionsResult is passed the matching request code, and the pending reply is
 * then cleared. A foreground denial with no rationale is remembered in shared preferences and
 * reported by checkPmStatus.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Request codes 1 and 2 tell foreground and background permission results apart in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PM_FOREGROUND = 1;
    /**
     * Preference key set to true when foreground location is denied with no rationale to show;
     * this code only ever writes it as true.
     */
    private final String KEY_FOREGROUND = "location_denied";
    private final int REQUEST_PM_BACKGROUND = 2;
    /**
     * Holds one pending reply. A second request made before the result arrives replaces it, so
     * only the latest reply gets the answer.
     */
    public MethodChannel.Result requestPermissionCallback;

    public MethodChannel channel;
    public final Activity activity;

    public LocationServicePlugin(Activity activity) {
        this.activity = activity;
    }

    public final void requestLocationPermission(MethodChannel.Result result) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PM_FOREGROUND);
        requestPermissionCallback = result;
    }

    public final void requestBackgroundPermission(MethodChannel.Result result) {
        requestPermissionCallback = result;
        ActivityCompat.requestPermissions(activity, backgroundPermissions(), REQUEST_PM_BACKGROUND);
    }

    public final String[] backgroundPermissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is a separate permission only from Q on; below Q the list holds just
        // fine and coarse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return list.toArray(new String[list.size()]);
    }

    public final boolean hasLocationPermission() {
        return hasPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    public final boolean hasPermissions(Context context, String[] permissions) {
        // Before M, permissions are granted at install, so this returns true. From M on, every
        // listed permission must be granted, and an empty array gives true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        return allGranted;
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // The status is read again through hasLocationPermission rather than from grantResults, so
        // both fine and coarse must be held for the answer to be granted.
        if (requestCode == REQUEST_PM_FOREGROUND) {
            if (requestPermissionCallback != null) {
                String status = "granted";
                if (!hasLocationPermission()) {
                    // With no rationale to show after a denial, the denial is recorded, so
                    // checkPmStatus later reports isCanRequestLocationPm as false.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        PreferenceManager.getDefaultSharedPreferences(
                                        activity)
                                .edit()
                                .putBoolean(KEY_FOREGROUND, true)
                                .apply();
                    }
                    //permission denied or cancel
                    status = "denied";
                }
                requestPermissionCallback.success(status);
                requestPermissionCallback = null;
            }
        } else if (requestCode == REQUEST_PM_BACKGROUND) {
            if (requestPermissionCallback != null) {
                Map<String, Object> statusMap = new HashMap<>();
                // granted needs fine, coarse and, from Q on, background location.
                // isDeniedInBackgroundAndNotShow is added only from Q on and is true when no
                // rationale is shown for background location.
                statusMap.put("granted", hasPermissions(activity, backgroundPermissions()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    statusMap.put(
                            "isDeniedInBackgroundAndNotShow",
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    activity,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION));
                }
                requestPermissionCallback.success(statusMap);
                requestPermissionCallback = null;
            }
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Flutter side uses.
        channel =
                new MethodChannel(
                        flutterPluginBinding.getBinaryMessenger(),
                        "omnie2go.cue/location_service/methods");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops further calls from reaching this plugin after detach.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            // Reports only whether the GPS provider is enabled, or false when there is no location
            // manager; permission is not checked.
            case "isGpsEnable":
                {
                    LocationManager lm =
                            (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null) {
                        result.success(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    } else {
                        result.success(false);
                    }
                    break;
                }
            case "checkLocationHasPmAndIsEnable":
                {
                    // Asks for fine and coarse permission. The reply, granted or denied, is sent
                    // later from onRequestPermissionsResult.
                    requestLocationPermission(result);
                    break;
                }
            // Both names open the system location settings. The reply carries no value.
            case "requestGpsEnable":
            case "openApplicationGpsSetting":
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(localIntent);
                    // The reply carries nothing about whether the user turned location on, so
                    // callers must query again, for example with isGpsEnable.
                    result.success(null);
                    break;
                }
            case "checkLocationHasPmAndIsEnableInBack":
                {
                    // Below Q background location comes with the foreground grant, so granted is
                    // that grant, answered without asking.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestBackgroundPermission(result);
                    } else {
                        Map<String, Object> statusMap = new HashMap<>();
                        statusMap.put("granted", hasLocationPermission());
                        result.success(statusMap);
                    }
                    break;
                }
            case "openApplicationSetting":
                {
                    // Opens this app's details screen in system settings, identified by a package
                    // URI.
                    Intent intent =
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    result.success(null);
                    break;
                }
            // Replies with a map of four flags: granted for fine and coarse permission, enable for
            // the GPS provider, isCanRequestLocationPm false once a foreground denial has been
            // recorded, and isCanRequestLocationEnable always false.
            case "checkPmStatus":
                {
                    boolean granted = hasLocationPermission();

                    LocationManager lm =
                            (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    boolean enable = false;
                    if (lm != null) {
                        enable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    }
                    boolean isDenied =
                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .getBoolean(KEY_FOREGROUND, false);
                    Map<String, Object> statusMap = new HashMap<>();
                    statusMap.put("granted", granted);
                    statusMap.put("enable", enable);
                    statusMap.put("isCanRequestLocationPm", !isDenied);
                    statusMap.put("isCanRequestLocationEnable", false);
                    result.success(statusMap);
                    break;
                }
            default:
                {
                    // Unknown method names get the standard not-implemented reply.
                    result.notImplemented();
                    break;
                }
        }
    }
}
