/*
 * Tests the reminder feature. REMIND_TIME holds the hour, minute, AM or PM and seven day flags
 * separated by commas, and launching the activity schedules one alarm from it. The remind channel
 * can then replace, cancel or restore that alarm and post a test notification. Firing the alarm's
 * PendingIntent posts the reminder and schedules the next alarm. The other tests check the 12-hour
 * to 24-hour conversion of execute, that RemindReceiver posts only on the flagged weekday, and
 * that the manifest routes the power broadcasts to PowerReceiver.
 */
package app.remind;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.example.Host;
import com.selrilor.cue.plugin.remind.RemindReceiver;
import com.selrilor.cue.receiver.PowerReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {
    private static final String CH = "omnie2go.cue/remind_service";
    /**
     * Seven "true" flags joined by underscores, one per weekday with Monday first.
     */
    private static final String EVERY_DAY = "true_true_true_true_true_true_true";

    private static void remindTime(String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("REMIND_TIME", value).commit();
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The one alarm is the first h24:min after the given time, to the second. */
    private static ScheduledAlarm assertOneAlarmAt(ShadowAlarmManager alarms, long after, int h24, int min) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Arrays.asList(h24, min, 0), Arrays.asList(at.get(HOUR_OF_DAY), at.get(MINUTE), at.get(Calendar.SECOND)));
        assertTrue(alarm.triggerAtTime > after && alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        return alarm;
    }

    @Test
    public void remindChannelSchedulesCancelsAndTheAlarmPostsTheReminder() throws Exception {
        // "7,30,PM" becomes an alarm at 19:30 as soon as the activity launches.
        remindTime("7,30,PM," + EVERY_DAY);
        long before = System.currentTimeMillis();
        MainActivity activity = Host.launch(new Intent()).get();
        ShadowAlarmManager alarms = alarms(activity);
        assertOneAlarmAt(alarms, before, 19, 30);
        // execute replaces the alarm rather than adding one: the count stays 1, now at 06:05.
        assertEquals("success", Host.send(activity, CH, "execute", Map.of("hour", 6, "min", 5, "isAm", true)).kind);
        assertOneAlarmAt(alarms, before, 6, 5);
        assertEquals("success", Host.send(activity, CH, "cancel", null).kind);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("success", Host.send(activity, CH, "reCheck", null).kind);
        // reCheck brings back 19:30, the time in REMIND_TIME, not the 06:05 set by execute.
        ScheduledAlarm alarm = assertOneAlarmAt(alarms, before, 19, 30);

        assertEquals("success", Host.send(activity, CH, "testNotification", null).kind);
        assertEquals("測試", notifications(activity).getNotification(1).extras.getString(NotificationCompat.EXTRA_TITLE));
        // Firing the alarm posts the reminder with id 123456789 (every day is flagged) and leaves
        // exactly one alarm, again at 19:30.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("哈囉～！開起Omnie CUE的時間到囉",
                notifications(app).getNotification(123456789).extras.getString(NotificationCompat.EXTRA_TITLE));
        assertOneAlarmAt(alarms(app), before, 19, 30);
    }

    @Test
    public void executeSchedulesTheNextSuchTimeFromTwelveHourWords() {
        MainActivity activity = Host.launch(new Intent()).get();
        Calendar now = Calendar.getInstance();
        int hour = now.get(HOUR_OF_DAY), minute = now.get(MINUTE);
        // 12 AM, 12 PM, a PM hour, this minute, the next minute and the hour before (past ones go to tomorrow)
        int[][] times = {{0, 15}, {12, 45}, {15, 1}, {hour, minute}, {hour, Math.min(minute + 1, 59)}, {(hour + 23) % 24, 0}};
        for (int[] time : times) {
            long before = System.currentTimeMillis();
            // Converts a 24-hour time into the channel's 12-hour words: 0 becomes 12 AM, 12
            // becomes 12 PM and 15 becomes 3 PM.
            Host.send(activity, CH, "execute",
                    Map.of("hour", time[0] % 12 == 0 ? 12 : time[0] % 12, "min", time[1], "isAm", time[0] < 12));
            assertOneAlarmAt(alarms(activity), before, time[0], time[1]);
        }
    }

    @Test
    public void reminderIsPostedOnlyOnDaysFlaggedMondayFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // Calendar numbers Sunday as 1 through Saturday as 7. Adding 5 modulo 7 maps Monday (2) to
        // 0 and Sunday (1) to 6, matching the Monday-first flag order.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        List<Integer> posted = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            String[] flags = new String[7];
            Arrays.fill(flags, "false");
            flags[day] = "true";
            remindTime("8,0,AM," + String.join("_", flags));
            // The receiver is called directly with the "execute" title extra, so no alarm needs to
            // fire.
            new RemindReceiver().onReceive(app, new Intent(app, RemindReceiver.class).putExtra("title", "execute"));
            if (notifications(app).size() > 0) {
                posted.add(day);
            }
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        // Exactly one flag position posts a reminder, and it is today's.
        assertEquals(List.of(today), posted);
    }

    @Test
    public void manifestRegistersPowerReceiverForThePowerActions() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED}) {
            // The query is limited to this app's package, so the first match must be PowerReceiver
            // for both power actions.
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                    new Intent(action).setPackage(app.getPackageName()), 0);
            assertEquals(PowerReceiver.class.getName(), receivers.get(0).activityInfo.name);
        }
    }
}
