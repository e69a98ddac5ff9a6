package tw.valvaria.ims.models

/**
 * Exam level.
 *
 * Defines the difficulty settings (pitch range, accidentals, clef) for each grade level.
 * Supports two exam systems:
 * - ABRSM (Associated Board of the Royal Schools of Music):
 *   Grade 1 -> ... -> Grade 8
 * - Central Conservatory (中央音樂學院):
 *   Progression: Level 1 -> ... -> Level 10 (higher = harder)
 */
data class ExamLevel(
    /** Which exam system this level belongs to */
    val system: ExamSystem,
    /** Grade/level number (1-8 for ABRSM, 1-10 for Central Conservatory) */
    val grade: Int,
    /** Minimum MIDI pitch in this exam range */
    val noteRangeLow: Int,
    /** Maximum MIDI pitch in this exam range */
    val noteRangeHigh: Int,
    /** Whether to include sharp/flat accidentals */
    val includeSharps: Boolean,
    /** Number of correct notes required to pass */
    val requiredCorrect: Int,
    /** Clef used for the exam */
    val clef: ClefType
) {
    /** Get the note range as an IntRange */
    val noteRange: IntRange get() = noteRangeLow..noteRangeHigh

    /** Get a human-readable description of this grade's range */
    fun rangeDescription(): String {
        // Both bounds go through MusicNote.fromPitch. The text is always the low name, then " - ",
        // then the high name.
        val low = MusicNote.fromPitch(noteRangeLow)
        val high = MusicNote.fromPitch(noteRangeHigh)
        return "${low.displayName} - ${high.displayName}"
    }

    /**
     * In both lists, grades run from 1 upward with no gaps. Each range is at least as wide as the
     * one before, and noteRange includes both ends, so 60..67 covers 8 pitches. Sharps start at
     * ABRSM grade 4 and Central Conservatory level 5, and MIXED clef starts at grade or level 5.
     * Some neighbours share a range and differ only in requiredCorrect: levels 2 and 3 are both
     * 60..72 with 12 and 15 required.
     */
    companion object {
        /** All available ABRSM exam levels with preset settings */
        val abrsmLevels: List<ExamLevel> = listOf(
            // Grade 1: C4 to G4
            ExamLevel(ExamSystem.ABRSM, 1, 60, 67, false, 10, ClefType.TREBLE),
            // Grade 2: C4 to C5
            ExamLevel(ExamSystem.ABRSM, 2, 60, 72, false, 12, ClefType.TREBLE),
            // Grade 3: A3 to E5
            ExamLevel(ExamSystem.ABRSM, 3, 57, 76, false, 15, ClefType.TREBLE),
            // Grade 4: G3 to G5 with accidentals
            ExamLevel(ExamSystem.ABRSM, 4, 55, 79, true, 18, ClefType.TREBLE),
            // Grade 5: F3 to A5 with accidentals
            ExamLevel(ExamSystem.ABRSM, 5, 53, 81, true, 20, ClefType.MIXED),
            // Grade 6: C3 to C6 with accidentals
            ExamLevel(ExamSystem.ABRSM, 6, 48, 84, true, 25, ClefType.MIXED),
            // Grade 7: G2 to D6 with accidentals
            ExamLevel(ExamSystem.ABRSM, 7, 43, 86, true, 30, ClefType.MIXED),
            // Grade 8: C2 to D6 with accidentals
            ExamLevel(ExamSystem.ABRSM, 8, 36, 86, true, 35, ClefType.MIXED)
        )

        /** All available Central Conservatory exam levels (10 levels) */
        val centralConservatoryLevels: List<ExamLevel> = listOf(
            // Level 1: C4 to G4
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 1, 60, 67, false, 10, ClefType.TREBLE),
            // Level 2: C4 to C5
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 2, 60, 72, false, 12, ClefType.TREBLE),
            // Level 3: C4 to C5
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 3, 60, 72, false, 15, ClefType.TREBLE),
            // Level 4: G3 to F5
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 4, 55, 77, false, 18, ClefType.TREBLE),
            // Level 5: G3 to G5 with accidentals
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 5, 55, 79, true, 20, ClefType.MIXED),
            // Level 6: E3 to A5 with accidentals
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 6, 52, 81, true, 22, ClefType.MIXED),
            // Level 7: C3 to C6 with accidentals
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 7, 48, 84, true, 25, ClefType.MIXED),
            // Level 8: C3 to C6 with accidentals, more required
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 8, 48, 84, true, 30, ClefType.MIXED),
            // Level 9: G2 to D6 with accidentals
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 9, 43, 86, true, 35, ClefType.MIXED),
            // Level 10: C2 to D6 with accidentals
            ExamLevel(ExamSystem.CENTRAL_CONSERVATORY, 10, 36, 86, true, 40, ClefType.MIXED)
        )

        /** Get the list of levels for the given exam system */
        fun levels(system: ExamSystem): List<ExamLevel> = when (system) {
            // This when has no else branch, so adding an ExamSystem value stops compilation until
            // it is mapped here.
            ExamSystem.ABRSM -> abrsmLevels
            // find returns null for any grade missing from the chosen list, such as ABRSM grade 9
            // or grade 0.
            ExamSystem.CENTRAL_CONSERVATORY -> centralConservatoryLevels
        }

        /** Get exam level for the given system and grade */
        fun find(system: ExamSystem, grade: Int): ExamLevel? =
            levels(system).find { it.grade == grade }
    }
}
