package tw.valvaria.ims.models

/**
 * Represents a note instance in a rhythm pattern with duration.
 */
data class RhythmNote(
    val note: MusicNote,
    val duration: NoteDuration,
    val isDotted: Boolean = false
) {
    /** Effective beat value including dot extension */
    val beats: Double
        get() = if (isDotted) duration.dottedBeats else duration.beats

    /** Display name including dot if applicable */
    val durationDisplayName: String
        get() = if (isDotted) "Dotted ${duration.displayName}" else duration.displayName
}
