package services

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Paces the request for the notification permission that the reminders need (asked for by
 * Android 13 and later): at most once a day and three times in all. Kept in "ims_progress".
 */
class ProgressStore private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("ims_progress", Context.MODE_PRIVATE)

    /** Asks for the permission over [activity] when the pacing allows; returns whether it asked. */
    fun canRequestPermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return false
        val asked = prefs.getInt("permission_asked_count", 0)
        val now = System.currentTimeMillis()
        if (asked >= 3 || now - prefs.getLong("permission_asked_at", 0L) < 24 * 60 * 60 * 1000L) return false
        prefs.edit().putInt("permission_asked_count", asked + 1).putLong("permission_asked_at", now).apply()
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        return true
    }

    /** Counts a finished session; every third one may ask for the permission. */
    fun onSessionCompleted(activity: Activity) {
        val sessions = prefs.getInt("sessions_completed", 0) + 1
        prefs.edit().putInt("sessions_completed", sessions).apply()
        if (sessions % 3 == 0) canRequestPermission(activity)
    }

    /** Writes changes still pending to storage before returning. */
    fun flush() {
        prefs.edit().commit()
    }

    companion object {
        private var instance: ProgressStore? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): ProgressStore {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: ProgressStore(context.applicationContext).also { instance = it }
        }

        /** Makes [store] the instance that getInstance returns. */
        @JvmStatic
        fun install(store: ProgressStore) {
            instance = store
        }
    }
}
