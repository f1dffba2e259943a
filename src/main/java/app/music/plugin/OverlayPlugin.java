/*
 * Bridges a Flutter engine to a bound overlay service. Two method channels carry Dart calls into
 * the service, and two event channels stream location fixes and satellite counts back to Dart. The
 * "startService" call binds the service, and until onServiceConnected stores it, calls that need
 * the service are skipped but still answered. Overlay permission is requested by opening the
 * system settings screen and watching the overlay app-op; a change for this app brings
 * MainActivity forward, and the next "onResume" call stops the watch and shows the overlay. While
 * attached, the plugin keeps itself in a static field so other code can reach the main channel.
 */
package app.music.plugin;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.omnie.OverlayService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.location.LocationService;

import util.SignatureUtils;

public class OverlayPlugin implements
    FlutterPlugin,
    MethodChannel.MethodCallHandler {

  /**
   * Set by the gps status stream's onListen and cleared by onCancel; satellite counts that arrive
   * while it is null are dropped.
   */
  public EventChannel.EventSink gpsStatusSink;
  /**
   * Set and cleared the same way by the gps stream; while it is null, location maps are neither
   * built nor sent.
   */
  public EventChannel.EventSink gpsSink;

  /**
   * Non-null only between onServiceConnected and a disconnect or detach; each call that drives the
   * service checks it first.
   */
  public OverlayService overlayService;
  public MethodChannel mainChannel;
  public MethodChannel playerChannel;
  /**
   * Also serves as the bound flag: "startService" binds only while this is null.
   */
  public OverlayServiceConnection serviceConnection;
  public static OverlayPlugin instance = null;
  public Activity activity;

  public final AppOpsManager appOps;
  public AppOpsManager.OnOpChangedListener opChangeListener;

  /**
   * Set when the watched op changes for this package; "onResume" reads and clears it to decide
   * whether to show the overlay.
   */
  public boolean awaitingOverlayPermission = false;

  /**
   * The activity supplies the AppOpsManager used to watch the overlay op for the plugin's whole
   * life.
   */
  public OverlayPlugin(Activity activity) {
    this.activity = activity;
    appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
  }

  public static  OverlayPlugin getInstance() {
    return instance;
  }

  /**
   * Called whenever the overlay is made visible; nothing is sent while detached.
   */
  public void notifyEnableGps() {
    if (mainChannel != null) {
      mainChannel.invokeMethod("enableGps", null);
    }
  }
  /**
   * Dart's reply completes the caller's result directly; while detached nothing is sent.
   */
  public void getSettingRemind( MethodChannel.Result result) {
    if (mainChannel != null) {
      mainChannel.invokeMethod("getSettingRemind", "", result);
    }
  }

  /**
   * One fixed package value is a special case that opens an explicit navigation URI in a named
   * package and clears that task. Any other name uses the package's launch intent and is skipped
   * if the package has none. Exceptions, such as no matching activity, are printed and swallowed.
   */
  private void launchApp(String packageName) {
    try {
      if (packageName.equals("com.google.android.apps.maps_drive")) {
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("google.navigation:/?free=1&amp;mode=d&amp;entry=fnls"));
        intent.setPackage("com.google.android.apps.maps");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
      } else {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Receives the binder once bound, then wires the service's close callback to finishing the
   * activity and its location listener to the two event sinks.
   */
  public class OverlayServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cast relies on the binder coming from OverlayService, the class bound in
      // "startService".
      overlayService = ((OverlayService.LocalBinder) service).getService();
      overlayService.setCloseListener(() -> {
        finishActivity();
      });
      overlayService.addLocationListener(new LocationService.LocationUpdateListener() {
        @Override
        public void onLocationChanged(Location location) {
          try {
            // Fixes that arrive before Dart listens are lost, not queued.
            if (gpsSink != null && location != null) {
              Map<String, Object> locationData = new HashMap<>();
              locationData.put("latitude", location.getLatitude());
              locationData.put("longitude", location.getLongitude());
              locationData.put("timestamp", location.getTime());

              if (location.hasSpeed()) {
                // getSpeed is in metres per second, so times 3.6 gives km/h: 10 m/s becomes 36.0.
                // The "speed" and "accuracy" keys are absent when the fix lacks them.
                locationData.put("speed", location.getSpeed()*3.6); // 速度（千米/小时）
              }
              if (location.hasAccuracy()) {
                locationData.put("accuracy", location.getAccuracy()); // 精度（米）
              }

              gpsSink.success(locationData);
            }
          }catch (Exception e){
          }
        }

        @Override
        public void onSatelliteCountChanged(int count) {
          if (gpsStatusSink != null) {
            gpsStatusSink.success(count);
          }
        }
      });
    }
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clearing the connection too lets a later "startService" bind again.
      overlayService = null;
      serviceConnection = null;
    }
  }


  public final void requestOverlayPermission(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse(String.format("package:%s", context.getPackageName())));
        context.startActivity(intent);
        // Started only after the settings screen is launched. It is stopped either by the
        // "onResume" call or on detach. Below API 23 nothing is opened or watched. A watch left by
        // an earlier request is stopped first.
        if (opChangeListener != null) {
          appOps.stopWatchingMode(opChangeListener);
        }
        // Each request replaces the listener, so at most one watch is active at a time.
        opChangeListener = (op, packageName) -> onOverlayPermissionChanged(op, packageName);
        // A null package name watches the op for every package; onOverlayPermissionChanged filters
        // for this app.
        appOps.startWatchingMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                null,
                opChangeListener);

    }
  }

  private void finishActivity() {
    activity.finish();
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // Stored before the channels are created, so getInstance works as soon as Dart can call in.
    instance = this;
      mainChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "omnie2go.cue/omnie_core");
      // Both channels share this handler, so a method name is handled the same way whichever
      // channel carries it.
      mainChannel.setMethodCallHandler(this);
      playerChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "omnie2go.cue/omnie_core_player");
    playerChannel.setMethodCallHandler(this);
    final EventChannel gpsStatusEvents =
        new EventChannel(
                flutterPluginBinding.getBinaryMessenger(),
            "omnie2go.cue/omnie_core/gps_status_events");
    gpsStatusEvents.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object o, EventChannel.EventSink eventSink) {
            gpsStatusSink = eventSink;
          }
          @Override
          public void onCancel(Object o) {
            gpsStatusSink = null;
          }
        }
      );
    final EventChannel gpsEvents =
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
                "omnie2go.cue/omnie_core/gps_events");
    gpsEvents.setStreamHandler(
            new EventChannel.StreamHandler() {
              @Override
              public void onListen(Object o, EventChannel.EventSink eventSink) {
                gpsSink = eventSink;
                // Recording starts here only if the service is already bound; a service bound
                // after Dart starts listening does not start recording through this path.
                if (overlayService != null) {
                  overlayService.startRecording();
                }
              }
              @Override
              public void onCancel(Object o) {
                gpsSink = null;
              }
            }
        );

  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
    mainChannel.setMethodCallHandler(null);
    mainChannel = null;
    playerChannel.setMethodCallHandler(null);
    playerChannel = null;

    // The watch is stopped before the activity is cleared because onOverlayPermissionChanged reads
    // the activity.
    if( opChangeListener != null) {
      appOps.stopWatchingMode(opChangeListener);
      opChangeListener = null;
    }
    if (serviceConnection != null) {
      // Unbinding does not trigger onServiceDisconnected, so both fields are cleared here by hand.
      activity.unbindService(serviceConnection);
      serviceConnection = null;
      overlayService = null;
    }

    instance = null;
    activity = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "onResume":
      {
        // If a permission watch is active, it is stopped. When the op changed meanwhile, the
        // overlay is shown, GPS is requested and the home screen is opened, with an immediate
        // reply. Otherwise control reaches the hide step below, which hides a showing overlay
        // while the app is in front.
        if( opChangeListener != null) {
          appOps.stopWatchingMode(opChangeListener);
          opChangeListener = null;
          if(awaitingOverlayPermission) {
            awaitingOverlayPermission = false;
            if(overlayService != null) {
              overlayService.setOverlayVisible(true, "");
              notifyEnableGps();

              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.addCategory(Intent.CATEGORY_HOME);
              activity.startActivity(intent);

            }
            result.success(null);
            return;
          }
        }
        if (overlayService != null && overlayService.isOverlayShowing()) {
          overlayService.setOverlayVisible(false, "");
        }
        break;
      }
      case "enableOverlay":
      {
        if (overlayService != null) {
          // Dart must pass "visible" and "notGoHomePage" as booleans; they are unboxed directly,
          // so a missing value throws.
          boolean visible = call.argument("visible");
          String photoUrl = call.argument("photoUrl");
          overlayService.setOverlayVisible(visible, photoUrl);

          // Uses the calling thread's looper for the delayed launch below.
          final Handler handler = new Handler();

          boolean notGoHomePage = call.argument("notGoHomePage");
          if (visible) {
            notifyEnableGps();
          }
          if (visible && !notGoHomePage) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // A stored package name is launched 2000 ms after the home screen opens; an empty
            // value launches nothing.
            String back_open_packagename = sp.getString("APP_ENABLE_BACK_OPEN_PACKAGENAME", "");
            if (!back_open_packagename.isEmpty()) {
              handler.postDelayed(() -> launchApp(back_open_packagename), 2000);
            }
          }
        }
        break;
      }
      case "setLimitData":
      {

        if (overlayService != null) {
          String title = call.argument("title");
          int limit = call.argument("limit");
          // If "lowLimit" is missing, unboxing null throws inside the try, the catch keeps this
          // value, and the service receives -1.
          int lowLimit = -1;
          try {
            lowLimit = call.argument("lowLimit");
          } catch (Exception e) {

          }

          overlayService.updateOverlayItem(title, limit, lowLimit);
        }
        break;
      }
      case "setIntervalData":
      {

        if (overlayService != null) {
          int limit = call.argument("limit");
          int sec = call.argument("sec");
          int secCal = call.argument("calSec");
          int needSec = call.argument("needSec");
          int needResonableSec = call.argument("needResonableSec");
          String color = call.argument("color");
          int lowLimit = -1;
          try {
            lowLimit = call.argument("lowLimit");
          } catch (Exception e) {

          }
          // The color string must be in a form Color.parseColor accepts, such as "#FF0000";
          // otherwise it throws IllegalArgumentException.
          overlayService.setOverlayInterval(limit, sec, secCal, needSec, needResonableSec, Color.parseColor(color), lowLimit);
        }
        break;
      }
      case "setAnimalData":
      {

        if (overlayService != null) {
          String type = call.argument("type");

          overlayService.setOverlayAnimal(type);
        }
        break;
      }
      case "setUiScale":
      {
        if(overlayService!=null){
          double scale = call.argument("scale");
          overlayService.setOverlayScale(scale);
        }
        break;
      }
      case "setDis":
      {
        if(overlayService!=null){
          double distance = call.argument("dis");
          overlayService.setOverlayDistance(distance);
        }
        break;
      }
      case "setUiBackColor":
      {
        if(overlayService!=null) {
          int which = call.argument("which");
          overlayService.setCardBackground(which);
        }
        break;
      }
      case "setTitleColor":
      {
        if(overlayService!=null) {
          String color = call.argument("color");
          overlayService.setOverlayColor(Color.parseColor(color));
        }
        break;
      }
      case "setTitle":
      {
        if(overlayService!=null) {
          String title = call.argument("title");
          overlayService.setOverlayTitle(title);
        }
        break;
      }
      case "setShowType":
      {
        if(overlayService!=null) {
          int type = call.argument("type");
          overlayService.setOverlayMode(type);
        }
        break;
      }
      case "reEnableSatellite":
      {
        if (overlayService!=null) {
          overlayService.refreshSatelliteStatus();
        }
        break;
      }
      case "reStartGps":
        {
          if (overlayService!=null) {
            overlayService.restartRecording();
          }
          break;
        }
      case "changeGpsUseType":
      {
        if (overlayService!=null) {
          int type = call.argument("type");
          overlayService.setRecordMode(type);
        }
        break;
      }
      case "requstOverlayEnableSetting":
      {
        // Needs no bound service, so it works before "startService"; below API 23 it opens nothing
        // but is still answered.
        requestOverlayPermission(activity);
        break;
      }
      case "setGoBackViewVisible":
      {
        if (overlayService != null) {
          boolean visible = call.argument("visible");
          overlayService.setIndicatorVisible(visible);
        }
        break;
      }
      case "setGoBackViewMode":
      {
        if (overlayService != null) {
          int mode = call.argument("mode");
          overlayService.setIndicatorState(mode);
        }
        break;
      }
      case "isOverlayCanUse":
      {
        // Replies with the boolean and returns, skipping the shared null reply, because a result
        // can be answered only once.
        result.success(SignatureUtils.canDrawOverlays(activity));
        return;
      }
      case "startService":
      {
        //make sure overlay service is initialized on start
        if (serviceConnection == null) {
          // Binding is asynchronous: overlayService is set later in onServiceConnected, so service
          // calls sent right after "startService" may be skipped.
          serviceConnection = new OverlayServiceConnection();
          Intent intent = new Intent(activity, OverlayService.class);
          activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        break;
      }
      default:
        // Returns so that notImplemented is the only reply.
        result.notImplemented();
        return;
    }
    // The calls above that have no value of their own are answered once done, so no Dart caller
    // waits.
    result.success(null);
  }
  private void onOverlayPermissionChanged(String op,String packageName)
  {
    // The watch reports op changes for all packages; only a change to this app's overlay op sets
    // the flag and brings MainActivity forward.
    String appPackageName = activity.getPackageName();
    // Return to the app once this app's overlay permission mode changes
    if(appPackageName.equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {

      awaitingOverlayPermission = true;
      Intent returnIntent = new Intent(activity, MainActivity.class);
      activity.startActivity(returnIntent);

    }
  }

  public void setSettingRemind(String name, final boolean bool     ) {
    if (mainChannel != null) {
      // Sends a JSON object text, e.g. name "x" and true give {"name":"x","bool":true}.
      String data = "{\"name\":\"" + name + "\",\"bool\":" + bool + "}";
      // Dart's reply reaches these callbacks, but nothing leaves them.
      mainChannel.invokeMethod("setSettingRemind", data, new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          String s = "success : " +  result.toString();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
          errorCode = "error : " + errorMessage;
        }

        @Override
        public void notImplemented() {

        }
      });
    }
  }

}
