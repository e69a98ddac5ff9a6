/*
 * checkAchievements records the lifetime correct count and the practised clefs, then reads the
 * current XP level. It tests fifteen conditions and passes each one that is met to unlock, which
 * writes a timestamp only the first time. ALL_ACHIEVEMENTS holds the templates that unlock copies
 * with that time, and getExamProgress turns the stored exam grades into a fraction. All state
 * lives in one SharedPreferences file, reached through the application-wide instance.
 */
package services

import android.content.Context
import android.content.SharedPreferences
import managers.ExperienceProgress
import tw.valvaria.ims.models.Achievement
import tw.valvaria.ims.models.AchievementType
import tw.valvaria.ims.models.AchievementType.*
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.PracticeSettings

/**
 * The 19 achievements. An unlock is stored as its time (ms) under [keyFor]; "total_notes_count"
 * mirrors the lifetime correct answers and "exam_completed_grades" holds the passed exam grades
 * ("grade_N").
 */
class AchievementService private constructor(private val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_achievements", Context.MODE_PRIVATE)

    /**
     * Unlocks what the session counts, the streak, the clef and the lifetime totals have reached
     * and returns the newly unlocked achievements. [timedCorrect] is the correct count of a timed
     * round, null outside one.
     */
    fun checkAchievements(sessionCorrect: Int, sessionErrors: Int, streakDays: Int, clef: ClefType, timedCorrect: Int?): ArrayList<Achievement> {
        // The total is read at call time, so the NOTES_ thresholds see whatever lifetime total
        // PracticeSettings holds then. The value is mirrored under total_notes_count.
        val totalNotes = PracticeSettings.getInstance(context).totalLifetimeCorrect
        // plus builds a new set holding the stored names and this clef's name. The set returned by
        // getStringSet is therefore never changed in place, which SharedPreferences requires.
        val clefs = (prefs.getStringSet("practiced_clefs", emptySet()) ?: emptySet()) + clef.name
        prefs.edit().putInt("total_notes_count", totalNotes).putStringSet("practiced_clefs", clefs).apply()
        // Level comes from XP: by ExperienceProgress's level formula, LEVEL_MASTER at level 41
        // needs 50 × 41 × 40 = 82,000 XP.
        val level = ExperienceProgress.getInstance(context).currentLevel
        // Only fifteen types are tested here, and the four exam achievements are reached only
        // through unlock itself. mapOf keeps this order, so the returned list follows it rather
        // than display order.
        val reached = mapOf(
            FIRST_CORRECT to (sessionCorrect >= 1),
            STREAK_3 to (streakDays >= 3),
            STREAK_7 to (streakDays >= 7),
            STREAK_30 to (streakDays >= 30),
            PERFECT_10 to (sessionErrors == 0 && sessionCorrect >= 10),
            PERFECT_25 to (sessionErrors == 0 && sessionCorrect >= 25),
            SPEED_30 to (timedCorrect != null && timedCorrect >= 30),
            SPEED_60 to (timedCorrect != null && timedCorrect >= 60),
            ALL_CLEFS to (clefs.size >= ClefType.getEntries().size),
            LEVEL_5 to (level >= 5),
            LEVEL_10 to (level >= 10),
            LEVEL_MASTER to (level >= MASTER_LEVEL),
            NOTES_100 to (totalNotes >= 100),
            NOTES_500 to (totalNotes >= 500),
            NOTES_1000 to (totalNotes >= 1000),
        )
        val unlocked = ArrayList<Achievement>()
        for ((type, done) in reached) {
            // unlock returns null for an achievement already held, so the list holds only what is
            // new in this call.
            if (done) unlock(type)?.let { unlocked.add(it) }
        }
        return unlocked
    }

    /** Stores the unlock time and returns the achievement, or null if it was already unlocked. */
    fun unlock(type: AchievementType): Achievement? {
        // -1 marks an absent key. Any stored time, even 0, counts as unlocked, so the first unlock
        // time is kept.
        if (prefs.getLong(keyFor(type), -1L) >= 0L) return null
        val now = System.currentTimeMillis()
        prefs.edit().putLong(keyFor(type), now).apply()
        // The returned copy carries the same time that was stored.
        return ALL_ACHIEVEMENTS.first { it.type == type }.copy(unlockedAt = now)
    }

    /** Progress 0..1 of an exam achievement from the passed grades; 0 for other types. */
    fun getExamProgress(type: AchievementType): Double {
        val grades = prefs.getStringSet("exam_completed_grades", emptySet()) ?: emptySet()
        // This takes the highest grade number among the stored entries: {"grade_1", "grade_3"}
        // gives 3. An entry whose suffix is not a number counts as 0, and an empty set gives 0.
        val best = grades.maxOfOrNull { it.removePrefix("grade_").toIntOrNull() ?: 0 } ?: 0
        val progress = when (type) {
            EXAM_GRADE_1 -> best / 1.0
            EXAM_GRADE_5 -> best / 5.0
            EXAM_GRADE_10 -> best / 10.0
            // This counts the stored grades rather than the best one: two grades give 0.2.
            EXAM_ALL_GRADES -> grades.size / 10.0
            else -> 0.0
        }
        // Overshoot is capped: best grade 7 gives 7 / 5 = 1.4 for EXAM_GRADE_5, reported as 1.0.
        return progress.coerceAtMost(1.0)
    }

    companion object {
        /** Level of the Maestro tier. */
        private const val MASTER_LEVEL = 41

        /** Every achievement, in display order. */
        @JvmField
        val ALL_ACHIEVEMENTS: List<Achievement> = listOf(
            achievement("firstCorrect", FIRST_CORRECT, "achievement_first_correct", "checkmark.circle.fill"),
            achievement("examGrade1", EXAM_GRADE_1, "achievement_exam_grade1", "graduationcap.fill"),
            achievement("examGrade5", EXAM_GRADE_5, "achievement_exam_grade5", "star.fill"),
            achievement("examGrade10", EXAM_GRADE_10, "achievement_exam_grade10", "star.circle.fill"),
            achievement("notes100", NOTES_100, "achievement_notes_100", "music.note"),
            achievement("notes500", NOTES_500, "achievement_notes_500", "music.note.list"),
            achievement("notes1000", NOTES_1000, "achievement_notes_1000", "music.quarternote.3"),
            achievement("streak3", STREAK_3, "achievement_streak3", "flame.fill"),
            achievement("streak7", STREAK_7, "achievement_streak7", "flame.circle.fill"),
            achievement("streak30", STREAK_30, "achievement_streak30", "crown.fill"),
            achievement("level5", LEVEL_5, "achievement_level5", "arrow.up.circle.fill"),
            achievement("level10", LEVEL_10, "achievement_level10", "arrow.up.forward.circle.fill"),
            achievement("levelMaster", LEVEL_MASTER, "achievement_level_master", "crown.fill"),
            achievement("perfect10", PERFECT_10, "achievement_perfect10", "target"),
            achievement("perfect25", PERFECT_25, "achievement_perfect25", "target"),
            achievement("speed30", SPEED_30, "achievement_speed30", "hare.fill"),
            achievement("speed60", SPEED_60, "achievement_speed60", "bolt.fill"),
            achievement("examAllGrades", EXAM_ALL_GRADES, "achievement_exam_all_grades", "trophy.fill"),
            achievement("allClefs", ALL_CLEFS, "achievement_all_clefs", "music.note.list"),
        )

        /**
         * The description key is derived from the name key, e.g. "achievement_streak3" gives
         * "achievement_streak3_desc".
         */
        private fun achievement(id: String, type: AchievementType, nameKey: String, icon: String) =
            Achievement(id, type, nameKey, nameKey + "_desc", icon)

        private var instance: AchievementService? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): AchievementService {
            // A cached instance is reused only while it was built on the same application context;
            // otherwise a new one replaces it.
            return instance?.takeIf { it.context === context.applicationContext }
                ?: AchievementService(context.applicationContext).also { instance = it }
        }

        /** The prefs key of the achievement's unlock time. */
        @JvmStatic
        fun keyFor(type: AchievementType): String = "achievement_" + type.name
    }
}
