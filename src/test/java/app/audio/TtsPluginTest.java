/*
 * Drives the TTS method channel the way Dart would, on a launched MainActivity under Robolectric.
 * installEngine registers fake engine services, and a secure setting names the default
 * synthesizer. Host.send delivers the channel calls. Because each engine only starts when the test
 * calls engineStarts, the test can check which engine the plugin starts at each step and when the
 * initTts reply arrives. Speech events are raised on the shadow engine's listener, and the events
 * Dart receives are read back from the messenger's dartCalls.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.example.Host;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsPluginTest {
    private static final String CH = "omnie2go.cue/tts";

    /**
     * Registers a service component that answers the TTS service intent with the default category,
     * so an engine query finds it. The component is name plus ".Service", inside package name.
     */
    private static void installEngine(String name) {
        ComponentName service = new ComponentName(name, name + ".Service");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, filter);
    }

    /** The newest engine instance finishes its start; returns that engine's name. */
    private static String engineStarts() {
        // Reports SUCCESS to the init listener of the most recently created TextToSpeech, which
        // lets the plugin go on to its next step.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // mRequestedEngine is the private TextToSpeech field that holds the engine name it was
        // built for. It is read by reflection because there is no public getter.
        return ReflectionHelpers.getField(tts, "mRequestedEngine");
    }

    @Test
    public void initTtsStartsTheDefaultZhTwEngineAndSpeechEventsReachDart() {
        installEngine("a.tts");
        installEngine("b.tts");
        // The default synthesizer is set to b.tts, the second engine installed, so the assertions
        // below can tell "the first engine found" apart from "the default engine".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.TTS_DEFAULT_SYNTH, "b.tts");
        // The shadow answers country level for a locale that differs from zh-TW only in variant.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "TW", "x"));
        MainActivity activity = Host.launch(new Intent()).get();
        Host.Reply reply = Host.send(activity, CH, "initTts", null);
        // The plugin starts three engines in turn: a.tts first, then b.tts (the default), then
        // b.tts again. The initTts reply is still "none" after the first start and becomes true
        // only after the second.
        assertEquals("a.tts", engineStarts());
        assertEquals("none", reply.kind);
        assertEquals("b.tts", engineStarts());
        assertEquals(true, reply.value);
        assertEquals("b.tts", engineStarts());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The final engine runs in zh-TW, although the shadow only knows zh-TW with an extra
        // variant.
        assertEquals(Locale.forLanguageTag("zh-TW"), shadowOf(tts).getCurrentLanguage());
        Host.send(activity, CH, "speak", Map.of("text", "前方測速", "streamChannel", AudioManager.STREAM_ALARM));
        assertEquals("前方測速", shadowOf(tts).getLastSpokenText());
        // The engine gets STREAM_RING in its params even though Dart asked for STREAM_ALARM.
        assertEquals(AudioManager.STREAM_RING, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // ERROR_SYNTHESIS is -3, which is why the expected onError message ends in "- -3". Idling
        // the main looper delivers the queued events to Dart as start, complete, then error.
        shadowOf(tts).getUtteranceProgressListener().onError("前方測速", TextToSpeech.ERROR_SYNTHESIS);
        shadowOf(Looper.getMainLooper()).idle();
        BinaryMessenger messenger = Host.messenger(activity);
        assertEquals("[omnie2go.cue/tts speak.onStart true, omnie2go.cue/tts speak.onComplete 前方測速,"
                + " omnie2go.cue/tts speak.onError Error from TextToSpeech - -3]", messenger.dartCalls.toString());

        Host.send(activity, CH, "stop", null);
        assertTrue(shadowOf(tts).isStopped());
        // launchTtsSettingPage answers success with the value 1 and opens the TTS_SETTINGS action.
        assertEquals("success 1", Host.send(activity, CH, "launchTtsSettingPage", null).toString());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void initTtsAnswersFalseWithoutEnginesOrWithoutZhTwAtCountryLevel() {
        MainActivity activity = Host.launch(new Intent()).get();
        // With no engine installed, initTts answers false at once; no TextToSpeech needs to start.
        assertEquals(false, Host.send(activity, CH, "initTts", null).value);
        installEngine("a.tts");
        // Locale.CHINESE is available only at language level. After the single engine starts,
        // initTts still answers false, because zh-TW needs country-level availability.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        Host.Reply reply = Host.send(activity, CH, "initTts", null);
        engineStarts();
        assertEquals(false, reply.value);
    }
}
