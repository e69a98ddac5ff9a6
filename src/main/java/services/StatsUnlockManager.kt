package services

import android.content.Context

/**
 * The detailed-statistics unlock. Its state is the 24 h "stats_unlock_timestamp" in "ims_stats",
 * which StatisticsFragment reads itself; callers only fetch the instance.
 */
class StatsUnlockManager private constructor() {

    companion object {
        private val instance = StatsUnlockManager()

        @JvmStatic
        fun getInstance(context: Context): StatsUnlockManager = instance
    }
}
