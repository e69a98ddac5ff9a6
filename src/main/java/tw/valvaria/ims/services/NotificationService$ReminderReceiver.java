package tw.valvaria.ims.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import managers.ReminderScheduler;

import notification.NotificationBuilder;

import tw.valvaria.ims.MainActivity;

/**
 * Fires the daily reminder.
 *
 * Posts a system notification, then schedules the next daily reminder.
 */
public final class NotificationService$ReminderReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The pending alarm is cancelled, the notification is posted without any condition, and
        // the next reminder is scheduled last.
        ReminderScheduler.cancelDaily(context);
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        intentOpenApp.setFlags(335544320);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 201326592);
        NotificationBuilder builderNotificationBuild = new NotificationBuilder(context, "daily_reminder");
        builderNotificationBuild.notificationData.icon = 2131165383;
        builderNotificationBuild.contentTitle = NotificationBuilder.styledText(context.getString(2131952047));
        builderNotificationBuild.contentText = NotificationBuilder.styledText(context.getString(2131952046));
        builderNotificationBuild.applyDefaults();
        builderNotificationBuild.contentIntent = pendingIntentOpenApp;
        Notification notificationBuild = builderNotificationBuild.build();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Fixed id 1001: each day's notification replaces the previous one. It is distinct from
        // the flame reminder's 1002.
        notificationManager.notify(1001, notificationBuild);
        ReminderScheduler.scheduleDaily(context);
    }
}
