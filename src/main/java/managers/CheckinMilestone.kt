package managers

/** Bonus XP paid once when the check-in total reaches exactly 30 or 100 days. */
enum class CheckinMilestone(@JvmField val bonusXp: Int) {
    THIRTY_DAYS(1000),
    HUNDRED_DAYS(3000)
}
