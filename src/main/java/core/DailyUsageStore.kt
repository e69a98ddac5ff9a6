package core

import android.content.Context
import android.content.SharedPreferences

/**
 * The day's use of the app, the day judged in GMT+8: "daily_date" (yyyy-MM-dd),
 * "daily_session_count" and "daily_used_seconds".
 */
class DailyUsageStore private constructor(context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_daily_usage", Context.MODE_PRIVATE)

    companion object {
        @Volatile
        private var instance: DailyUsageStore? = null

        fun getInstance(context: Context): DailyUsageStore =
            instance ?: synchronized(this) {
                instance ?: DailyUsageStore(context.applicationContext).also { instance = it }
            }
    }
}
