/*
 * Models a single note as a pitch number plus its spelled name, octave and accidental. From these
 * it derives staff placement, display and answer strings, audio file names and a difficulty score.
 * fromPitch builds a note from a pitch by splitting it into octave and semitone, spelling any
 * semitone without a natural name as a sharp or a flat. For audio, a flat is respelled through
 * fromPitch as a sharp, so file names only ever take the natural or sharp form.
 */
package tw.valvaria.ims.models

import kotlin.math.min

data class MusicNote(
    val pitch: Int,
    val noteName: NoteName,
    val octave: Int,
    val accidental: Accidental,
) {
    val staffPosition: Int
        get() {
            val c4DiatonicIndex = NoteName.C.diatonicIndex + 4 * 7
            // Counts diatonic steps relative to C in octave 4, ignoring accidentals, so C4 and C#4
            // share position 0.
            return noteName.diatonicIndex + octave * 7 - c4DiatonicIndex
        }

    fun displayNameForNaming(naming: String): String {
        val baseName =
            if (naming == "solfege") noteName.solfegeName else noteName.letter
        return baseName + accidental.symbol
    }

    val displayName: String
        get() = noteName.letter + accidental.symbol + octave

    val answerKey: String
        get() = noteName.letter + accidental.symbol

    val audioFileName: String
        get() =
            when (accidental) {
                Accidental.NATURAL -> "${noteName.letter.lowercase()}$octave"

                Accidental.SHARP -> "${noteName.letter.lowercase()}${octave}m"

                // The flat is re-derived from pitch with the default sharp spelling, so both
                // spellings of one pitch share a file.
                Accidental.FLAT -> {
                    val sharpNote = fromPitch(pitch)
                    "${sharpNote.noteName.letter.lowercase()}${sharpNote.octave}m"
                }
            }

    /**
     * Tiers come from distance to C4: at 8 steps a natural scores 2.0, a sharp 2.5, and beyond 9
     * steps an accidental reaches 3.0.
     */
    val difficulty: Double
        get() {
            val absPos = kotlin.math.abs(staffPosition)
            var base = 1.0
            if (absPos > 5) base = 1.5
            if (absPos > 7) base = 2.0
            if (absPos > 9) base = 2.5
            if (accidental != Accidental.NATURAL) base += 0.5
            return min(base, 3.0)
        }

    companion object {
        fun fromPitch(
            pitch: Int,
            preferFlat: Boolean = false,
        ): MusicNote {
            // Integer division fixes the octave: pitch 60 gives octave 4 and semitone 0.
            val octave = pitch / 12 - 1
            val semitone = pitch % 12

            NoteName.fromSemitone(semitone)?.let {
                return MusicNote(pitch, it, octave, Accidental.NATURAL)
            }

            // The flat takes its name from the note one semitone up, the sharp from the note one
            // semitone down.
            return if (preferFlat) {
                val noteName = NoteName.entries.first { it.semitone == semitone + 1 }
                val flatOctave =
                    if (semitone + 1 ==
                        0
                    ) {
                        octave + 1
                    } else {
                        octave
                    }
                MusicNote(pitch, noteName, flatOctave, Accidental.FLAT)
            } else {
                val noteName = NoteName.entries.last { it.semitone == semitone - 1 }
                MusicNote(pitch, noteName, octave, Accidental.SHARP)
            }
        }
    }
}
