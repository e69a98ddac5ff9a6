package managers

import android.content.Context
import android.content.SharedPreferences
import tw.valvaria.ims.models.PlayerLevel

/**
 * Experience points and the level they give. The total is kept under "xp_totalXP". Level 1
 * starts at 0 XP and each level needs 100 XP more than the one before: level 2 starts at 100,
 * level 3 at 300, level 4 at 600.
 */
class ExperienceProgress private constructor(private val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_xp", Context.MODE_PRIVATE)

    /** Called with the new level and its tier when XP crosses into a higher level. */
    @JvmField
    var levelUpListener: Function2<Int, PlayerLevel, Unit>? = null

    /** Correct answers in a row, which the XP multiplier of a correct answer depends on. */
    @JvmField
    var currentCombo: Int = 0

    /** Combos of the current run; a miss clears it. */
    @JvmField
    val comboHistory: MutableList<Int> = ArrayList()

    val totalXp: Int
        get() = prefs.getInt("xp_totalXP", 0)

    val currentLevel: Int
        get() {
            var level = 1
            while (levelStart(level + 1) <= totalXp) level++
            return level
        }

    /** The share, 0 to 1, of the way from the current level's start to the next level's. */
    val progress: Double
        get() {
            val start = levelStart(currentLevel)
            return (totalXp - start).toDouble() / (levelStart(currentLevel + 1) - start)
        }

    /** Adds XP earned from [source] and tells the listener when this reaches a new level. */
    fun addXp(amount: Int, source: String) {
        val levelBefore = currentLevel
        prefs.edit().putInt("xp_totalXP", totalXp + amount).apply()
        val levelAfter = currentLevel
        if (levelAfter > levelBefore) {
            levelUpListener?.invoke(levelAfter, PlayerLevel.forLevel(levelAfter))
        }
    }

    companion object {
        private var instance: ExperienceProgress? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): ExperienceProgress {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: ExperienceProgress(context.applicationContext).also { instance = it }
        }

        private fun levelStart(level: Int): Int = 50 * level * (level - 1)
    }
}
