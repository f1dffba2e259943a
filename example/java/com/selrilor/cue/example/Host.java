/*
 * Sets up the emulated device and then drives MainActivity from the Dart side. Settings and the
 * package manager get an id and a certificate. bindService intents are wired to the overlay
 * service's binder and to a given MusicAppBinder, and the activity is built through its full
 * start-up. Calls then go into the Flutter engine's messenger, and each answer is caught in a
 * Reply after the main looper has run. Device and binding setup must come before launch, so that
 * anything the activity does while starting already finds them.
 */
package com.selrilor.cue.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.omnie.OverlayService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import musicapp.MusicAppBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device and the Dart half around the app under Robolectric: binds the app's overlay
 * service and the music app stand-in as the system would, launches MainActivity, and sends
 * channel calls from the Dart side.
 */
public final class Host {

    /** A reply from native code to one Dart call. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Stays "none" until native code answers. A handler that answers only on a later looper
         * turn leaves it "none" when send returns, and it prints as "(no reply)".
         */
        public String kind = "none";
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            // The details object is dropped, so an error with code X and message Y reads "error X:
            // Y".
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            // A success with value 3 prints "success 3", and a success with null prints just
            // "success".
            return "none".equals(kind) ? "(no reply)" : kind + (value == null ? "" : " " + value);
        }
    }

    /** Creates OverlayService and lets a bindService to it connect with its binder. */
    public static ServiceController<OverlayService> bindOverlayService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate first, so onBind below is called on a created service. The
        // returned controller lets the caller drive the rest of its lifecycle.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class).create();
        // onBind is called once here, and that one binder is handed back to each matching
        // bindService instead of onBind running per bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, OverlayService.class),
                new ComponentName(app, OverlayService.class),
                service.get().onBind(null));
        return service;
    }

    /** Lets the music app's bind intent connect to the given stand-in binder. */
    public static void installMusicApp(MusicAppBinder binder) {
        // The intent carries both an action and a package, so the app's bind intent must set both
        // the same way to be matched with this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drive3s.bind").setPackage("com.omni4fun.music"),
                new ComponentName("com.omni4fun.music", "com.omni4fun.music.MusicService"),
                binder);
    }

    /** Gives the device an id and the app a signing certificate, as a real device has. */
    public static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // DeviceIdProvider reads this same ANDROID_ID setting, so after setup it returns this
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c0ffee5c0ffee01");
        // SignatureUtils.getSha1 hashes signatures[0] of this package info. With one certificate
        // set here, it yields a digest rather than null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, so it is fully running when the controller returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends one call from Dart and runs the main looper until it is idle. */
    public static Reply send(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The messenger routes the call to the handler registered for the channel, and that
        // handler answers into reply.
        messenger(activity).send(channel, method, arguments, reply);
        // Without idling, work the handler posts to the main thread would not have run before the
        // reply is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }
}
