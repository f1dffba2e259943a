/*
 * Tests the app launcher channel against packages installed in the shadow package manager. Each
 * package has a label, version and a 4x3 bitmap icon. getApps is sent through the messenger with
 * its own Result and answers later, so the first test polls the main looper until the reply comes.
 * It then checks that the reply arrives on the main thread, that results follow the request order,
 * that unknown packages are dropped and that icons are PNG bytes. The second test puts the plugin
 * on a bare FlutterEngine and holds a getApps batch behind a blocking task on the plugin's
 * executor. It destroys the engine, then checks that the worker ends without an uncaught exception
 * and that no reply is sent.
 */
package app.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.example.Host;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherPluginTest {
    private static final String CH = "omnie2go.cue/app_launcher";

    /**
     * nonLocalizedLabel supplies the label. setApplicationIcon gives each package a real bitmap
     * drawable for the plugin to encode.
     */
    private static void install(String name, String label, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(name,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void getAppsAnswersFoundAppsInRequestOrderOnTheMainThread() throws Exception {
        install("com.example.b", "Bee", "2.0", 20);
        install("com.example.a", "Ay", "1.0", 10);
        MainActivity activity = Host.launch(new Intent()).get();
        Object[] answer = new Object[2];
        // The call goes straight to the messenger, with a Result that records the answer and the
        // thread it ran on, because the answer is posted back later instead of arriving within
        // Host.send.
        Host.messenger(activity).send(CH, "getApps",
                Map.of("packages", List.of("com.example.b", "no.such.app", "com.example.a")), new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = result;
                        answer[1] = Thread.currentThread();
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        // Polls for up to about 10 seconds (1000 rounds of 10 ms), idling the main looper each
        // round so a reply posted there can run, and stops as soon as a result is recorded.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reply must run on the main looper's thread, not on the worker that built it.
        assertEquals(Looper.getMainLooper().getThread(), answer[1]);
        List<Map<String, Object>> apps = (List<Map<String, Object>>) answer[0];
        // Three packages were asked for and one is unknown, so two maps come back, in request
        // order (b, then a) rather than install order.
        assertEquals(2, apps.size());
        Map<String, Object> bee = apps.get(0);
        assertEquals(Arrays.asList("Bee", "com.example.b", "2.0", 20),
                Arrays.asList(bee.get("label"), bee.get("package"), bee.get("versionName"), bee.get("versionCode")));
        assertEquals("com.example.a", apps.get(1).get("package"));
        byte[] icon = (byte[]) bee.get("icon");
        // The icon bytes begin with the PNG signature, 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));

        assertEquals(apps.get(1).get("label"),
                ((Map<?, ?>) Host.send(activity, CH, "getAppInfoByPackageName", Map.of("package", "com.example.a")).value).get("label"));
        // An unknown package answers null rather than an error, and isAppInstalled answers false
        // for it.
        assertNull(Host.send(activity, CH, "getAppInfoByPackageName", Map.of("package", "no.such.app")).value);
        assertEquals(true, Host.send(activity, CH, "isAppInstalled", Map.of("package", "com.example.b")).value);
        assertEquals(false, Host.send(activity, CH, "isAppInstalled", Map.of("package", "no.such.app")).value);
    }

    @Test
    public void batchStillQueuedWhenTheEngineDetachesEndsWithoutCrashing() throws Exception {
        // Unlike Host.launch, the plugin is attached to a separately created FlutterEngine, so
        // that engine can be destroyed mid-batch.
        AppLauncherPlugin plugin = new AppLauncherPlugin(Host.launch(new Intent()).get());
        FlutterEngine engine = new FlutterEngine();
        engine.getPlugins().add(plugin);
        List<Throwable> crashes = new ArrayList<>();
        Thread[] worker = new Thread[1];
        // The factory remembers the worker thread so the test can join it, and collects any
        // uncaught exception into crashes.
        plugin.executor.threadPool.setThreadFactory(task -> {
            worker[0] = new Thread(task);
            worker[0].setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            return worker[0];
        });
        CountDownLatch detached = new CountDownLatch(1);
        // This first task blocks the worker on the latch, so the getApps batch stays queued behind
        // it until the engine is gone.
        plugin.executor.execute(() -> {
            try {
                detached.await();
            } catch (InterruptedException e) {
            }
        });
        Host.Reply reply = new Host.Reply();
        engine.getDartExecutor().getBinaryMessenger().send(CH, "getApps", Map.of("packages", List.of()), reply);
        // The engine is destroyed while the batch is still queued. Only then is the worker
        // released.
        engine.destroy();
        detached.countDown();
        // Shutting down and awaiting termination lets the queued batch run to the end, and joining
        // the worker makes sure crashes is complete before it is checked.
        plugin.executor.threadPool.shutdown();
        assertTrue(plugin.executor.threadPool.awaitTermination(10, TimeUnit.SECONDS));
        worker[0].join();
        assertEquals(List.of(), crashes);
        // Nothing fails, and the destroyed engine's caller never gets a reply.
        assertEquals("none", reply.kind);
    }
}
