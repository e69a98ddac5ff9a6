/*
 * loadRecords parses the stored JSON array into CompletionRecord objects on every call, with
 * nothing cached. isCompletedToday scans those records for one whose dateString equals
 * FlameStreak.todayKey(), so the writer must store its day keys in that same form.
 */
package managers

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import services.FlameStreak

/**
 * The daily-challenge results, a JSON array under "completion_records" (written by
 * TimerChallengeFragment at the end of a daily round); the challenge menu reads it through
 * FlameStreak.daily.
 */
class CelebrationStore private constructor(val context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("ims_celebrations", Context.MODE_PRIVATE)

    fun loadRecords(): List<CompletionRecord> {
        // A missing key reads as "[]" and yields an empty list. Malformed JSON, or a record
        // lacking one of the five fields, throws JSONException.
        val json = JSONArray(prefs.getString("completion_records", "[]"))
        return (0 until json.length()).map { i ->
            val o = json.getJSONObject(i)
            CompletionRecord(o.getString("dateString"), o.getInt("correct"), o.getInt("errors"),
                o.getDouble("accuracy"), o.getLong("completedAt"))
        }
    }

    fun isCompletedToday(): Boolean {
        val today = FlameStreak.todayKey()
        return loadRecords().any { it.dateString == today }
    }

    companion object {
        private var instance: CelebrationStore? = null

        @Synchronized
        fun getInstance(context: Context): CelebrationStore =
            instance?.takeIf { it.context === context.applicationContext }
                ?: CelebrationStore(context.applicationContext).also { instance = it }
    }
}
