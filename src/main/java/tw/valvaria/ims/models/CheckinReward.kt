package tw.valvaria.ims.models

/**
 * Daily check-in reward for the 7-day reward cycle.
 *
 * - Days 1-6: Increasing XP rewards
 * - Day 7 (weekly): Highest XP plus a loss shield
 * - Any other day: 50 XP
 */
data class CheckinReward(
    /** XP awarded for this check-in day */
    val xpAmount: Int,
    /** Whether a loss shield is also awarded on this day */
    val includesShield: Boolean,
    /** Day number in the current 7-day cycle (1-7) */
    val cycleDay: Int
) {
    companion object {
        /**
         * Get the reward for a specific cycle day (1-7).
         *
         * Reward schedule:
         * - Day 1: 50 XP
         * - Day 2: 75 XP
         * - Day 3: 100 XP
         * - Day 4: 150 XP
         * - Day 5: 200 XP
         * - Day 6: 300 XP
         * - Day 7: 500 XP + loss shield
         */
        fun forCycleDay(day: Int): CheckinReward = when (day) {
            // Days outside 1-7 fall to the else branch: 50 XP, no shield, and cycleDay keeps the
            // given value, so day 8 returns cycleDay 8, not 1. Only day 7 sets includesShield.
            1 -> CheckinReward(50, false, 1)
            2 -> CheckinReward(75, false, 2)
            3 -> CheckinReward(100, false, 3)
            4 -> CheckinReward(150, false, 4)
            5 -> CheckinReward(200, false, 5)
            6 -> CheckinReward(300, false, 6)
            7 -> CheckinReward(500, true, 7)  // Weekly bonus + shield
            else -> CheckinReward(50, false, day)
        }

        /** Get all 7 days of rewards for display */
        fun getAllCycleRewards(): List<CheckinReward> =
            (1..7).map { forCycleDay(it) }
    }
}
