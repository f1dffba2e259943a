/*
 * Bridges a Flutter MethodChannel to a MusicService bound from another app. onMethodCall talks to
 * the connected service directly, or, while musicService is null, stores one deferred request and
 * binds; serviceConnection runs that request on connect. musicService, pendingAction,
 * pendingResult and bound are shared by the channel handler and the connection callbacks.
 * onAttachedToEngine must run before any call arrives, and onDetachedFromEngine removes the
 * handler, unbinds and drops the activity.
 */
package app.music.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import musicservice.MusicService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Holds at most one deferred request in pendingAction. Every new call clears it first, so only the
 * latest request runs once the service connects; a cleared query is answered with null.
 */
public class MusicControlPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Null until onServiceConnected and again after a disconnect or unbind; each direct call
     * checks it first.
     */
    public MusicService musicService;
    /**
     * Context used for bindService and unbindService; set to null on detach.
     */
    public Activity activity;
    public Runnable pendingAction;
    /** The getSomething call that pendingAction answers, if it is one. */
    public MethodChannel.Result pendingResult;
    /** Set from bindService until unbindService, whether or not the service is connected. */
    public boolean bound;
    public MethodChannel channel;

    public MusicControlPlugin(Activity activity) {
        this.activity = activity;
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = MusicService.Stub.asInterface(service);
            if (pendingAction != null) {
                // The deferred request runs only after musicService is set, since replyWithResult
                // and sendAction call it directly.
                pendingAction.run();
                pendingAction = null;
                // pendingResult is cleared too because replyWithResult has already answered it;
                // leaving it set would let a later clearPendingAction answer the same Result a
                // second time.
                pendingResult = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
            // A waiting query is answered with null here rather than kept for a later connect.
            clearPendingAction();
        }
    };

    private void clearPendingAction() {
        // A dropped query is still answered, so its Dart caller does not wait forever.
        if (pendingResult != null) {
            pendingResult.success(null);
            pendingResult = null;
        }
        pendingAction = null;
    }

    private void sendAction(String action) {
        try {
            // Runs only from a deferred callAction whose Dart reply was already sent, so a failure
            // can only be logged.
            musicService.performAction(action);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void replyWithResult(MethodChannel.Result result, String action) {
        try {
            String response = musicService.query(action);
            result.success(response);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed query still replies, with null, so the deferred Result is not left
            // unanswered.
            result.success(null);
        }
    }

    public final void bindMusicService() {
        if (musicService == null) {
            Intent intent = new Intent();
            intent.setAction("com.drive3s.bind");
            intent.setPackage("com.omni4fun.music");
            bound = true;
            // Without the music app nothing connects, so the waiting request is dropped at once.
            if (!activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                clearPendingAction();
            }
        }
    }

    public final void unbindMusicService() {
        clearPendingAction();
        // Unbinds a connected, pending or disconnected bind; the pending request is cleared either
        // way.
        if (bound) {
            activity.unbindService(serviceConnection);
            bound = false;
            musicService = null;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The Dart side must open a channel with this same name for calls to reach onMethodCall.
        channel = new MethodChannel(binding.getBinaryMessenger(), "omnie2go.cue/omnie_control");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
        // Unbinding here also answers any waiting query with null.
        unbindMusicService();
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getSomething": {
                String action = call.argument("action");
                // Drops the earlier deferred request so only the newest call waits; e.g. two
                // getSomething calls before connect give null to the first and the service's
                // answer to the second.
                clearPendingAction();

                if (musicService != null) {
                    try {
                        String response = musicService.query(action);
                        result.success(response);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        result.success(null);
                    }
                } else {
                    // Answer once the service is connected.
                    pendingAction = () -> replyWithResult(result, action);
                    // Lets clearPendingAction answer this call with null if the request is dropped
                    // before the connect; the lambda above keeps the same result for the normal
                    // answer.
                    pendingResult = result;
                    bindMusicService();
                }
                break;
            }
            case "callAction": {
                String action = call.argument("action");
                Boolean enableMode = call.argument("enableMode");
                clearPendingAction();

                if (musicService != null) {
                    try {
                        musicService.performAction(action);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // The break skips the success reply below, so the caller gets one answer.
                        result.error("RemoteException", e.getMessage(), null);
                        break;
                    }
                } else if (enableMode != null && enableMode) {
                    // No pendingResult is set, because callAction replies before the action runs.
                    pendingAction = () -> sendAction(action);
                    bindMusicService();
                }
                // Replies at once, even for a deferred action, so success does not mean the action
                // reached the service.
                result.success(null);
                break;
            }
            case "unBind":
                unbindMusicService();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
