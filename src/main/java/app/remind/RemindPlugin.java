/*
 * Schedules a one-shot reminder alarm that broadcasts to RemindReceiver, and lets Flutter drive it
 * over a method channel. The time comes from the REMIND_TIME preference, which is read at
 * construction and on reCheck, or from execute arguments, and both paths go through scheduleAlarm.
 * Scheduling and cancel build the same PendingIntent, so a new alarm replaces the old one and
 * cancel finds it.
 */
package app.remind;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.selrilor.cue.R;
import com.selrilor.cue.plugin.remind.RemindReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;

public class RemindPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public Activity activity;
    public MethodChannel channel;

    public RemindPlugin(Activity activity) {
        this.activity = activity;
        scheduleFromPreferences(activity);
    }

    /**
     * Expects REMIND_TIME as hour, minute and AM or PM separated by commas, for example 7,30,PM.
     * When the preference is missing nothing is scheduled, and a malformed value is dropped by the
     * catch.
     */
    public static void scheduleFromPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String timeStr = pref.getString("REMIND_TIME", "");
        if (timeStr.equals(""))
            return;
        try {
            String[] timeStrs = timeStr.split(",");
            // Only the exact text AM counts as morning; any other third field is treated as PM.
            scheduleAlarm(context, Integer.parseInt(timeStrs[0]), Integer.parseInt(timeStrs[1]), timeStrs[2].equals("AM"));
        } catch (Exception ignored) {}
    }

    /**
     * hour arrives in 12-hour form. For example, 12 AM becomes 0, 12 PM stays 12, and 7 PM becomes
     * 19.
     */
    public static void scheduleAlarm(Context context, int hour, int min, boolean isAm) {
        if (hour == 12) {
            if (isAm) {
                hour = 0;
            }
        } else {
            if (!isAm) {
                hour += 12;
            }
        }
        Calendar calendar = Calendar.getInstance();
        // The alarm moves to tomorrow when the target is earlier than now or falls within the
        // current minute. At 19:30, targets of 19:30 and 18:00 go to the next day, while 20:00
        // stays today.
        if (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= min) {
            calendar.add(Calendar.DATE, 1);
        } else if (calendar.get(Calendar.HOUR_OF_DAY) > hour) {
            calendar.add(Calendar.DATE, 1);
        }
        // The date is moved first, then hour, minute and second are overwritten; milliseconds keep
        // their current value.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        Intent myIntent = new Intent(context, RemindReceiver.class);
        myIntent.putExtra("title", "execute");
        // Request code 1 with FLAG_CANCEL_CURRENT makes each call replace the reminder scheduled
        // before it instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "omnie2go.cue/remind_service");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "testNotification":
                NotificationManager manager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist from Android O onward. The channel id is the same
                // string passed to the builder below, so the two must change together.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    CharSequence name = "Omnie CUE";
                    NotificationChannel notificationChannel = new NotificationChannel(name.toString(), name, NotificationManager.IMPORTANCE_LOW);
                    manager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.activity, "Omnie CUE");
                mBuilder.setSmallIcon(R.drawable.omnicue_logo_noti)
                        .setContentTitle("測試").setContentText("測試");
                manager.notify(1, mBuilder.build());
                result.success(null);
                break;
            case "cancel":
                Intent intent = new Intent(activity, RemindReceiver.class);
                intent.putExtra("title", "execute");
                // Built exactly as in scheduleAlarm, with the same receiver class and request code
                // 1, so AlarmManager matches and cancels the pending reminder.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null)
                    alarmManager.cancel(pendingIntent);
                result.success(null);
                break;
            case "execute":
                // The arguments are unboxed directly, so a missing hour, min or isAm throws
                // NullPointerException instead of replying with an error.
                int hour = call.argument("hour"), min = call.argument("min");
                boolean isAm = call.argument("isAm");
                scheduleAlarm(activity, hour, min, isAm);
                result.success(null);
                break;
            case "reCheck":
                scheduleFromPreferences(activity);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }
}
