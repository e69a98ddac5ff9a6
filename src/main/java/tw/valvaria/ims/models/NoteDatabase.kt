/*
 * Holds fixed tables of notes by MIDI pitch for the treble and bass ranges, with black keys
 * spelled only as sharps, and builds practice pools from them. The four base lists feed the merged
 * lists. allNotes covers every pitch from 35 to 86 exactly once and backs pitch lookup. notes
 * picks the base lists for a clef, optionally adds sharps, filters by range and sorts by pitch.
 * Its result suits randomNote, which draws one entry while avoiding the staff position of a
 * previous note.
 */
package tw.valvaria.ims.models

/**
 * Database of all musical notes with accidentals support.
 */
object NoteDatabase {

    // MARK: - Natural Notes

    val trebleNaturalNotes: List<MusicNote> = listOf(
        MusicNote(pitch = 59, noteName = NoteName.B, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 60, noteName = NoteName.C, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 62, noteName = NoteName.D, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 64, noteName = NoteName.E, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 65, noteName = NoteName.F, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 67, noteName = NoteName.G, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 69, noteName = NoteName.A, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 71, noteName = NoteName.B, octave = 4, accidental = Accidental.NATURAL),
        MusicNote(pitch = 72, noteName = NoteName.C, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 74, noteName = NoteName.D, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 76, noteName = NoteName.E, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 77, noteName = NoteName.F, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 79, noteName = NoteName.G, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 81, noteName = NoteName.A, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 83, noteName = NoteName.B, octave = 5, accidental = Accidental.NATURAL),
        MusicNote(pitch = 84, noteName = NoteName.C, octave = 6, accidental = Accidental.NATURAL),
        MusicNote(pitch = 86, noteName = NoteName.D, octave = 6, accidental = Accidental.NATURAL)
    )

    /**
     * Treble sharps fill every black key from 61 to 85, so together with the naturals the treble
     * side covers each pitch from 59 to 86.
     */
    val trebleSharpNotes: List<MusicNote> = listOf(
        MusicNote(pitch = 61, noteName = NoteName.C, octave = 4, accidental = Accidental.SHARP),
        MusicNote(pitch = 63, noteName = NoteName.D, octave = 4, accidental = Accidental.SHARP),
        MusicNote(pitch = 66, noteName = NoteName.F, octave = 4, accidental = Accidental.SHARP),
        MusicNote(pitch = 68, noteName = NoteName.G, octave = 4, accidental = Accidental.SHARP),
        MusicNote(pitch = 70, noteName = NoteName.A, octave = 4, accidental = Accidental.SHARP),
        MusicNote(pitch = 73, noteName = NoteName.C, octave = 5, accidental = Accidental.SHARP),
        MusicNote(pitch = 75, noteName = NoteName.D, octave = 5, accidental = Accidental.SHARP),
        MusicNote(pitch = 78, noteName = NoteName.F, octave = 5, accidental = Accidental.SHARP),
        MusicNote(pitch = 80, noteName = NoteName.G, octave = 5, accidental = Accidental.SHARP),
        MusicNote(pitch = 82, noteName = NoteName.A, octave = 5, accidental = Accidental.SHARP),
        MusicNote(pitch = 85, noteName = NoteName.C, octave = 6, accidental = Accidental.SHARP)
    )

    /**
     * Bass naturals run from 35 to 60, and the top two, 59 and 60, duplicate the first two treble
     * naturals, which is why merged lists drop repeated pitches.
     */
    val bassNaturalNotes: List<MusicNote> = listOf(
        MusicNote(pitch = 35, noteName = NoteName.B, octave = 1, accidental = Accidental.NATURAL),
        MusicNote(pitch = 36, noteName = NoteName.C, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 38, noteName = NoteName.D, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 40, noteName = NoteName.E, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 41, noteName = NoteName.F, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 43, noteName = NoteName.G, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 45, noteName = NoteName.A, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 47, noteName = NoteName.B, octave = 2, accidental = Accidental.NATURAL),
        MusicNote(pitch = 48, noteName = NoteName.C, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 50, noteName = NoteName.D, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 52, noteName = NoteName.E, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 53, noteName = NoteName.F, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 55, noteName = NoteName.G, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 57, noteName = NoteName.A, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 59, noteName = NoteName.B, octave = 3, accidental = Accidental.NATURAL),
        MusicNote(pitch = 60, noteName = NoteName.C, octave = 4, accidental = Accidental.NATURAL)
    )

