/*
 * Exercises the volume channel on a launched MainActivity, checking results both through the
 * method replies and through the shadow AudioManager. launch resets the plugin singleton and
 * caches the activity and AudioManager, which send and volumeChangedOutside then share. The first
 * test covers stream selection, setters and getters, focus, speakerphone and settings intents.
 * After enableWatch, the first test also checks which outside volume changes reach Dart as
 * onVolumeChange calls on a separate channel. The second test checks clamping to shadow bounds
 * changed after launch, the rejection of an unsupported stream, and the mapping from focus status
 * to focus hint.
 */
package app.audio;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.example.Host;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class VolumePluginTest {
    private static final String CH = "omnie2go.cue/volume_plugin";
    private MainActivity activity;
    private AudioManager audio;

    private void launch() {
        // getInstance keeps the plugin made for an earlier test's activity.
        VolumePlugin.instance = null;
        activity = Host.launch(new Intent()).get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Fails the test with the method name as its message unless the reply kind is "success", then
     * returns the reply value.
     */
    private Object send(String method, Object args) {
        Host.Reply reply = Host.send(activity, CH, method, args);
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    /**
     * Changes the volume behind the plugin's back, then sends the broadcast that reports the
     * change with its stream extra. It idles the main looper so registered receivers run before
     * the caller checks dartCalls.
     */
    private void volumeChangedOutside(int stream, int volume) {
        audio.setStreamVolume(stream, volume, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumeCallsSetStreamsFocusAndSpeakerAndOutsideChangesReachDart() {
        launch();
        BinaryMessenger messenger = Host.messenger(activity);
        // setVolumeStream answers true and also sets the activity's volume control stream, so the
        // hardware keys follow the chosen stream.
        assertEquals(true, send("setVolumeStream", Map.of("stream", STREAM_RING)));
        assertEquals(STREAM_RING, activity.getVolumeControlStream());
        // setVolume acts on the selected stream (RING). Its effect is overwritten by the
        // setStreamVolume call that follows, which is why 4, not 5.9, is checked.
        send("setVolume", Map.of("volume", 5.9));
        send("setStreamVolume", Map.of("volume", 4.0, "stream", STREAM_RING));
        send("setStreamVolume", Map.of("volume", 3.0, "stream", STREAM_MUSIC));
        assertEquals(4, audio.getStreamVolume(STREAM_RING));
        // Music volume comes back as a double (3.0), while getVolumeInfo below reports ints.
        assertEquals(3.0, send("getCurrentMusicVolume", null));
        send("setMusicVolume", Map.of("volume", 9.0));
        assertEquals(9.0, send("getCurrentMusicVolume", null));
        // The expected bounds, 15 for music and 7 for ring with a minimum of 0, are the shadow
        // AudioManager's defaults, since this test does not change them.
        assertEquals(15.0, send("getMaxMusicVolume", null));
        assertEquals(Map.of("stream", STREAM_RING, "max", 7, "min", 0, "volume", 4), send("getVolumeInfo", null));
        assertEquals(Map.of("stream", STREAM_MUSIC, "max", 15, "min", 0, "volume", 9),
                send("getStreamVolumeInfo", Map.of("stream", STREAM_MUSIC)));

        ShadowAudioManager shadow = shadowOf(audio);
        send("pauseAudio", null);
        // pauseAudio requests transient focus that allows ducking.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadow.getLastAudioFocusRequest().durationHint);
        send("resumeAudio", null);
        // resumeAudio abandons focus with the same listener pauseAudio registered.
        assertEquals(shadow.getLastAudioFocusRequest().listener, shadow.getLastAbandonedAudioFocusListener());
        send("setSpeakerphoneOn", Map.of("enable", true));
        assertTrue(audio.isSpeakerphoneOn());
        send("openNotificationPolicyAccessSetting", null);
        send("enableWatch", null);
        // getNextStartedActivity returns the earliest unread start, which is the notification
        // policy access settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // After enableWatch, an outside change to the selected ring stream produces exactly one
        // onVolumeChange event, carrying that stream's info with the new volume 2.
        volumeChangedOutside(STREAM_RING, 2);
        assertEquals(1, messenger.dartCalls.size());
        BinaryMessenger.DartCall event = messenger.dartCalls.get(0);
        assertEquals("omnie2go.cue/call_volume_plugin onVolumeChange", event.channel + " " + event.call.method);
        assertEquals(Map.of("stream", STREAM_RING, "max", 7, "min", 0, "volume", 2), event.call.arguments);
        // Neither a change to MUSIC (not the selected stream) nor a ring broadcast that leaves the
        // volume at the 6 that setVolume just set adds an event, so the count stays 1.
        volumeChangedOutside(STREAM_MUSIC, 5);
        send("setVolume", Map.of("volume", 6.0));
        volumeChangedOutside(STREAM_RING, 6);
        assertEquals(1, messenger.dartCalls.size());
    }

    @Test
    public void volumeIsClampedToReloadedBoundsAndFocusStatusPicksTheGain() {
        launch();
        ShadowAudioManager shadow = shadowOf(audio);
        // The shadow applies these bounds (max 10, min 1) to every stream, and they are set after
        // the plugin was created.
        shadow.setStreamMaxVolume(10);
        shadow.setStreamMinVolume(1);
        send("setVolumeStream", Map.of("stream", AudioManager.STREAM_ALARM));
        // ALARM is not accepted as a volume stream, so the selection stays on RING.
        assertEquals(STREAM_RING, ((Map<?, ?>) send("getVolumeInfo", null)).get("stream"));
        send("setVolumeStream", Map.of("stream", STREAM_MUSIC));
        // setVolume clamps to the new bounds: 20.0 becomes 10 and -3.0 becomes 1.
        send("setVolume", Map.of("volume", 20.0));
        assertEquals(10, audio.getStreamVolume(STREAM_MUSIC));
        send("setVolume", Map.of("volume", -3.0));
        assertEquals(1, audio.getStreamVolume(STREAM_MUSIC));

        // Status 0 makes no focus request at all, status 2 asks for AUDIOFOCUS_GAIN_TRANSIENT, and
        // status 1 asks for the may-duck variant.
        send("requestAudioFocus", Map.of("status", 0));
        assertEquals(null, shadow.getLastAudioFocusRequest());
        send("requestAudioFocus", Map.of("status", 2));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadow.getLastAudioFocusRequest().durationHint);
        send("requestAudioFocus", Map.of("status", 1));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadow.getLastAudioFocusRequest().durationHint);
    }
}
