package tw.valvaria.ims.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import managers.ReminderScheduler;

import tw.valvaria.ims.models.PracticeSettings;

/**
 * Restores the daily and flame reminders after a device reboot (BOOT_COMPLETED)
 * if they are enabled in the practice settings.
 */
public final class NotificationService$BootReceiver extends BroadcastReceiver {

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
