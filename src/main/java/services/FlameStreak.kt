package services

import android.content.Context
import android.content.SharedPreferences
import managers.CelebrationStore
import managers.CheckinStore
import managers.ShieldStore
import tw.valvaria.ims.models.ClefType
import java.util.Date
import java.util.TimeZone
import kotlin.random.Random

/**
 * The day streak (the "flame"): the number of consecutive local days with practice. Days are
 * kept as [dayKey] values (local days since 1970-01-01) under "streak_last_practice_date".
 */
class FlameStreak private constructor(private val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_flame_streak", Context.MODE_PRIVATE)

    val currentStreak: Int
        get() = prefs.getInt("streak_days", 0)

    /**
     * Marks today as practised. The first practice of a day extends a streak that was alive
     * yesterday and starts a new one of 1 otherwise; later calls on the same day change nothing.
     */
    fun recordPractice() {
        val today = dayKey(0)
        val last = prefs.getLong(KEY_LAST_DAY, 0L)
        if (last == today) return
        val streak = if (last == dayKey(-1)) currentStreak + 1 else 1
        prefs.edit().putInt("streak_days", streak).putLong(KEY_LAST_DAY, today).apply()
    }

    /**
     * Ends a streak whose last practice day is before yesterday. Loss shields cover missed days,
     * one shield each: when there are enough for every missed day they are used up and the
     * streak lives on as if yesterday had been practised.
     */
    fun checkAndResetStreak() {
        val missedDays = dayKey(-1) - prefs.getLong(KEY_LAST_DAY, 0L)
        if (currentStreak == 0 || missedDays <= 0) return
        val shields = ShieldStore.getInstance(context)
        synchronized(shields) {
            val count = shields.shieldCount()
            if (count >= missedDays) {
                shields.prefs.edit().putInt("flame_shieldCount", count - missedDays.toInt()).apply()
                prefs.edit().putLong(KEY_LAST_DAY, dayKey(-1)).apply()
            } else {
                prefs.edit().putInt("streak_days", 0).apply()
            }
        }
    }

    companion object {
        private const val KEY_LAST_DAY = "streak_last_practice_date"

        private var instance: FlameStreak? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): FlameStreak {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: FlameStreak(context.applicationContext).also { instance = it }
        }

        /** The local calendar day [dayOffset] days from today, as days since 1970-01-01. */
        @JvmStatic
        fun dayKey(dayOffset: Int): Long {
            val now = System.currentTimeMillis()
            return Math.floorDiv(now + TimeZone.getDefault().getOffset(now), 86_400_000L) + dayOffset
        }

        /** The daily challenges' results, kept by CelebrationStore. */
        val daily = CelebrationStore

        /** Today's key in the check-in format (GMT+8 "yyyy-MM-dd"): the daily challenge's date. */
        fun todayKey(): String = CheckinStore.formatDate(Date())

        /** Today's daily challenge, the same all day: it is drawn with the date as the seed. */
        fun todayChallenge(): DailyChallenge {
            val date = todayKey()
            val random = Random(date.hashCode())
            val clef = ClefType.values()[random.nextInt(3)]
            val range = when (clef) {
                ClefType.TREBLE -> 60..79
                ClefType.BASS -> 41..60
                ClefType.MIXED -> 48..72
            }
            return DailyChallenge(date, clef, listOf(30000L, 60000L, 120000L)[random.nextInt(3)],
                range.first, range.last, random.nextBoolean())
        }
    }

    /** A daily challenge: its date, clef, time limit (ms), MIDI range and whether sharps appear. */
    data class DailyChallenge(
        val date: String,
        val clef: ClefType,
        val timeLimit: Long,
        val rangeLow: Int,
        val rangeHigh: Int,
        val sharps: Boolean
    )
}
