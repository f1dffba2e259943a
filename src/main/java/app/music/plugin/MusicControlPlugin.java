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
 * latest request runs once the service connects.
 */
public class MusicControlPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MusicService musicService;
    public Activity activity;
    public Runnable pendingAction;
    public MethodChannel channel;

    public MusicControlPlugin(Activity activity) {
        this.activity = activity;
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = MusicService.Stub.asInterface(service);
            // Runs the deferred request only after musicService is set, since the request calls
            // the service directly.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
            // A request queued before a disconnect is dropped and not replayed on reconnect.
            pendingAction = null;
        }
    };

    /**
     * Only reached through pendingAction after connection, when musicService is non-null.
     */
    private void sendAction(String action) {
        try {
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
            // Still replies, so the Dart side gets null instead of waiting.
            result.success(null);
        }
    }

    public final void bindMusicService() {
        // An existing connection is reused and no second bind is made.
        if (musicService == null) {
            Intent intent = new Intent();
            intent.setAction("com.drive3s.bind");
            intent.setPackage("com.omni4fun.music");
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void unbindMusicService() {
        pendingAction = null;
        // Unbinds only when connected; the pending request is cleared either way.
        if (musicService != null) {
            activity.unbindService(serviceConnection);
            musicService = null;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "omnie2go.cue/omnie_control");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is removed before unbinding, and activity is cleared last because unbinding
        // uses it.
        channel.setMethodCallHandler(null);
        channel = null;
        unbindMusicService();
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getSomething": {
                String action = call.argument("action");
                pendingAction = null;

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
                    bindMusicService();
                }
                break;
            }
            case "callAction": {
                String action = call.argument("action");
                Boolean enableMode = call.argument("enableMode");
                pendingAction = null;

                if (musicService != null) {
                    try {
                        musicService.performAction(action);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (enableMode != null && enableMode) {
                    pendingAction = () -> sendAction(action);
                    bindMusicService();
                }
                break;
            }
            case "unBind":
                unbindMusicService();
                break;
        }
    }
}
