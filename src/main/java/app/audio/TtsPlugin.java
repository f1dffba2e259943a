/*
 * Exposes Android text-to-speech to Flutter over one method channel. On "initTts", listEngines
 * reads the installed engines and the default with a temporary instance, then tryEngine probes
 * them one at a time: each probe builds an engine whose init callback, onEngineChecked, keeps it
 * if the locale is available with its country and then moves to the next index. After the last
 * index, initEngine starts the first kept engine, and onTtsInit attaches the progress listener and
 * sets the language. Speak and stop act on the shared tts field, so they need a successful initTts
 * first. Progress events reach Dart through postEvent on the main looper.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TtsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public Context context;
    public MethodChannel channel;
    public TextToSpeech tts;
    /**
     * Bound to the main looper so channel calls made from TTS engine threads run on the platform
     * thread.
     */
    public final Handler handler;
    /**
     * One Bundle reused for every utterance; the "speak" case writes the stream key into it just
     * before each speakText call.
     */
    public final Bundle params;
    /**
     * Target locale for probing and for setLanguage; it is set once in the constructor and never
     * changed.
     */
    public Locale locale;

    public TtsPlugin(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            locale = Locale.forLanguageTag("zh-TW");
        } else {
            locale = new Locale("zh-TW");
        }
        handler = new Handler(Looper.getMainLooper());
        params = new Bundle();
    }

    /**
     * Runs only for the instance created by initEngine. On failure, or on an exception, the engine
     * is left without the listener or language, and no error is sent to Dart.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                tts.setOnUtteranceProgressListener(utteranceListener);
                if (isLocaleSupported(locale)) {
                    tts.setLanguage(locale);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used only by initEngine; probe instances get their own per-index listener instead.
     */
    public final TextToSpeech.OnInitListener initListener = status -> {
        onTtsInit(status);
    };

    /**
     * Callbacks are forwarded through postEvent, which posts to the main looper, because Flutter
     * channel calls must run on the platform thread.
     */
    public final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        // On Lollipop and later speakText passes the text as the utterance id, so Dart gets the
        // spoken text back, e.g. speaking "hello" yields speak.onComplete("hello").
        @Override
        public void onDone(String utteranceId) {
            postEvent("speak.onComplete", utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            String message = "Error from TextToSpeech - ";
            postEvent("speak.onError", message);
        }

        @Override
        public void onStart(String utteranceId) {
            // Sends true rather than the utterance id.
            postEvent("speak.onStart", true);
        }

        // Overload that carries the engine's error code, e.g. code 5 produces "Error from
        // TextToSpeech - 5".
        @SuppressWarnings("deprecation")
        @Override
        public void onError(String utteranceId, int errorCode) {
            String message = "Error from TextToSpeech - " + errorCode;
            postEvent("speak.onError", message);
        }
    };

    // Checks each engine in turn and keeps those that support the locale, the default engine first;
    // then initializes the first kept engine, or reports false if none was kept.
    public final void tryEngine(int index, List<TextToSpeech.EngineInfo> engines, MethodChannel.Result result, String defaultEngine) {
        // End of the chain: the parameter engines is the full installed list, while this.engines
        // holds the kept ones. Example: installed [A, B, C], default B, and only A and B support
        // the locale; index 0 appends A to give [A], index 1 inserts B at the front to give [B,
        // A], and index 3 calls initEngine("B"). result is answered only here, once per initTts.
        if (index >= engines.size()) {
            if (this.engines.size() > 0) {
                boolean ret = initEngine(this.engines.get(0).name);
                result.success(ret);
            } else {
                if (tts != null) {
                    tts.shutdown();
                    tts = null;
                }
                result.success(false);
            }
            return;
        }

        // Shuts down the previous probe, or at index 0 the reading instance from listEngines, so
        // only one engine is bound at a time.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }

        TextToSpeech.EngineInfo engine = engines.get(index);
        Context context = this.context;
        // After detach the context is null, so every remaining index is skipped and the chain ends
        // in the branch above.
        if (context == null) {
            this.tryEngine(index + 1, engines, result, defaultEngine);
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            this.tryEngine(index + 1, engines, result, defaultEngine);
            return;
        }

        TextToSpeech.OnInitListener listener = (status) -> {
            this.onEngineChecked(engine, defaultEngine, index, engines, result, status);
        };
        // Construction returns at once; the listener fires later when the engine binds, which
        // continues the recursion asynchronously.
        tts = new TextToSpeech(applicationContext, listener, engine.name);
    }

    /**
     * Engines that passed the locale check, with the default engine moved to the front; rebuilt on
     * each initTts.
     */
    public List<TextToSpeech.EngineInfo> engines;

    /**
     * Called from a probe's init callback. Exceptions are only printed, so one failing engine
     * never stops the chain from reaching the next index.
     */
    private void onEngineChecked(TextToSpeech.EngineInfo engine, String defaultEngine, int index, List<TextToSpeech.EngineInfo> engines, MethodChannel.Result result, int status) {
        try {
            if (isLocaleSupported(locale)) {
                tts.setLanguage(locale);
                if (engine.name.equals(defaultEngine)) {
                    this.engines.add(0, engine);
                } else {
                    this.engines.add(engine);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tryEngine(index + 1, engines, result, defaultEngine);
    }

    public final void listEngines(MethodChannel.Result result) {
        String defaultEngine;
        // Built without an init listener and used only to read the default engine and the
        // installed list.
        tts = new TextToSpeech(context.getApplicationContext(), null);
        defaultEngine = tts.getDefaultEngine();
        final List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        // With no installed engine, false is returned without probing, and the reading instance
        // is shut down.
        if (engines == null || engines.size() == 0) {
            tts.shutdown();
            tts = null;
            result.success(false);
            return;
        }
        this.engines = new ArrayList<>();
        tryEngine(0, engines, result, defaultEngine);
    }

    public final void postEvent(final String method, final Object map) {
        handler.post(() -> notifyChannel(method, map));
    }

    /**
     * Events posted after detach find channel null and are dropped.
     */
    private void notifyChannel(String method, Object map) {
        if (channel != null)
            channel.invokeMethod(method, map);
    }

    /**
     * Only LANG_COUNTRY_AVAILABLE counts; a language-only match or a country-and-variant match
     * returns false.
     */
    public final boolean isLocaleSupported(Locale locale) {
        int result = tts.isLanguageAvailable(locale);
        if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            return true;
        }
        return false;
    }

    /**
     * Returns true once the instance is constructed, before the engine finishes initializing; the
     * real init status only reaches onTtsInit.
     */
    public final boolean initEngine(String engine) {
        if (tts != null) {
            tts.shutdown();
        }
        try {
            Context context = this.context;
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext != null) {
                    tts = new TextToSpeech(applicationContext, initListener, engine);
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * QUEUE_FLUSH drops anything still queued or speaking. The pre-Lollipop overload gets no
     * parameters, so the stream key in params is not passed on.
     */
    public final void speakText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, text);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public final void stopSpeaking() {
        tts.stop();
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "omnie2go.cue/tts");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing context makes any in-flight probe chain skip its remaining engines.
        channel.setMethodCallHandler(null);
        channel = null;
        context = null;
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        switch (call.method) {
            case "initTts":
                listEngines(result);
                break;
            case "speak":
                String text = call.argument("text");
                // Any stream other than music is mapped to the ring stream, e.g. STREAM_VOICE_CALL
                // becomes STREAM_RING. A missing argument makes the int unboxing throw.
                int streamChannel = call.argument("streamChannel");
                if (streamChannel != AudioManager.STREAM_MUSIC) {
                    streamChannel = AudioManager.STREAM_RING;
                }
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamChannel);
                speakText(text);
                result.success(1);
                break;
            case "stop":
                stopSpeaking();
                result.success(1);
                break;
            case "launchTtsSettingPage":
                Intent intent=new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                // Required because context need not be an Activity, and starting an activity from
                // a non-Activity context needs a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result.success(1);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
