package tw.valvaria.ims.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import managers.ReminderScheduler;

import services.FlameStreak;

import tw.valvaria.ims.MainActivity;
import tw.valvaria.ims.R;
import tw.valvaria.ims.models.PracticeSettings;

/**
 * The reminder receivers: the daily reminder, the flame-streak reminder and their restore after a
 * reboot. The manifest names them NotificationService$ReminderReceiver and so on.
 */
public final class NotificationService {

    /**
     * Restores the daily and flame reminders after a device reboot (BOOT_COMPLETED)
     * if they are enabled in the practice settings.
     */
    public static final class BootReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any other action, or a null intent, is ignored. Each reminder is restored only from its
            // own setting, independently of the other.
            if ("android.intent.action.BOOT_COMPLETED".equals(intent != null ? intent.getAction() : null)) {
                PracticeSettings practiceSettings = PracticeSettings.Companion.getInstance(context);
                if (practiceSettings.getDailyReminderEnabled()) {
                    ReminderScheduler.scheduleDaily(context);
                }
                if (practiceSettings.getFlameReminderEnabled()) {
                    ReminderScheduler.scheduleFlame(context);
                }
            }
        }
    }

    /**
     * Fires the daily reminder.
     *
     * Posts a system notification, then schedules the next daily reminder.
     */
    public static final class ReminderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The pending alarm is cancelled, the notification is posted without any condition, and
            // the next reminder is scheduled last.
            ReminderScheduler.cancelDaily(context);
            Intent intentOpenApp = new Intent(context, MainActivity.class);
            intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "daily_reminder");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(context.getString(R.string.notification_reminder_title));
            builder.setContentText(context.getString(R.string.notification_reminder_body));
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntentOpenApp);
            Notification notification = builder.build();
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Fixed id 1001: each day's notification replaces the previous one. It is distinct from
            // the flame reminder's 1002.
            notificationManager.notify(1001, notification);
            ReminderScheduler.scheduleDaily(context);
        }
    }

    /**
     * Fires the flame-streak reminder.
     *
     * A notification is only posted when the user has an active streak
     * (streak days > 0) and the last practice date is not today.
     * The next flame reminder is scheduled afterwards in every case.
     */
    public static final class FlameReminderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Cancelled first and rescheduled at the end whether or not a notification is posted, so
            // the daily chain keeps running.
            ReminderScheduler.cancelFlame(context);
            FlameStreak flameStreak = FlameStreak.Companion.getInstance(context);
            int streakDays = flameStreak.getCurrentStreak();
            // Notifies only with a streak of at least one day and no practice stored under today's
            // key.
            if (streakDays > 0 && flameStreak.prefs.getLong("streak_last_practice_date", 0L) != FlameStreak.dayKey(0)) {
                Intent intentOpenApp = new Intent(context, MainActivity.class);
                intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "flame_reminder");
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setContentTitle(context.getString(R.string.notification_flame_title));
                builder.setContentText(context.getString(R.string.notification_flame_body, Integer.valueOf(streakDays)));
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntentOpenApp);
                Notification notification = builder.build();
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                // Fixed id 1002: a repeat replaces the earlier flame notification instead of stacking.
                // It is distinct from the daily reminder's 1001.
                notificationManager.notify(1002, notification);
            }
            ReminderScheduler.scheduleFlame(context);
        }
    }
}
