/*
 * Tracks and changes Android stream volumes and audio focus for Flutter over two channels.
 * getInstance keeps one shared instance whose constructor caches the watched stream's range and
 * level and registers VolumeReceiver on the activity. The receiver compares each volume broadcast
 * with the cached currentVolume and, on a change, pushes a map to the call channel and to an
 * optional callback. Calls on the volume channel switch the watched stream (music or ring only),
 * set clamped volumes, request or abandon focus, route audio and report levels. Detaching
 * unregisters the receiver and clears the singleton, so the next getInstance builds and registers
 * a fresh instance.
 */
package app.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class VolumePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel volumeChannel;
    public MethodChannel callChannel;
    public VolumeInfoCallback volumeCallback;
    public final VolumeReceiver receiver;
    /**
     * Stream watched by the receiver and the cache; setVolumeStream limits it to music or ring.
     */
    public int stream = AudioManager.STREAM_MUSIC;
    public Activity activity;
    public static VolumePlugin instance;
    /**
     * Cache for the watched stream, refreshed by initVolumes and kept current by setVolume and the
     * receiver.
     */
    public int maxVolume, minVolume, currentVolume;
    public final AudioManager audioManager;

    /**
     * The activity is used only on the first call; later calls return the existing instance, which
     * stays bound to that first activity until detach.
     */
    public static VolumePlugin getInstance(Activity activity) {
        if (instance == null) {
            instance = new VolumePlugin(activity);
        }
        return instance;
    }

    public static void onFocusChange(int focusChange) {
    }

    /**
     * requestAudioFocus needs a listener, and abandonAudioFocus identifies the request by this
     * same object, so both calls must pass it.
     */
    public final AudioManager.OnAudioFocusChangeListener focusListener = VolumePlugin::onFocusChange;

    public class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                // A default of -1 matches no stream, so broadcasts without the extra are ignored.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (streamType == stream) {
                    int current = audioManager.getStreamVolume(stream);
                    // setVolume stores the new level before changing the system volume, so the
                    // broadcast from its own change matches here and is not echoed back to Dart.
                    if (current == currentVolume) {
                        return;
                    }
                    currentVolume = current;
                    // The event goes out on call_volume_plugin.
                    if (callChannel != null) {
                        // getVolumeInfo builds a new map on each call, so the channel and the
                        // callback never share one map.
                        callChannel.invokeMethod("onVolumeChange", getVolumeInfo(), null);
                    }
                    if (volumeCallback != null) {
                        volumeCallback.onVolumeInfo(getVolumeInfo());
                    }
                }
            }
        }
    }

    public VolumePlugin(Activity a) {
        activity = a;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Fills the cache before the receiver is registered, so the first broadcast is compared
        // with a real level.
        initVolumes();
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        receiver = new VolumeReceiver();
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Only the watched stream goes through setVolume's clamping and cache; other streams are set
     * directly and unclamped. Flags 0 means no system volume UI is shown.
     */
    public void setStreamVolume(int volume, int channel) {
        if (this.stream == channel) {
            setVolume(volume);
        } else {
            audioManager.setStreamVolume(channel, volume, 0);
        }
    }

    /**
     * Example with min 0, max 15 and current 7: volume 20 is clamped to 15 and applied; volume 7
     * returns without touching the system.
     */
    public void setVolume(int volume) {
        if (volume > maxVolume) volume = maxVolume;
        if (volume < minVolume) volume = minVolume;
        if (volume == currentVolume) return;
        currentVolume = volume;
        audioManager.setStreamVolume(this.stream, volume, 0);
    }

    public Map<String, Object> getVolumeInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("stream", stream);
        map.put("max", maxVolume);
        map.put("min", minVolume);
        map.put("volume", currentVolume);
        return map;
    }

    public void requestFocus() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Transient focus with ducking, which asks other players to lower or pause their
            // output.
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    public void abandonFocus() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    public final void initVolumes() {
        maxVolume = audioManager.getStreamMaxVolume(stream);
        // getStreamMinVolume exists only from API 28, so older devices assume 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            minVolume = audioManager.getStreamMinVolume(stream);
        } else {
            minVolume = 0;
        }
        currentVolume = audioManager.getStreamVolume(stream);
    }

    /**
     * Reads live values instead of the cache and does not change the watched stream; any value
     * other than music is reported as ring.
     */
    public Map<String, Object> getStreamVolumeInfo(int channel) {
        boolean isMusic = (channel == AudioManager.STREAM_MUSIC);
        int stream;
        if (isMusic) stream = AudioManager.STREAM_MUSIC;
        else stream = AudioManager.STREAM_RING;

        int max = audioManager.getStreamMaxVolume(stream);
        int min;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            min = audioManager.getStreamMinVolume(stream);
        } else {
            min = 0;
        }
        int volume = audioManager.getStreamVolume(stream);
        Map<String, Object> map = new HashMap<>();
        map.put("stream", stream);
        map.put("max", max);
        map.put("min", min);
        map.put("volume", volume);
        return map;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        volumeChannel = new MethodChannel(binding.getBinaryMessenger(), "omnie2go.cue/volume_plugin");
        volumeChannel.setMethodCallHandler(this);
        // No handler is set on this channel; it only carries onVolumeChange events out to Dart.
        callChannel = new MethodChannel(binding.getBinaryMessenger(), "omnie2go.cue/call_volume_plugin");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setVolumeStream":
                int stream = call.argument("stream");
                this.stream = stream;
                if (stream != AudioManager.STREAM_MUSIC) {
                    this.stream = AudioManager.STREAM_RING;
                }
                // Reloads the range and level for the new stream, and setVolumeControlStream makes
                // the hardware keys adjust that stream.
                initVolumes();
                activity.setVolumeControlStream(this.stream);
                result.success(true);
                break;
            case "setVolume":
                // Dart sends the level as a double; the cast truncates, e.g. 7.9 becomes 7.
                double volume = call.argument("volume");
                setVolume((int) volume);
                result.success(null);
                break;
            case "setStreamVolume":
                double streamVolume = call.argument("volume");
                setStreamVolume((int) streamVolume, call.argument("stream"));
                result.success(null);
                break;
            case "requestAudioFocus":
                int focus = call.argument("status");
                int gain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                // Status 0 answers without requesting focus, 2 requests plain transient focus, and
                // any other value keeps transient focus with ducking.
                switch (focus) {
                    case 0:
                        result.success(null);
                        return;
                    case 2:
                        gain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                        break;
                }
                AudioManager focusAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (focusAudioManager != null) {
                    focusAudioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC,
                            gain);
                }
                result.success(null);
                break;
            case "resumeAudio":
            // Both names abandon focus, letting other players resume; "pauseAudio" below requests
            // focus, which asks them to pause or duck.
            case "abandonAudioFocus":
                abandonFocus();
                result.success(null);
                break;
            case "pauseAudio":
                requestFocus();
                result.success(null);
                break;
            case "setMusicVolume":
                double musicVolume = call.argument("volume");
                // Bypasses the cache and clamping even when music is the watched stream, so the
                // receiver later reports this change to Dart.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) musicVolume, 0);
                result.success(null);
                break;
            case "setSpeakerphoneOn":
                boolean enableOpenSpeaker = call.argument("enable");
                AudioManager speakerAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (speakerAudioManager != null) {
                    // Enabling stops Bluetooth SCO before turning the speaker on; disabling starts
                    // SCO so voice audio goes to a Bluetooth headset.
                    if (enableOpenSpeaker) {
                        speakerAudioManager.stopBluetoothSco();
                        speakerAudioManager.setBluetoothScoOn(false);
                        speakerAudioManager.setSpeakerphoneOn(true);
                    } else {
                        speakerAudioManager.startBluetoothSco();
                        speakerAudioManager.setBluetoothScoOn(true);
                        speakerAudioManager.setSpeakerphoneOn(false);
                    }
                }
                result.success(null);
                break;
            case "getCurrentMusicVolume":
                // Returned as double to match the numeric type the Dart side expects for volumes.
                result.success((double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case "getMaxMusicVolume":
                result.success((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                break;
            case "getVolumeInfo":
                result.success(getVolumeInfo());
                break;
            case "getStreamVolumeInfo":
                int requestedStream = call.argument("stream");
                result.success(getStreamVolumeInfo(requestedStream));
                break;
            case "openNotificationPolicyAccessSetting":
                // The notification policy settings action exists only from Android N; older
                // devices get success without a screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    activity.startActivity(intent);
                }
                result.success(null);
                break;
            case "disableWatch":
            // Acknowledged with no effect; the receiver stays registered from construction to
            // detach either way.
            case "enableWatch":
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        volumeChannel.setMethodCallHandler(null);
        volumeChannel = null;
        callChannel = null;
        try {
            // unregisterReceiver throws if the receiver is not registered, so the error is caught
            // and printed to let the rest of the teardown run.
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        volumeCallback = null;
        activity = null;
        // Dropping the singleton makes the next getInstance create and register a new instance.
        instance = null;
    }
}
