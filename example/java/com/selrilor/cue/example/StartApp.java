/*
 * Runs as one Robolectric test that starts the app the way Host prepares it, then replays a text
 * file of channel calls against the running activity. After launch it reports which expected
 * channels have handlers. It then sends each file line through Host.send, lets three seconds of
 * main-looper time pass, and prints the call, its reply and any new calls toward Dart. One counter
 * is shared by both print loops, so each such call prints once, and calls made while the activity
 * is destroyed print at the end.
 */
package com.selrilor.cue.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrilor.cue.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import musicapp.MusicAppBinder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side from a file of
 * channel calls, one a line: channel, method, and optional JSON arguments. It prints each reply
 * and each call native code sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Host.setUpDevice();
        Host.bindOverlayService();
        Host.installMusicApp(new MusicAppBinder());
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        BinaryMessenger messenger = Host.messenger(activity);
        // This is only a check: a channel without a handler prints as MISSING and the run goes on.
        String[] channels = {"omnie2go.cue/main", "omnie2go.cue/location_service/methods",
                "omnie2go.cue/volume_plugin", "omnie2go.cue/tts", "omnie2go.cue/app_launcher",
                "omnie2go.cue/omnie_control", "omnie2go.cue/remind_service",
                "omnie2go.cue/omnie_core", "omnie2go.cue/omnie_core_player"};
        for (String channel : channels) {
            System.out.println("channel " + channel + (messenger.hasHandler(channel) ? " attached" : " MISSING"));
        }
        int seen = 0;
        // The path comes from the system property calls, or else example/calls.txt relative to the
        // working directory.
        String file = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits into at most three parts, so the JSON may hold spaces: "ch m {"a": [1, 2]}"
            // gives ch, m and the whole object. A line of a single token has no parts[1] and
            // throws.
            String[] parts = line.split("\\s+", 3);
            // The third part must be a JSON object, and toJava turns {"a":[1,2]} into a map from a
            // to the list [1, 2]. A line of two tokens sends null arguments.
            Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
            Host.Reply reply = Host.send(activity, parts[0], parts[1], arguments);
            // Lets main-looper work posted up to three seconds ahead run, so delayed replies and
            // calls print under this call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("> " + parts[0] + " " + parts[1] + (arguments == null ? "" : " " + arguments));
            System.out.println("  reply: " + reply);
            // seen is the index of the first call toward Dart not yet printed.
            for (; seen < messenger.dartCalls.size(); seen++) {
                System.out.println("  to Dart: " + messenger.dartCalls.get(seen));
            }
        }
        controller.destroy();
        // Calls made while the activity is torn down print here, without indent.
        for (; seen < messenger.dartCalls.size(); seen++) {
            System.out.println("to Dart: " + messenger.dartCalls.get(seen));
        }
    }

    /**
     * Converts org.json values recursively: objects become HashMap (key order is lost) and arrays
     * become ArrayList. Strings, numbers, booleans and JSONObject.NULL are returned as they are,
     * so a JSON null stays that sentinel rather than Java null.
     */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json;
    }
}
