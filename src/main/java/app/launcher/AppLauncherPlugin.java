/*
 * Answers Flutter method-channel calls about installed Android packages, giving each one's label,
 * package name, PNG icon bytes, version name and version code. For "getApps", the lookups run on a
 * single background worker, and the answer is posted back on the UI thread.
 * "getAppInfoByPackageName" and "isAppInstalled" answer on the calling thread. The activity field
 * is shared state that is cleared on detach, and onMethodCall reads it directly, so it must be set
 * when a call arrives.
 */
package app.launcher;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLauncherPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public Activity activity;
    /**
     * There is one worker thread, so batch requests run one after another in the order they
     * arrive.
     */
    public final SingleThreadRunner executor;
    public MethodChannel channel;

    public AppLauncherPlugin(Activity activity) {
        this.activity = activity;
        this.executor = new SingleThreadRunner();
    }
    /**
     * Encodes into an in-memory stream and returns all the bytes written.
     */
    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Names that are not found are skipped, so the reply can be shorter than the request: ["a",
     * "missing", "b"] yields two maps, in input order.
     */
    private void fetchAppInfos(List<String> packages, PackageManager packageManager, MethodChannel.Result result) {
        List<Map<String, Object>> apps = new ArrayList<>();
        for (String packageName : packages) {
            Map<String, Object> appInfo = getAppInfo(packageManager, packageName);
            if (appInfo != null) {
                apps.add(appInfo);
            }
        }

        // If the plugin was detached meanwhile or the activity is finishing, the result is never
        // answered.
        Activity activity = this.activity;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> result.success(apps));
        }
    }

    /**
     * The bitmap takes the drawable's intrinsic size, and setBounds makes the drawing fill the
     * whole canvas.
     */
    public final Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when the package is not found, and that null reaches the caller as the channel
     * reply.
     */
    public final Map<String, Object> getAppInfo(PackageManager packageManager, String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            Map<String, Object> app = new HashMap<>();
            app.put("label", packageInfo.applicationInfo.loadLabel(packageManager).toString());
            app.put("package", packageInfo.packageName);
            app.put("icon", compressBitmap(drawableToBitmap(packageManager.getApplicationIcon(packageInfo.packageName)), Bitmap.CompressFormat.PNG, 100));
            app.put("versionName", packageInfo.versionName);
            app.put("versionCode", packageInfo.versionCode);
            return app;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // This channel name has to match the one used on the Dart side.
        channel = new MethodChannel(binding.getBinaryMessenger(), "omnie2go.cue/app_launcher");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Once the handler is removed, no new calls reach this instance, and nulling activity
        // makes pending batches skip their reply.
        channel.setMethodCallHandler(null);
        channel = null;
        activity = null;
        // Batches already queued still run; the worker thread ends after the last one.
        executor.threadPool.shutdown();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getApps":
                // The PackageManager is taken on the calling thread before the work moves to the
                // worker.
                final PackageManager packageManager = activity.getPackageManager();
                List<String> packages = call.argument("packages");
                // If the "packages" argument is missing, it is treated as empty, and the reply is
                // an empty list.
                if (packages == null) {
                    packages = new ArrayList<>();
                }
                // This copy is needed because the lambda can only capture an effectively final
                // variable.
                final List<String> finalPackages = packages;
                executor.execute(() -> fetchAppInfos(finalPackages, packageManager, result));
                break;

            case "getAppInfoByPackageName":
                PackageManager pm = activity.getPackageManager();
                String packageName = call.argument("package");
                // Loading and PNG-encoding the icon happen here on the calling thread, not on the
                // worker.
                Map<String, Object> appInfo = getAppInfo(pm, packageName);
                result.success(appInfo);
                break;
            case "isAppInstalled":
                String appPackageName = call.argument("package");
                boolean installed = false;
                try {
                    PackageManager appPackageManager = activity.getPackageManager();
                    PackageInfo packageInfo = appPackageManager.getPackageInfo(appPackageName, 0);
                    // getPackageInfo throws when the package is absent, and any exception leaves
                    // installed false.
                    installed = packageInfo != null;
                } catch (Exception e) {
                }
                result.success(installed);
                break;
        }
    }
}
