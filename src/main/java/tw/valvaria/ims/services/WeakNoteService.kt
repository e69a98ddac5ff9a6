/*
 * Keeps a mutable error record per note, keyed by clef, note name and accidental.
 */
package tw.valvaria.ims.services

/** 練習錯音追蹤服務 */
class WeakNoteService {
    /** 弱點音符記錄 */
    data class WeakNote(
        val noteNameRaw: String,
        val accidentalStr: String,
        val clefStr: String,
        var errorCount: Int,
        var lastErrorDate: Long,
        var totalAttempts: Int = 0
    ) {
        /**
         * With 10 attempts and 3 errors this gives 0.7; a note with no attempts counts as 1.0.
         */
        val accuracy: Double get() = if (totalAttempts > 0) (totalAttempts - errorCount).toDouble() / totalAttempts else 1.0
        val key: String get() = "$clefStr:$noteNameRaw:$accidentalStr"
    }
}
