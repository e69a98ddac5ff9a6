package viewmodels

/** The outcome of a timed or daily round; accuracy is a percentage (0-100). */
data class ChallengeResult(
    val correctCount: Int,
    val errorCount: Int,
    val accuracy: Double,
    val avgSeconds: Double
)
