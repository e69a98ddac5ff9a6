package startup

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import services.Analytics
import tw.valvaria.ims.R

/** First step of the app's start: analytics, and the notification channels the reminders post on. */
object StartupHelper {

    @JvmStatic fun init(app: Application) {
        Analytics.init(app)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel("daily_reminder", app.getString(R.string.notification_channel_daily), NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel("flame_reminder", app.getString(R.string.notification_channel_flame), NotificationManager.IMPORTANCE_DEFAULT)
            ))
        }
    }
}
