/*
 * Robolectric tests of OverlayService and its windows, driven through the omnie_core channel as
 * the Dart side would drive them. setUp binds the service, launches MainActivity and calls
 * startService, so every test begins with a running service that the plugin knows. Helpers play
 * the system's part: they deliver the close intent the service starts, fake the running-service
 * list, send Bluetooth broadcasts and dispatch touches to the overlay. Results are read from the
 * window manager shadow's list of added views, the started activity and service intents, and the
 * calls recorded on the messenger toward Dart.
 */
package com.selrilor.cue.omnie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.music.plugin.OverlayPlugin;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.R;
import com.selrilor.cue.example.Host;
import com.selrilor.cue.omnie.control.filter.FilterView;
import com.selrilor.cue.widgets.CustomToggleView;

import floating.FloatingBall;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import panel.ControlPanel;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Channel of the overlay calls, as opposed to the main channel tested in MainActivityTest.
     */
    static final String CORE = "omnie2go.cue/omnie_core";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<OverlayService> controller;
    MainActivity activity;
    OverlayService service;

    @Before
    public void setUp() {
        // The service is bound before the activity launches, and startService is called only after
        // both exist. controller.get() then gives the same instance the plugin holds, as the first
        // test asserts.
        controller = Host.bindOverlayService();
        activity = Host.launch(null).get();
        call("startService");
        service = controller.get();
        // Without this clear, the first getNextStartedService would return the bind instead of an
        // intent caused by the test.
        shadowOf(app).clearStartedServices(); // the bind is recorded as a start
    }

    /** Sends a call on omnie_core with the given key, value pairs as its arguments. */
    Host.Reply call(String method, Object... pairs) {
        // Arguments come as alternating key and value, so call("setDis", "dis", 300.0) sends
        // {dis=300.0}. No pairs gives an empty map, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return Host.send(activity, CORE, method, args);
    }

    List<View> windows() {
        // Every view currently added to the window manager, in order. Tests compare sizes or
        // membership to tell which overlays are up.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Plays the system: delivers the started close intent and destroys the service it stopped. */
    void deliverClose() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails unless the next started service intent is the close request, which is how every
        // close path is observed.
        assertEquals("ACTION_CLOSE_SERVICE", intent.getAction());
        controller.withIntent(intent).startCommand(0, 1);
        // The service is destroyed only if it stopped itself while handling the intent, as the
        // system would do.
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
        }
    }

    void showOverlay() {
        // notGoHomePage true shows the overlay without sending the user home or relaunching a
        // stored app, so no activity start follows.
        call("enableOverlay", "visible", true, "notGoHomePage", true);
    }

    @Test
    public void startServiceShowsNotificationWhoseActionClosesEverything() throws Exception {
        // startService must have put this very instance into the plugin's singleton.
        assertSame(service, OverlayPlugin.getInstance().overlayService);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Omnie CUE", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("點選我關閉", notification.extras.getString(Notification.EXTRA_TEXT));
        List<View> before = new ArrayList<>(windows());
        ShadowSettings.setCanDrawOverlays(true);
        showOverlay();
        tap();
        call("setGoBackViewVisible", "visible", true);
        // Three new windows are expected: the overlay, the panel opened by the tap, and the
        // floating ball.
        assertEquals(before.size() + 3, windows().size());

        // Sending the notification's content intent must start the close intent. After it is
        // delivered, the activity finishes, every added window is gone and no notification is
        // left.
        notification.contentIntent.send();
        deliverClose();
        assertTrue(activity.isFinishing());
        assertEquals(before, windows());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void enableOverlayShowsItGoesHomeAndOpensTheStoredAppLater() throws Exception {
        ComponentName nav = new ComponentName("com.example.nav", "com.example.nav.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(nav);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(nav, launcher);
        // The stored package name picks which launcher activity is opened later.
        prefs().putString("APP_ENABLE_BACK_OPEN_PACKAGENAME", "com.example.nav").commit();

        call("enableOverlay", "visible", true, "notGoHomePage", false);
        View overlay = service.overlayWindow.rootView;
        assertTrue(windows().contains(overlay));
        // Showing the overlay must also ask Dart to enable GPS.
        assertEquals("enableGps", lastDartCall());
        // With notGoHomePage false, the first activity started is the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The stored app is launched 2000 ms later: nothing has started at 1900 ms, and it has
        // started after 100 ms more.
        idle(1900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(100);
        assertEquals(nav, shadowOf(app).getNextStartedActivity().getComponent());

        // An onResume from the app hides the overlay. Showing it again with notGoHomePage true
        // starts no activity.
        call("onResume");
        assertFalse(windows().contains(overlay));
        showOverlay();
        assertTrue(windows().contains(overlay));
        assertNull(shadowOf(app).getNextStartedActivity());
        call("enableOverlay", "visible", false, "notGoHomePage", true);
        assertFalse(windows().contains(overlay));
    }

    @Test
    public void overlayContentFollowsTheCalls() {
        showOverlay();
        EventOverlay o = service.overlayWindow;
        // Type 2 shows the limit, title and distance views, which the setLimitData and setDis
        // calls below fill in.
        assertEquals("success", call("setShowType", "type", 2).kind);
        assertEquals("notImplemented", call("noSuchMethod").kind);
        call("setLimitData", "title", "區間測速", "limit", 90, "lowLimit", 60);
        assertEquals("區間測速", o.titleView.title);
        assertEquals(90, o.speedLimitView.limit);
        assertEquals(60, o.lowLimitView.limit);
        assertEquals(View.VISIBLE, o.lowLimitView.getVisibility());
        // A limit event without lowLimit hides the low-limit ring.
        call("setLimitData", "title", "固定式", "limit", 70);
        assertEquals(View.GONE, o.lowLimitView.getVisibility());

        // Distance text is the metres with an "m" suffix. At 300 it is white, at 250 it turns
        // #ff5d37, and a negative distance hides it.
        call("setDis", "dis", 300.0);
        assertEquals("300m", o.distanceText.text);
        assertEquals(Color.WHITE, o.distanceText.textColor);
        call("setDis", "dis", 250.0);
        assertEquals(Color.parseColor("#ff5d37"), o.distanceText.textColor);
        call("setDis", "dis", -1.0);
        assertEquals(View.GONE, o.distanceText.getVisibility());

        call("setUiScale", "scale", 1.0);
        // Scale 1.0 sizes the limit view to a third of the shorter screen side. For example, 1080
        // by 1920 gives 360.
        assertEquals(Math.min(o.screenWidth, o.screenHeight) / 3, o.speedLimitView.getLayoutParams().width);
        // Background colours for which = 0, 1 and 2: transparent, translucent white and
        // translucent black.
        int[] backs = {Color.TRANSPARENT, 0xCCFFFFFF, 0xCC000000};
        for (int which = 0; which < 3; which++) {
            call("setUiBackColor", "which", which);
            assertEquals(backs[which], o.cardView.getCardBackgroundColor().getDefaultColor());
        }
        call("setTitleColor", "color", "#00ff00");
        call("setTitle", "title", "88");
        assertEquals(Color.GREEN, o.speedText.textColor);
        assertEquals("88", o.speedText.text);
    }

    @Test
    public void sameLowLimitShowsItsRingAgainAfterAnEventWithoutOne() {
        showOverlay();
        call("setShowType", "type", 1);
        call("setLimitData", "title", "固定式", "limit", 90, "lowLimit", 60);
        call("setLimitData", "title", "固定式", "limit", 90);
        // Repeating the earlier low limit after an event without one must not be skipped as
        // unchanged, or the ring would stay hidden.
        call("setLimitData", "title", "固定式", "limit", 90, "lowLimit", 60);
        assertEquals(View.VISIBLE, service.overlayWindow.lowLimitView.getVisibility());
    }

    @Test
    public void tapOpensThePanelWhoseTogglesAndButtonsWork() throws Exception {
        // Answers getSettingRemind with normal road off and highway surface on, so the toggles
        // start in a known state.
        Host.messenger(activity).setDartHandler((channel, c, reply) -> {
            if (c.method.equals("getSettingRemind")) {
                reply.success("EVENT_REMIND_SIMPLE_ROAD(false)&EVENT_REMIND_HIGHWAY_SURFACE(true)");
            }
        });
        showOverlay();
        tap();
        ControlPanel panel = service.controlPanel;
        FilterView filter = panel.filterView;
        assertTrue(windows().contains(panel.view));
        assertFalse(filter.normalRoad.selected);
        assertEquals(View.VISIBLE, filter.normalRoad.getVisibility());

        // Clicking highway flips it from true to false and reports the new value to Dart as JSON.
        filter.highway.cardView.performClick();
        assertEquals("{\"name\":\"EVENT_REMIND_HIGHWAY_SURFACE\",\"bool\":false}", lastDart().call.arguments);
        panel.view.findViewById(R.id.btn_open_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A tap while the panel is open closes it, and the next tap reopens it before its close
        // button is tested.
        tap();
        assertFalse(windows().contains(panel.view));
        tap();
        panel.view.findViewById(R.id.btn_close).performClick();
        deliverClose();
        assertTrue(activity.isFinishing());
        assertFalse(windows().contains(panel.view));
    }

    @Test
    public void goBackBallNeedsThePermissionOpensTheAppAndItsMenuHidesIt() throws Exception {
        call("setGoBackViewVisible", "visible", true);
        // Without overlay permission the ball is not created at all.
        assertNull(service.floatingBall);
        ShadowSettings.setCanDrawOverlays(true);
        call("setGoBackViewVisible", "visible", true);
        FloatingBall ball = service.floatingBall;
        assertTrue(windows().contains(ball.view));
        // Mode 1 marks the ball view as activated.
        call("setGoBackViewMode", "mode", 1);
        assertTrue(ball.view.isActivated());

        ball.view.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A long click opens the menu. Its close button removes both the menu and the ball, and a
        // later show followed by a hide leaves the ball absent.
        ball.view.performLongClick();
        View menu = service.floatingMenu.view;
        assertTrue(windows().contains(menu));
        menu.findViewById(R.id.btn_close).performClick();
        assertFalse(windows().contains(menu));
        assertFalse(windows().contains(ball.view));
        call("setGoBackViewVisible", "visible", true);
        call("setGoBackViewVisible", "visible", false);
        assertFalse(windows().contains(ball.view));
    }

    @Test
    public void listedBluetoothDeviceStartsTheAppAndItsDisconnectClosesTheService() {
        // The preference holds comma-separated addresses, and the second one here is the
        // connecting car.
        prefs().putString("APP_AUTO_ENABLE_BT_VALUE", "AA:BB:CC:DD:EE:01,00:11:22:33:44:55").commit();
        BluetoothDevice car = device("00:11:22:33:44:55", "Car");
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // A listed device's connection opens MainActivity with bt_enable set to true.
        assertTrue(start.getBooleanExtra("bt_enable", false));

        // Disconnect only closes the service when the system reports it as running.
        setRunning();
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        deliverClose();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothReceiverIgnoresUnlistedAndNamelessDevicesAndARunningService() {
        prefs().putString("APP_AUTO_ENABLE_BT_VALUE", "00:11:22:33:44:55").commit();
        // Neither an unlisted address nor a listed device with no name may start the activity.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:66", "Other"));
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        setRunning();
        // Once the service is running, a listed device connecting starts nothing more.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", "Car"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A disconnect from an unlisted device must not send the close intent.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:11:22:33:44:66", "Other"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void overlayPermissionChangeShowsTheOverlayOnTheNextResume() {
        assertEquals(false, call("isOverlayCanUse").value);
        call("requstOverlayEnableSetting");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this app through a package URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Allowing the overlay app-op must bring MainActivity back to the front.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The first onResume after permission is granted shows the overlay and asks Dart to enable
        // GPS. The next onResume hides it, as in the home test above.
        assertEquals("success", call("onResume").kind);
        assertTrue(service.isOverlayShowing());
        assertEquals("enableGps", lastDartCall());
        assertEquals(true, call("isOverlayCanUse").value);
        call("onResume");
        assertFalse(service.isOverlayShowing());
    }

    @Test
    public void setShowTypeShowsThePanelsOfEachMode() {
        showOverlay();
        EventOverlay o = service.overlayWindow;
        String[] shown = {"", "LTD", "LTD", "LTD", "DI", "DI", "DA", "DV", "DI", "DI", "DI"};
        int[] image = {0, 0, 0, 0, R.drawable.ic_danger, R.drawable.ic_sky_eye, 0, 0, R.drawable.ic_camera, R.drawable.ic_noise, R.drawable.ic_sky_eye};
        String[] animals = {"mammal", "turtle", "butterfly", "bird", "crab", "frog", "otter", "macaque"};
        // Mode 0 runs last, so the loop also checks that it hides everything while keeping the
        // values taken earlier.
        for (int mode : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0}) {
            call("setShowType", "type", mode);
            String visible = (o.speedLimitView.getVisibility() == View.VISIBLE ? "L" : "")
                    + (o.titleView.getVisibility() == View.VISIBLE ? "T" : "")
                    + (o.distanceText.getVisibility() == View.VISIBLE ? "D" : "")
                    + (o.imageView.getVisibility() == View.VISIBLE ? "I" : "")
                    + (o.animalView.getVisibility() == View.VISIBLE ? "A" : "")
                    + (o.intervalView.getVisibility() == View.VISIBLE ? "V" : "");
            assertEquals("mode " + mode, shown[mode], visible);
            if (image[mode] != 0) {
                assertEquals(image[mode], shadowOf(o.imageView.getDrawable()).getCreatedFromResId());
            }
            call("setAnimalData", "type", animals[mode % 8]);
            call("setIntervalData", "limit", 60, "sec", 10, "calSec", 20, "needSec", 30, "needResonableSec", 40, "color", "#FF0000", "lowLimit", mode);
            call("setLimitData", "title", "流動式", "limit", mode + 20);
            // each is taken only in its own modes and kept after
            assertEquals(mode >= 6 || mode == 0 ? R.drawable.ic_animal_otter : 0, o.animalView.bitmapResId);
            // Interval data is only taken in mode 7, where lowLimit is 7, so it reads -1 before
            // then and 7 after.
            assertEquals(mode >= 7 || mode == 0 ? 7 : -1, o.intervalView.rightValue);
            // Limits are only taken in modes 1 to 3, as mode + 20. The last one, 23 from mode 3,
            // is kept in every later mode.
            assertEquals(mode >= 1 && mode <= 3 ? mode + 20 : 23, o.speedLimitView.limit);
        }
    }

    @Test
    public void dragStaysOnScreenAndThePositionOutlivesTheService() {
        showOverlay();
        EventOverlay o = service.overlayWindow;
        View root = o.rootView;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging far past the top-left corner clamps the window to 0,0, and far past the
        // bottom-right corner clamps it to the screen size minus the view size.
        touch(MotionEvent.ACTION_MOVE, -5000, -5000);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        touch(MotionEvent.ACTION_MOVE, 5000, 5000);
        int x = o.screenWidth - root.getWidth();
        int y = o.screenHeight - root.getHeight();
        params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);
        touch(MotionEvent.ACTION_UP, 5000, 5000);
        // Releasing after a drag must not count as a tap, so no panel is opened.
        assertNull(service.controlPanel);

        controller.destroy();
        // A fresh overlay built after the service is destroyed restores the dragged position,
        // allowing 1 pixel of rounding.
        EventOverlay next = new EventOverlay(app);
        assertEquals(x, next.layoutParams.x, 1);
        assertEquals(y, next.layoutParams.y, 1);
    }

    @Test
    public void syncStateReadsEachKeyAndLeavesTogglesHiddenWithoutAReply() {
        // Each key takes the value in brackets. "(0)" counts as false, OTHER is ignored and the
        // trailing "&" is tolerated.
        String[] reply = {"EVENT_REMIND_SIMPLE_ROAD(true)&EVENT_REMIND_ELEVATED_ROAD(false)&EVENT_REMIND_PROVINCIAL_EXPRESSWAY(0)"
                + "&EVENT_REMIND_HIGHWAY_SURFACE(true)&EVENT_REMIND_HIGHWAY_ELEVATED(false)&OTHER(false)&"};
        Host.messenger(activity).setDartHandler((channel, c, r) -> {
            // Calls sent without a reply callback are skipped. Once reply[0] is null, every reply
            // becomes an error.
            if (r == null) {
                return;
            } else if (reply[0] == null) {
                r.error("x", "y", null);
            } else {
                r.success(reply[0]);
            }
        });
        showOverlay();
        tap();
        FilterView f = service.controlPanel.filterView;
        CustomToggleView[] toggles = {f.normalRoad, f.elevatedRoad, f.provincialExpressway, f.highway, f.highwayElevated};
        boolean[] selected = {true, false, false, true, false};
        for (int i = 0; i < 5; i++) {
            assertEquals(selected[i], toggles[i].selected);
            assertEquals(View.VISIBLE, toggles[i].getVisibility());
        }
        // This tap closes the panel. The next one reopens it against the error reply, which must
        // leave every toggle invisible.
        tap();
        reply[0] = null;
        tap();
        for (CustomToggleView toggle : toggles) {
            assertEquals(View.INVISIBLE, toggle.getVisibility());
        }
    }

    @Test
    public void orientationChangeRefreshesTheOverlayDismissesThePanelAndRelaysTheFilter() {
        ShadowSettings.setCanDrawOverlays(true);
        call("setGoBackViewVisible", "visible", true);
        showOverlay();
        tap();
        EventOverlay o = service.overlayWindow;
        FilterView f = service.controlPanel.filterView;
        // The filter holds 2 children in portrait and 5 after the switch to landscape.
        assertEquals(2, f.container.getChildCount());
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration broadcast must dismiss the panel, swap the screen sizes and leave the
        // floating ball in place.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows().contains(service.controlPanel.view));
        assertEquals(5, f.container.getChildCount());
        assertTrue(o.screenWidth > o.screenHeight);
        assertTrue(windows().contains(service.floatingBall.view));
    }

    SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    void idle(long millis) {
        // Advances the main looper's clock by this amount, running any work posted within that
        // time, such as the delayed app launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    BinaryMessenger.DartCall lastDart() {
        // The most recent call made from native code toward Dart.
        List<BinaryMessenger.DartCall> calls = Host.messenger(activity).dartCalls;
        return calls.get(calls.size() - 1);
    }

    String lastDartCall() {
        return lastDart().call.method;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        service.overlayWindow.rootView.dispatchTouchEvent(event);
        event.recycle();
        // Runs the work posted by the touch before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A single tap, well after any earlier one. */
    void tap() {
        // One second of idle keeps this tap from pairing with an earlier one.
        idle(1000);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    void broadcast(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the receivers so that any start they cause is recorded before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system: lists OverlayService among the running services. */
    void setRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OverlayService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }
}
