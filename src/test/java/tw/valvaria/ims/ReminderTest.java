/*
 * Robolectric tests for the daily and flame reminders. They cover scheduling through
 * ReminderScheduler, firing an alarm's PendingIntent, the notification it posts and the alarm that
 * replaces it, and restoring reminders on boot. Every test starts and ends with
 * AppStartTest.freshSettings, so the AlarmManager shadow holds no alarm at the start. onlyAlarm
 * demands exactly one scheduled alarm each time it is called. fire sends the alarm's PendingIntent
 * and then idles the main looper, so the receiver has posted its notification and rescheduled
 * before the next assertion.
 */
package tw.valvaria.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import managers.ReminderScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import services.FlameStreak;
import tw.valvaria.ims.models.PracticeSettings;
import tw.valvaria.ims.services.NotificationService;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken per test instance; JUnit builds a new instance for each test, so it always belongs to
     * the current application.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    @After
    public void freshSettings() throws Exception {
        AppStartTest.freshSettings(app);
    }

    @Test
    public void dailyReminderFiresNotification1001AndSchedulesTheNext() throws Exception {
        ReminderScheduler.scheduleDaily(app);
        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(2001, shadowOf(alarm.operation).getRequestCode());
        long inADay = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        // The next reminder must lie strictly in the future and at most one day
        // (AlarmManager.INTERVAL_DAY) away.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() <= inADay);

        fire(alarm);
        Notification n = notifications.getNotification(1001);
        assertEquals("daily_reminder", n.getChannelId());
        assertEquals("Time to practise", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // After firing there is still exactly one alarm with the same request code, so the next
        // day's reminder replaces the old one rather than adding another.
        assertEquals(2001, shadowOf(onlyAlarm().operation).getRequestCode());
    }

    @Test
    public void flameReminderPostsOnlyForARunningStreakNotPractisedToday() throws Exception {
        ReminderScheduler.scheduleFlame(app);
        assertEquals(2002, shadowOf(onlyAlarm().operation).getRequestCode());

        fire(onlyAlarm());                                   // no streak
        assertNull(notifications.getNotification(1002));

        FlameStreak streak = FlameStreak.Companion.getInstance(app);
        // recordPractice marks today as practised, which gives a running streak that must still
        // post nothing.
        streak.recordPractice();                             // a streak, practised today
        fire(onlyAlarm());
        assertNull(notifications.getNotification(1002));

        // Four days ending yesterday, dayKey(-1); commit writes synchronously, so the receiver
        // fired next sees it.
        streak.prefs.edit().putInt("streak_days", 4).putLong("streak_last_practice_date", FlameStreak.dayKey(-1)).commit();
        fire(onlyAlarm());                                   // a 4-day streak, not practised today
        Notification n = notifications.getNotification(1002);
        assertEquals("flame_reminder", n.getChannelId());
        // The text must carry the streak length, here 4.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("4-day"));
        assertEquals(2002, shadowOf(onlyAlarm().operation).getRequestCode());
    }

    @Test
    public void bootRestoresTheRemindersThatAreOn() {
        PracticeSettings.getInstance(app).setFlameReminderEnabled(true);
        // Only the flame reminder is on, so the boot receiver should schedule that one alarm and
        // no daily one.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so idling runs the boot receiver before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2002, shadowOf(onlyAlarm().operation).getRequestCode());
        assertEquals(NotificationService.FlameReminderReceiver.class.getName(),
                shadowOf(onlyAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Fails the test when the count is not exactly one, so every caller also checks that nothing
     * was added.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
