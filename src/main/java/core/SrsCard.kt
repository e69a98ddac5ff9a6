package core

/**
 * One note's spaced-review schedule, stored by Gson. key is the note's WeakNote key; dueDate and
 * lastReviewed are yyyyMMdd numbers.
 */
class SrsCard(
    @JvmField var key: String = "",
    @JvmField var clef: String = "",
    @JvmField var intervalDays: Int = 1,
    @JvmField var dueDate: Int = 0,
) {
    @JvmField
    var reps: Int = 0

    @JvmField
    var lapses: Int = 0

    @JvmField
    var ease: Double = 2.5

    @JvmField
    var lastReviewed: Int = 0
}
