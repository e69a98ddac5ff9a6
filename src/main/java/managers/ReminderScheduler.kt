package managers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import tw.valvaria.ims.models.PracticeSettings
import tw.valvaria.ims.services.NotificationService
import java.util.Calendar

/**
 * One-shot alarms for the daily reminder (19:00, request code 2001) and the flame reminder
 * (21:00, request code 2002). Each receiver schedules its next one when it fires; Settings cancels
 * with the same request codes and receiver intents.
 */
object ReminderScheduler {

    private const val DAILY_REQUEST_CODE = 2001
    private const val FLAME_REQUEST_CODE = 2002

    @JvmStatic fun scheduleDaily(context: Context) =
        schedule(context, pendingIntent(context, DAILY_REQUEST_CODE, NotificationService.ReminderReceiver::class.java), 19)

    @JvmStatic fun scheduleFlame(context: Context) =
        schedule(context, pendingIntent(context, FLAME_REQUEST_CODE, NotificationService.FlameReminderReceiver::class.java), 21)

    @JvmStatic fun cancelDaily(context: Context) =
        alarmManager(context).cancel(pendingIntent(context, DAILY_REQUEST_CODE, NotificationService.ReminderReceiver::class.java))

    @JvmStatic fun cancelFlame(context: Context) =
        alarmManager(context).cancel(pendingIntent(context, FLAME_REQUEST_CODE, NotificationService.FlameReminderReceiver::class.java))

    /** Schedules each reminder whose setting is on. */
    @JvmStatic fun refresh(context: Context) {
        val settings = PracticeSettings.getInstance(context)
        if (settings.dailyReminderEnabled) scheduleDaily(context)
        if (settings.flameReminderEnabled) scheduleFlame(context)
    }

    /** Sets the alarm for the next time the clock shows hourOfDay:00. */
    private fun schedule(context: Context, pendingIntent: PendingIntent, hourOfDay: Int) {
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (next.timeInMillis <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1)
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, next.timeInMillis, pendingIntent)
    }

    private fun pendingIntent(context: Context, requestCode: Int, receiver: Class<*>) = PendingIntent.getBroadcast(
        context, requestCode, Intent(context, receiver),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
