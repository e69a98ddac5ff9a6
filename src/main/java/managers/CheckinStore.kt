package managers

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The daily check-in state: the checked-in days (the last 90, as GMT+8 "yyyy-MM-dd" keys) and the
 * counts that CheckinDialogFragment keeps in the same prefs ("checkin_consecutive",
 * "checkin_total", "checkin_cyclePosition"). The instance doubles as the lock for a check-in.
 */
class CheckinStore private constructor(@JvmField val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_checkin", Context.MODE_PRIVATE)

    fun checkedDates(): List<String> =
        prefs.getString(KEY_DATES, "")!!.split(',').filter { it.isNotEmpty() }

    fun saveCheckedDates(dates: List<String>) {
        prefs.edit().putString(KEY_DATES, dates.joinToString(",")).apply()
    }

    fun isCheckedInToday(): Boolean = checkedDates().contains(formatDate(Date()))

    /** Position in the 7-day reward cycle, 1..7. */
    fun cycleDay(): Int = prefs.getInt("checkin_cyclePosition", 1)

    companion object {
        private const val KEY_DATES = "checkin_dates"
        private var instance: CheckinStore? = null

        @Synchronized
        fun getInstance(context: Context): CheckinStore =
            instance?.takeIf { it.context === context.applicationContext }
                ?: CheckinStore(context.applicationContext).also { instance = it }

        /** Day key in GMT+8; keys sort lexically in date order. */
        @JvmStatic
        fun formatDate(date: Date): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(date)
    }
}
