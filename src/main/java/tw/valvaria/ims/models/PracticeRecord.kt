/*
 * Holds one finished session's counts and duration, deriving total and accuracy from the counts.
 */
package tw.valvaria.ims.models

import java.util.UUID

/**
 * Record of a completed practice session.
 */
data class PracticeRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: Long = System.currentTimeMillis(),
    val clef: String,
    val correctCount: Int,
    val errorCount: Int,
    val duration: Long
) {
    /**
     * A fraction, not a percent: 8 correct and 2 errors give 0.8, and zero answers give 0.0.
     */
    val accuracy: Double
        get() = if (totalCount > 0) correctCount.toDouble() / totalCount else 0.0

    val totalCount: Int
        get() = correctCount + errorCount
}
