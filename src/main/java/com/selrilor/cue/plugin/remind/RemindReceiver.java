/*
 * Handles a scheduled reminder broadcast. When the title extra is "execute" and a reminder time is
 * stored, it checks today's weekday against the stored day flags and, if today is on, posts a
 * notification that opens the main activity. Afterwards it asks the reminder plugin to schedule
 * the next run from the same preferences.
 */
package com.selrilor.cue.plugin.remind;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.R;

import java.util.Calendar;

import app.remind.RemindPlugin;

public class RemindReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object msg = intent.getExtras().get("title");
        // Any other title, or an empty stored time, ends the call without rescheduling.
        if (msg.equals("execute")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String remindTime = prefs.getString("REMIND_TIME", "");
            if (!remindTime.equals("")) {
                try {
                    String[] time = remindTime.split(",");
                    // The fourth comma-separated field holds the day flags, joined by "_".
                    String days = time[3];
                    // flags run Monday..Sunday
                    String[] dayArray = days.split("_");
                    boolean isAlert = false;
                    Calendar mCalendar = Calendar.getInstance();
                    int day = mCalendar.get(Calendar.DAY_OF_WEEK);
                    // Calendar numbers Sunday as 1 and Monday as 2, so Sunday maps to the last
                    // flag and every other day to its number minus two. For example, Wednesday is
                    // 4 and reads flag index 2.
                    if (day == 1)
                        isAlert = dayArray[6].equals("true");
                    else
                        isAlert = dayArray[day-2].equals("true");
                    if (isAlert) {
                        Intent newIntent = new Intent(context, MainActivity.class);
                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Channels exist only from Android O, and the builder below posts to this
                        // same channel id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = new NotificationChannel("Omnie CUE", "Omnie CUE", NotificationManager.IMPORTANCE_LOW);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Omnie CUE");
                        builder.setSmallIcon(R.drawable.omnicue_logo_noti)
                                .setContentTitle("哈囉～！開起Omnie CUE的時間到囉")
                                .setContentText("點我開啟 開車好安心！");

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across
                        // reminders. FLAG_IMMUTABLE stops others from filling in its intent.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(contentIntent);

                        // 顯示通知
                        notificationManager.notify(123456789, builder.build());
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Runs even when parsing or notifying failed, because exceptions above are
                // caught.
                RemindPlugin.scheduleFromPreferences(context);
            }
        }
    }
}
