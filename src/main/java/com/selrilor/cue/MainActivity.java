/*
 * Hosts the Flutter UI and bridges it to native code. configureFlutterEngine registers the
 * generated plugins and the app plugins, then opens the "omnie2go.cue/main" method channel, whose
 * calls handleMethodCall answers with device, build and intent data. configureFlutterEngine has to
 * run before any channel call, permission result or onDestroy, because it creates the channel and
 * the location and permission plugin fields those paths use. onDestroy tells Dart the activity is
 * going away before it detaches the channel.
 */
package com.selrilor.cue;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import app.audio.TtsPlugin;
import app.audio.VolumePlugin;
import app.launcher.AppLauncherPlugin;
import app.location.LocationServicePlugin;
import app.music.plugin.MusicControlPlugin;
import app.music.plugin.OverlayPlugin;
import app.remind.RemindPlugin;
import app.security.DeviceIdProvider;
import app.security.KeyStoreHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.installations.FirebaseInstallations;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

import notification.NotificationPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import battery.BatteryPlugin;

import permission.PermissionPlugin;

import sound.SoundPlugin;

import util.SignatureUtils;

public class MainActivity extends FlutterActivity {
  public MethodChannel methodChannel;
  /**
   * Kept in fields, unlike the other plugins, because onRequestPermissionsResult forwards results
   * to them.
   */
  public PermissionPlugin permissionPlugin;
  public LocationServicePlugin locationServicePlugin;

  /**
   * Each Dart method name gets exactly one reply on result. A name not listed falls to
   * notImplemented, which the Flutter side receives as a missing-plugin error.
   */
  private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "getRegisterInfo":
        // The installation id is handed over by a task, so the reply waits for it to complete.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task ->
            result.success(buildRegisterInfo(task.isSuccessful() ? task.getResult() : null)));
        break;

      case "isPhoneUse":
        result.success(isPhoneInUse());
        break;

        // Both intent flags are read from the intent that launched this activity, and each
        // defaults to false when its extra is absent.
        case "isOpenBackMode":
        result.success(getIntent().getBooleanExtra("isOpenBackMode", false));
        break;

      case "isBtReceive":
        result.success(getIntent().getBooleanExtra("bt_enable", false));
        break;

      case "getBuildVersionRelease":
        result.success(Build.VERSION.RELEASE);
        break;

      case "getBuildBrand":
        result.success(Build.BRAND);
        break;

        // Replies with a two-entry list: the model first, then the release prefixed with "Android
        // ". A release of "13" yields "Android 13".
        case "getAboutInfoList":
        List<String> buildInfoList = new ArrayList<>();
        buildInfoList.add(Build.MODEL);
        buildInfoList.add("Android "+ Build.VERSION.RELEASE);
        result.success(buildInfoList);
        break;

        case "getSha1":
          result.success(SignatureUtils.getSha1(this));
          break;

        case "isGoogleApiAvailable":
          // Any status other than SUCCESS, such as services missing or needing an update, is
          // reported as false.
          result.success(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS);
          break;

      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Returns the device registration data as a JSON string, or "" when building the JSON fails, so
   * callers must treat an empty string as failure. A null installation id leaves "fid" out.
   */
  public final String buildRegisterInfo(String fid) {
    JSONObject registerJsonObject = new JSONObject();
    try {
      registerJsonObject.put("aid", DeviceIdProvider.getDeviceId(this));
      registerJsonObject.put("fid", fid);
      registerJsonObject.put("model", Build.MODEL);
      registerJsonObject.put("corp", Build.BRAND);
      // This is the numeric API level, not the release string used elsewhere in this class.
      registerJsonObject.put("os", Build.VERSION.SDK_INT);
      registerJsonObject.put("pw", KeyStoreHelper.getInstance(this).getPassword());
      return registerJsonObject.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "";
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    // Generated plugins are registered first. The app plugins that follow are each built with this
    // activity as their context.
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    locationServicePlugin = new LocationServicePlugin(this);
    flutterEngine.getPlugins().add(locationServicePlugin);
    permissionPlugin = new PermissionPlugin(this);
    flutterEngine.getPlugins().add(permissionPlugin);
    flutterEngine.getPlugins().add(VolumePlugin.getInstance(this));
    flutterEngine.getPlugins().add(new BatteryPlugin(this));
    flutterEngine.getPlugins().add(new SoundPlugin(this));
    flutterEngine.getPlugins().add(new OverlayPlugin(this));
    flutterEngine.getPlugins().add(new AppLauncherPlugin(this));
    flutterEngine.getPlugins().add(new TtsPlugin(this));
    flutterEngine.getPlugins().add(new MusicControlPlugin(this));
    flutterEngine.getPlugins().add(new RemindPlugin(this));
    flutterEngine.getPlugins().add(new NotificationPlugin(this));

    // The channel name must match the one the Dart side opens, or its calls reach no handler.
    methodChannel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        "omnie2go.cue/main");
    methodChannel.setMethodCallHandler(this::handleMethodCall);

  }

  /**
   * Reports true unless the call state reads as idle. A missing telephony service or any thrown
   * exception therefore counts as a phone in use; one such exception is a SecurityException when
   * phone-state permission is not granted.
   */
  public final boolean isPhoneInUse() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      try {
        return TelephonyManager.CALL_STATE_IDLE != tm.getCallState();
      } catch (Exception e) {}

    }
    return true;
  }
  @Override
  public void onDestroy() {
    // Dart is notified, with no result callback, while the handler is still set. The handler is
    // then removed and the field cleared before the framework teardown.
    methodChannel.invokeMethod("onMainDestroy", null, null);
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request codes 1 and 2 belong to the location plugin, and 3 and 4 to the permission plugin.
    // Any other code goes only to the superclass.
    if (requestCode == 1 || requestCode == 2) {
      locationServicePlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    if (requestCode == 3 || requestCode == 4) {
      permissionPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
