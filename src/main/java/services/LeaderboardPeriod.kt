package services

/** The leaderboard's tabs, each ranking by the LeaderboardEntry field named by [key]. */
enum class LeaderboardPeriod(val key: String) {
    TODAY("todayCorrect"),
    WEEKLY("weeklyXP"),
    ALL_TIME("totalXP"),
    LONGEST_STREAK("streakDays"),
    BEST_COMBO("bestComboScore"),
}
