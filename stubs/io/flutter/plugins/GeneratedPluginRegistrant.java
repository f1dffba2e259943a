/*
 * Stand-in for Flutter's generated registrant: the Dart half lists no packaged plugins here, so it
 * registers nothing.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
