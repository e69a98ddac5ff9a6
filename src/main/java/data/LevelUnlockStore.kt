package data

import android.content.Context
import android.content.SharedPreferences

/**
 * The highest unlocked level of the level challenge. LevelChallengeFragment writes
 * "level_highest_unlocked" when a level is passed; the level map and the challenge menu read it.
 */
class LevelUnlockStore(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("level_progress", Context.MODE_PRIVATE)

    /** Level 1 is always open. */
    val highestUnlocked: Int
        get() = prefs.getInt("level_highest_unlocked", 1)

    /** Levels passed: every level below the highest unlocked one. */
    fun completedCount(): Int = highestUnlocked - 1

    companion object {
        fun getInstance(context: Context): LevelUnlockStore = LevelUnlockStore(context.applicationContext)
    }
}
