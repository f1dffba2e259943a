/*
 * Keeps the activity it is built with. Its engine attach and detach do nothing, so adding it to an
 * engine registers no channel.
 */
package battery;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registered by MainActivity; no channel or call of its own is named yet.
 */
public class BatteryPlugin implements FlutterPlugin {
    public Activity activity;

    public BatteryPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
