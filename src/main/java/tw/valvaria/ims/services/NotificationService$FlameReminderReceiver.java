package tw.valvaria.ims.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import managers.FlameStreak;
import managers.ReminderScheduler;

import notification.NotificationBuilder;

import tw.valvaria.ims.MainActivity;

/**
 * Fires the flame-streak reminder.
 *
 * A notification is only posted when the user has an active streak
 * (streak days > 0) and the last practice date is not today.
 * The next flame reminder is scheduled afterwards in every case.
 */
public final class NotificationService$FlameReminderReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Cancelled first and rescheduled at the end whether or not a notification is posted, so
        // the daily chain keeps running.
        ReminderScheduler.cancelFlame(context);
        FlameStreak flameStreak = FlameStreak.Companion.getInstance(context);
        int streakDays = flameStreak.streakDays();
        // Notifies only with a streak of at least one day and no practice stored under today's
        // key.
        if (streakDays > 0 && ((SharedPreferences) flameStreak.prefs).getLong("streak_last_practice_date", 0L) != FlameStreak.dayKey(0)) {
            Intent intentOpenApp = new Intent(context, MainActivity.class);
            intentOpenApp.setFlags(335544320);
            PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 201326592);
            NotificationBuilder builderNotificationBuild = new NotificationBuilder(context, "flame_reminder");
            builderNotificationBuild.notificationData.icon = 2131165383;
            builderNotificationBuild.contentTitle = NotificationBuilder.styledText(context.getString(2131952045));
            builderNotificationBuild.contentText = NotificationBuilder.styledText(context.getString(2131952043, Integer.valueOf(streakDays)));
            builderNotificationBuild.applyDefaults();
            builderNotificationBuild.contentIntent = pendingIntentOpenApp;
            Notification notificationBuild = builderNotificationBuild.build();
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Fixed id 1002: a repeat replaces the earlier flame notification instead of stacking.
            // It is distinct from the daily reminder's 1001.
            notificationManager.notify(1002, notificationBuild);
        }
        ReminderScheduler.scheduleFlame(context);
    }
}