    /**
     * Bass sharps fill the black keys from 37 to 58, so the bass side covers each pitch from 35 to
     * 60.
     */
    val bassSharpNotes: List<MusicNote> = listOf(
        MusicNote(pitch = 37, noteName = NoteName.C, octave = 2, accidental = Accidental.SHARP),
        MusicNote(pitch = 39, noteName = NoteName.D, octave = 2, accidental = Accidental.SHARP),
        MusicNote(pitch = 42, noteName = NoteName.F, octave = 2, accidental = Accidental.SHARP),
        MusicNote(pitch = 44, noteName = NoteName.G, octave = 2, accidental = Accidental.SHARP),
        MusicNote(pitch = 46, noteName = NoteName.A, octave = 2, accidental = Accidental.SHARP),
        MusicNote(pitch = 49, noteName = NoteName.C, octave = 3, accidental = Accidental.SHARP),
        MusicNote(pitch = 51, noteName = NoteName.D, octave = 3, accidental = Accidental.SHARP),
        MusicNote(pitch = 54, noteName = NoteName.F, octave = 3, accidental = Accidental.SHARP),
        MusicNote(pitch = 56, noteName = NoteName.G, octave = 3, accidental = Accidental.SHARP),
        MusicNote(pitch = 58, noteName = NoteName.A, octave = 3, accidental = Accidental.SHARP)
    )

    // MARK: - Computed Lists

    val trebleNotes: List<MusicNote> =
        (trebleSharpNotes + trebleNaturalNotes).sortedBy { it.pitch }

    val bassNotes: List<MusicNote> =
        (bassSharpNotes + bassNaturalNotes).sortedBy { it.pitch }

    /**
     * Pitches 59 and 60 appear in both trebleNotes and bassNotes; sortedBy is stable, so the
     * treble copy sorts first and is the one kept, leaving 52 entries.
     */
    val allNotes: List<MusicNote> =
        (trebleNotes + bassNotes).sortedBy { it.pitch }.distinctBy { it.pitch }

    /**
     * Keeps the first element for each key, preserving order.
     */
    private fun <T, K> List<T>.distinctBy(selector: (T) -> K): List<T> {
        val seen = LinkedHashSet<K>()
        val result = ArrayList<T>()
        for (item in this) {
            // add returns false when the key is already present, so only the first item per key
            // reaches result and input order is preserved.
            if (seen.add(selector(item))) {
                result.add(item)
            }
        }
        return result
    }

    // MARK: - Lookup Functions

    /**
     * Get a note by its pitch (MIDI number).
     */
    fun noteForPitch(pitch: Int): MusicNote? {
        // Linear search over allNotes; it returns null for any pitch outside 35 to 86, such as 34
        // or 87.
        return allNotes.find { it.pitch == pitch }
    }

    /**
     * Get notes for a practice session based on clef type and accidentals setting.
     */
    fun notes(
        clef: ClefType,
        includeAccidentals: Boolean = false,
        midiRange: IntRange? = null
    ): List<MusicNote> {
        val naturals: List<MusicNote>
        val sharps: List<MusicNote>

        when (clef) {
            ClefType.TREBLE -> {
                naturals = trebleNaturalNotes
                sharps = trebleSharpNotes
            }
            ClefType.BASS -> {
                naturals = bassNaturalNotes
                sharps = bassSharpNotes
            }
            ClefType.MIXED -> {
                // Bass lists come first, so for pitches 59 and 60 the bass entries are kept; the
                // two sharp lists share no pitches, so the second distinctBy leaves them
                // unchanged.
                naturals = (bassNaturalNotes + trebleNaturalNotes).distinctBy { it.pitch }
                sharps = (bassSharpNotes + trebleSharpNotes).distinctBy { it.pitch }
            }
        }

        // Copied into a mutable list so sharps can be added without altering the shared base
        // lists.
        var result = naturals.toMutableList()
        if (includeAccidentals) {
            result.addAll(sharps)
        }

        // Filter by MIDI range if specified
        if (midiRange != null) {
            // A range that misses every note yields an empty list; for example, TREBLE without
            // accidentals and range 60..64 gives C4, D4 and E4.
            result = result.filter { it.pitch in midiRange }.toMutableList()
        }

        // Sorting is needed because the appended sharps follow all naturals; without it C#4 would
        // come after D6.
        return result.sortedBy { it.pitch }
    }

    /**
     * Get a random note from the given set, avoiding repetition.
     */
    fun randomNote(from: List<MusicNote>, excluding: MusicNote? = null): MusicNote? {
        // An empty pool gives null.
        if (from.isEmpty()) return null

        // Avoid repeating the same note
        if (from.size > 1 && excluding != null) {
            // Notes are compared by staffPosition, not by identity, so any note sharing the
            // excluded note's staff position is also removed.
            val filtered = from.filter { it.staffPosition != excluding.staffPosition }
            // If every note shares that position, filtered is empty and the draw falls back to the
            // full list, so a repeat can still occur.
            return filtered.randomOrNull() ?: from.randomOrNull()
        }

        // With no exclusion or a single-element list the whole list is used, so a lone element is
        // returned even when it matches excluding.
        return from.randomOrNull()
    }
}
