/*
 * Foreground service that owns the floating windows (the event overlay, control panel, floating
 * ball and its menu) together with a screen-state monitor and a location service. A client binds
 * through LocalBinder, receives the service object itself and drives the windows through the
 * setter methods; overlay setters do nothing until setOverlayVisible(true, ...) has created the
 * overlay. onCreate posts the ongoing notification and starts the monitor and location service,
 * and onDestroy releases each component and removes the notification. Closing, whether from the
 * notification or the control panel, goes through an ACTION_CLOSE_SERVICE start intent, so that
 * onStartCommand can run the close listener before stopSelf.
 */
package com.selrilor.cue.omnie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import app.location.LocationService;
import app.security.ScreenStateMonitor;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.R;

import floating.FloatingBall;
import floating.FloatingMenu;

import panel.ControlPanel;

import util.SignatureUtils;

public class OverlayService extends Service {

    /**
     * Fired from onStartCommand when the close action arrives, just before the service stops
     * itself. Only one listener is held at a time.
     */
    public interface CloseListener{
        void onClose();
    }

    public FloatingMenu floatingMenu;
    public FloatingBall floatingBall;
    public LocationService locationService;
    public NotificationManager notificationManager;
    /**
     * Created lazily by setOverlayVisible and kept after it is hidden. While it is null, every
     * overlay setter does nothing.
     */
    public EventOverlay overlayWindow;

    public ScreenStateMonitor screenStateMonitor;

    public ControlPanel controlPanel;
    public CloseListener closeListener;

    /**
     * Created on the first bind and returned to every later bind.
     */
    public Binder binder;

    /**
     * In-process binder: getService hands out this service instance directly, so callers invoke
     * its methods as ordinary calls in the same process.
     */
    public class LocalBinder extends Binder {
        public OverlayService getService() {
            return OverlayService.this;
        }
    }

    private void onToggleClicked(View v) {
        toggleControlPanel();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start an
     * activity in.
     */
    private void openAppFromPanel(View view) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        try{
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e){
            e.printStackTrace();
        }
    }

