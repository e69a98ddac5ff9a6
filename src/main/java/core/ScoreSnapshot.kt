package core

/** A day's saved practice totals: correct answers, errors and sessions. */
class ScoreSnapshot(
    @JvmField val todayCount: Int,
    @JvmField val errors: Int,
    @JvmField val sessions: Int,
) {
    /** Correct answers as a share, 0 to 1, of all answers; 0 with no answers. */
    val accuracy: Double
        get() = if (todayCount + errors > 0) todayCount.toDouble() / (todayCount + errors) else 0.0
}
