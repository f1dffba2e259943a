/*
 * Keeps the activity it is constructed with. Its engine callbacks are empty, so it registers no
 * channel when added.
 */
package permission;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registered by MainActivity, which forwards it the results of request codes 3 and 4; no channel
 * or call of its own is named yet.
 */
public class PermissionPlugin implements FlutterPlugin {
    public Activity activity;

    public PermissionPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    /**
     * Receives the permission results MainActivity forwards; this body does nothing with them.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
