/*
 * Tests the music-control channel that relays actions and queries to a music app bound as a
 * service. Host.installMusicApp supplies the binder, and a subclass records each action it
 * performs. The tests check that a plain action does not bind anything, and that of several queued
 * enableMode requests only the latest runs once the bind completes. They also check that unBind
 * answers and unbinds, including a bind still pending, and that queries left waiting are answered
 * when dropped, after unBind, or at once when the app cannot be bound.
 */
package app.music.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.example.Host;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import musicapp.MusicAppBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicControlPluginTest {
    private static final String CH = "omnie2go.cue/omnie_control";

    @Test
    public void musicAppIsBoundOnDemandAndOnlyTheLatestDeferredRequestRuns() {
        List<String> performed = new ArrayList<>();
        MusicAppBinder musicApp = new MusicAppBinder() {
            @Override
            public void performAction(String action) {
                // Actions are recorded before delegating, so performed shows exactly which
                // requests reached the music app.
                performed.add(action);
                super.performAction(action);
            }
        };
        Host.installMusicApp(musicApp);
        MainActivity activity = Host.launch(new Intent()).get();
        BinaryMessenger messenger = Host.messenger(activity);

        assertEquals("success", Host.send(activity, CH, "callAction", Map.of("action", "play")).kind);
        // A callAction without enableMode answers success but leaves no service connection bound.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        // Both requests are sent before the bind completes, and only "next" runs after the idle,
        // so the earlier queued "play" is dropped.
        messenger.send(CH, "callAction", Map.of("action", "play", "enableMode", true), new Host.Reply());
        messenger.send(CH, "callAction", Map.of("action", "next", "enableMode", true), new Host.Reply());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("next"), performed);
        Host.send(activity, CH, "callAction", Map.of("action", "pause"));
        // The state query answers "pause", the action just sent.
        assertEquals("pause", Host.send(activity, CH, "getSomething", Map.of("action", "state")).value);

        assertEquals("success", Host.send(activity, CH, "unBind", null).kind);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Host.Reply reply = new Host.Reply();
        messenger.send(CH, "getSomething", Map.of("action", "state"), reply);
        // After unBind, a query is not answered at once. It is answered only once the main looper
        // runs, still with "pause".
        assertEquals("none", reply.kind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pause", reply.value);
        assertEquals("notImplemented", Host.send(activity, CH, "noSuchMethod", null).kind);
    }

    @Test
    public void droppedQueriesAreAnsweredAndABindStillPendingIsUnbound() {
        Host.installMusicApp(new MusicAppBinder());
        BinaryMessenger messenger = Host.messenger(Host.launch(new Intent()).get());
        Host.Reply first = new Host.Reply();
        Host.Reply second = new Host.Reply();
        messenger.send(CH, "getSomething", Map.of("action", "state"), first);
        messenger.send(CH, "getSomething", Map.of("action", "state"), second);
        // The first query is answered as soon as the second one is queued. unBind then answers the
        // second and unbinds the connection that was still pending.
        assertEquals("success", first.kind);
        messenger.send(CH, "unBind", null, new Host.Reply());
        assertEquals("success", second.kind);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void queryIsAnsweredAtOnceWithoutTheMusicApp() {
        // Makes the bind action fail, so a query is answered immediately instead of waiting for a
        // connection.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.drive3s.bind");
        MainActivity activity = Host.launch(new Intent()).get();
        assertEquals("success", Host.send(activity, CH, "getSomething", Map.of("action", "state")).kind);
    }
}
