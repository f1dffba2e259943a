/*
 * Robolectric tests that drive MainActivity through its main method channel and check the replies.
 * Each test launches the activity with the isOpenBackMode extra and sends calls through Host.send.
 * A test can then alter the shadowed system, such as call state, installed packages or permission
 * handlers, and call again to see the answer change. Teardown destroys the activity unless a test
 * has already done so.
 */
package com.selrilor.cue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.audio.TtsPlugin;
import app.audio.VolumePlugin;
import app.launcher.AppLauncherPlugin;
import app.location.LocationServicePlugin;
import app.music.plugin.MusicControlPlugin;
import app.music.plugin.OverlayPlugin;
import app.remind.RemindPlugin;

import battery.BatteryPlugin;

import com.google.firebase.installations.FirebaseInstallations;
import com.selrilor.cue.example.Host;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import notification.NotificationPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import permission.PermissionPlugin;

import sound.SoundPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel name under which MainActivity answers the calls below, for example isPhoneUse and
     * getSha1.
     */
    static final String MAIN = "omnie2go.cue/main";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        Host.setUpDevice();
        // The extra set to true here is what the isOpenBackMode call is expected to echo back in
        // answersDeviceAndLaunchFacts.
        controller = Host.launch(new Intent().putExtra("isOpenBackMode", true));
        activity = controller.get();
    }

    @After
    public void destroy() {
        // destroyTellsDart destroys the activity itself, so this check keeps teardown from
        // destroying it a second time.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    /**
     * Sends one call with no arguments and fails unless the reply is a success. The method name is
     * the assertion message, so a failure names the call.
     */
    Object call(String method) {
        Host.Reply reply = Host.send(activity, MAIN, method, null);
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    @Test
    public void registersAllPluginsAndTheMainChannel() {
        FlutterEngine.PluginRegistry plugins = activity.getFlutterEngine().getPlugins();
        for (Class<? extends FlutterPlugin> plugin : Arrays.asList(LocationServicePlugin.class,
                PermissionPlugin.class, VolumePlugin.class, BatteryPlugin.class, SoundPlugin.class,
                OverlayPlugin.class, AppLauncherPlugin.class, TtsPlugin.class, MusicControlPlugin.class,
                RemindPlugin.class, NotificationPlugin.class)) {
            assertTrue(plugin.getSimpleName(), plugins.has(plugin));
        }
        assertTrue(Host.messenger(activity).hasHandler(MAIN));
        // Any method the channel does not handle must reply notImplemented rather than an error or
        // no reply.
        assertEquals("notImplemented", Host.send(activity, MAIN, "noSuchMethod", null).kind);
    }

    @Test
    public void registerInfoKeepsItsPassword() throws Exception {
        JSONObject info = new JSONObject((String) call("getRegisterInfo"));
        assertEquals("5c0ffee5c0ffee01", info.getString("aid"));
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), info.getString("fid"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.BRAND, info.getString("corp"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("os"));
        // The password must be at least 16 characters and the same across two calls, so it is kept
        // between requests, not made anew each time.
        assertTrue(info.getString("pw").length() >= 16);
        assertEquals(info.getString("pw"), new JSONObject((String) call("getRegisterInfo")).getString("pw"));
    }

    @Test
    public void answersDeviceAndLaunchFacts() throws Exception {
        assertEquals(true, call("isOpenBackMode"));
        assertEquals(false, call("isBtReceive"));
        assertEquals(false, call("isPhoneUse"));
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Moving the shadowed call state to off-hook is what turns isPhoneUse from false to true.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(true, call("isPhoneUse"));
        assertEquals(Build.VERSION.RELEASE, call("getBuildVersionRelease"));
        assertEquals(Build.BRAND, call("getBuildBrand"));
        assertEquals(Arrays.asList(Build.MODEL, "Android " + Build.VERSION.RELEASE), call("getAboutInfoList"));

        byte[] certificate = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                android.content.pm.PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        // Rebuilds the expected fingerprint: SHA-1 of the first signing certificate as upper-case
        // hex pairs joined by colons. For example, bytes 0x0A and 0xFF give "0A:FF".
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            sha1.append(sha1.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        assertEquals(sha1.toString(), call("getSha1"));

        // Availability follows only whether a package named com.google.android.gms is installed,
        // so it is false at first and true once one is added.
        assertEquals(false, call("isGoogleApiAvailable"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        assertEquals(true, call("isGoogleApiAvailable"));
    }

    @Test
    public void destroyTellsDart() {
        BinaryMessenger messenger = Host.messenger(activity);
        controller.destroy();
        // Destroying the activity must leave onMainDestroy as the most recent call sent to Dart.
        assertEquals("onMainDestroy", messenger.dartCalls.get(messenger.dartCalls.size() - 1).call.method);
    }

    @Test
    public void routesPermissionResultsByRequestCode() {
        List<String> seen = new ArrayList<>();
        // Both plugins are swapped for subclasses that only record which one got each request
        // code.
        activity.locationServicePlugin = new LocationServicePlugin(activity) {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                seen.add("location " + requestCode);
            }
        };
        activity.permissionPlugin = new PermissionPlugin(activity) {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                seen.add("permission " + requestCode);
            }
        };
        // Codes 0 to 5 go through the activity. Codes 1 and 2 must reach the location plugin, 3
        // and 4 the permission plugin, and 0 and 5 neither.
        for (int code = 0; code <= 5; code++) {
            activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        }
        assertEquals(Arrays.asList("location 1", "location 2", "permission 3", "permission 4"), seen);
        assertNotNull(activity.methodChannel);
    }
}
