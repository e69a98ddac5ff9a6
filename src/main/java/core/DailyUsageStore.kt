package core

import android.content.Context
import android.content.SharedPreferences

/**
 * The day's use of the app, the day judged in GMT+8: "daily_date" (yyyy-MM-dd),
 * "daily_session_count" and "daily_used_seconds".
 */
class DailyUsageStore private constructor(private val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_daily_usage", Context.MODE_PRIVATE)

    companion object {
        private var instance: DailyUsageStore? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): DailyUsageStore {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: DailyUsageStore(context.applicationContext).also { instance = it }
        }
    }
}
