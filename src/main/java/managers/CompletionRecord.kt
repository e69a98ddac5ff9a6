package managers

/** One finished daily challenge: its day key, the answers and the accuracy in percent. */
data class CompletionRecord(
    val dateString: String,
    val correct: Int,
    val errors: Int,
    val accuracy: Double,
    val completedAt: Long
)