    /**
     * Rather than stopping directly, this sends the close action to the service itself. The same
     * onStartCommand path then runs the close listener and stopSelf.
     */
    private void closeService(View view) {
        Intent i = new Intent(this, OverlayService.class);
        i.setAction("ACTION_CLOSE_SERVICE");
        PendingIntent pi;
        pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e){
            e.printStackTrace();
        }
    }

    /**
     * The menu is built once and reused. Closing it hides both the ball and the menu.
     */
    private boolean showFloatingMenu(View view) {
        if (this.floatingMenu==null) {
            this.floatingMenu = new FloatingMenu(this);
            this.floatingMenu.setOnCloseListener(this::closeMenus);
        }
        this.floatingMenu.show();
        return true;
    }

    /**
     * Hides rather than releases, so both windows can be shown again. Only onDestroy releases
     * them.
     */
    private void closeMenus(View view) {
        if (this.floatingBall!=null)
            this.floatingBall.hide();
        if (this.floatingMenu!=null)
            this.floatingMenu.hide();
    }

    private void openMainActivity(View view) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        try{
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e){
            e.printStackTrace();
        }
    }

    /**
     * Called by the screen-state monitor. Each window that exists reacts, and the control panel
     * receives the new orientation when it is dismissed.
     */
    private void onOrientationChanged(int orientation) {
        if (overlayWindow!=null)
            overlayWindow.postRefresh();
        if (controlPanel!=null)
            controlPanel.dismiss(orientation);
        if (floatingBall!=null)
            floatingBall.onOrientationChanged();
    }

    @Override
    public IBinder onBind(Intent intent){
        if (this.binder==null)
            this.binder = new OverlayService.LocalBinder();
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        startScreenStateMonitor();
        this.locationService = new LocationService(this);
    }

    @Override
    public void onDestroy() {
        // Each component is released and its field set to null, so any later call on this instance
        // finds null and skips it. The notification is removed last.
        super.onDestroy();
        if (this.screenStateMonitor!=null) {
            this.screenStateMonitor.stop();
            this.screenStateMonitor = null;
        }
        if (overlayWindow!=null) {
            overlayWindow.saveAndRelease();
            overlayWindow = null;
        }
        if (controlPanel!=null){
            controlPanel.destroy();
            controlPanel = null;
        }
        if (floatingBall!=null) {
            floatingBall.release();
            floatingBall = null;
        }
        if (floatingMenu!=null) {
            floatingMenu.release();
            floatingMenu = null;
        }
        if (this.locationService!=null) {
            this.locationService.release();
            this.locationService = null;
        }
        removeNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a non-empty ACTION_CLOSE_SERVICE action is acted on. A null intent or any other
        // action just returns.
        if (intent!=null){
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)){
                if ("ACTION_CLOSE_SERVICE".equals(action)){
                    if (closeListener!=null){
                        closeListener.onClose();
                    }
                    stopSelf();
                }
            }
        }
        // With START_NOT_STICKY, if the process is killed, the system does not recreate the
        // service until it is started again.
        return Service.START_NOT_STICKY;
    }

    public final void startForegroundNotification() {
        // One string serves as the channel id, the channel name and the notification title.
        String channelId="Omnie CUE";
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. On earlier versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder
                .setSmallIcon(R.drawable.omnicue_logo_noti)
                .setContentTitle(channelId)
                .setContentText("點選我關閉");
        // Tapping the notification delivers the close action to onStartCommand.
        Intent i = new Intent(this, OverlayService.class);
        i.setAction("ACTION_CLOSE_SERVICE");
        PendingIntent pi;
        // From Android S a PendingIntent must state its mutability, so that branch passes
        // FLAG_MUTABLE. Earlier versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pi);
        builder.setOngoing(true);
        Notification notification = builder.build();
        // The same notification id is used here and in removeNotification, so changing one without
        // the other leaves the notification behind.
        startForeground(101010001, notification);
        notificationManager.notify(101010001, notification);
    }

    public final void removeNotification() {
        // Passing true removes the foreground notification as well. The cancel then clears the id
        // posted with notify, and is skipped if the manager was never obtained.
        stopForeground(true);
        if (notificationManager!=null)
            notificationManager.cancel(101010001);
    }

    public void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    /**
     * Guarded so that repeated calls never start a second monitor. The orientation listener is
     * attached after start.
     */
    public final void startScreenStateMonitor() {
        if (this.screenStateMonitor==null) {
            this.screenStateMonitor = new ScreenStateMonitor(this);
            this.screenStateMonitor.start();
            this.screenStateMonitor.setOrientationListener(this::onOrientationChanged);
        }
    }

    /**
     * The panel is built once with its open-app and close callbacks. Each call then flips it
     * between shown and hidden.
     */
    public final void toggleControlPanel() {
        if (controlPanel==null){
            controlPanel = new ControlPanel(this);
            controlPanel.setOnOpenAppListener(this::openAppFromPanel);
            controlPanel.setOnCloseListener(this::closeService);
        }

        if (controlPanel.isShowing()) {
            controlPanel.hide();
        } else {
            controlPanel.show();
        }
    }

    /**
     * Returns false both when no overlay has been created and when it exists but is not attached.
     */
    public boolean isOverlayShowing() {
        if (overlayWindow!=null)
            return overlayWindow.isAttached();
        return false;
    }

    public void updateOverlayItem(String title, int limit, int lowLimit) {
        if (overlayWindow!=null)
            overlayWindow.postTitle(title, limit, lowLimit);
    }

    public void setOverlayScale(double scale) {
        if (overlayWindow!=null)
            overlayWindow.postScale(scale);
    }

    public void setOverlayColor(int color) {
        if (overlayWindow!=null)
            overlayWindow.postSpeedColor(color);
    }

    public void setOverlayTitle(String title) {
        if (overlayWindow!=null)
            overlayWindow.postSpeedText(title);
    }

    /**
     * Showing creates the overlay on first use and attaches it each time. Hiding only removes its
     * view, keeping the object so later setters still update it, and also hides the control panel.
     */
    public void setOverlayVisible(boolean visible, String title) {
        if (visible) {
            if (overlayWindow==null) {
                overlayWindow = new EventOverlay(this);
                overlayWindow.setClickListener(this::onToggleClicked);
                overlayWindow.setOverlayListener(new EventOverlay.OverlayListener() {
                });
            }
            overlayWindow.attachView();
        } else {
            if (overlayWindow!=null)
                overlayWindow.removeView();
            if (controlPanel!=null)
                controlPanel.hide();
        }
    }

    public void setOverlayMode(int mode) {
        if (overlayWindow!=null) {
            overlayWindow.postMode(mode);
        }
    }

    /**
     * All seven values are passed through unchanged, and only when the overlay exists.
     */
    public void setOverlayInterval(int limit, int sec, int calSec, int needSec, int needReasonableSec, int color, int lowLimit) {
        if (overlayWindow!=null) {
            overlayWindow.postInterval(limit, sec, calSec, needSec, needReasonableSec, color, lowLimit);
        }
    }

    public void setCardBackground(int type) {
        if (overlayWindow!=null) {
            overlayWindow.postCardBackground(type);
        }
    }

    /**
     * The recording methods forward to locationService, which exists only from onCreate until
     * onDestroy.
     */
    public void addLocationListener(LocationService.LocationUpdateListener listener) {
        locationService.setListener(listener);
    }

    public void setRecordMode(int recordMode) {
        locationService.setUseType(recordMode);
    }

    public void startRecording() {
        locationService.reset();
    }

    public void refreshSatelliteStatus() {
        locationService.refreshListeners();
    }

    public void restartRecording() {
        locationService.restart();
    }

    public void setOverlayAnimal(String animal) {
        if (overlayWindow!=null)
            overlayWindow.postAnimal(animal);
    }

    public void setOverlayDistance(double distance) {
        if (overlayWindow!=null)
            overlayWindow.postDistance(distance);
    }

    /**
     * The ball is shown only when SignatureUtils.canDrawOverlays approves; otherwise a show
     * request is silently dropped. It is built once, with a tap opening MainActivity and a long
     * click opening the floating menu.
     */
    public void setIndicatorVisible(boolean visible) {
        if (visible){
            if (SignatureUtils.canDrawOverlays(this)) {
                if (this.floatingBall ==null) {
                    this.floatingBall = new FloatingBall(this);
                    this.floatingBall.setOnOpenListener(this::openMainActivity);
                    this.floatingBall.setOnLongClickListener(this::showFloatingMenu);
                }
                this.floatingBall.show();
            }
        } else if (this.floatingBall !=null) {
            this.floatingBall.hide();
        }
    }

    /**
     * Ignored until setIndicatorVisible has created the ball.
     */
    public void setIndicatorState(int state) {
        if (this.floatingBall !=null)
            this.floatingBall.setState(state);
    }

}
