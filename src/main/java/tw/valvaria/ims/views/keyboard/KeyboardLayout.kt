/*
 * Lays out piano keys for a span of octaves inside a given rectangle, and folds any pitch into
 * that span. calculateKeys splits the width evenly among seven white keys per octave, then places
 * five narrower, shorter black keys per octave over the gaps between white keys. Every key's pitch
 * is a NoteName's semitone plus (octave + 1) * 12. keyPitchFor uses the same numbering, so a pitch
 * it returns falls within the range covered by calculateKeys.
 */
package tw.valvaria.ims.views.keyboard

import android.graphics.RectF
import tw.valvaria.ims.models.Accidental
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.NoteName

class KeyboardLayout(
    val octaveRange: IntRange = IntRange(4, 4)
) {
    data class KeyLayout(
        val whiteKeys: List<PianoKey>,
        val blackKeys: List<PianoKey>
    )

    fun calculateKeys(bounds: RectF): KeyLayout {
        val whiteKeys = mutableListOf<PianoKey>()
        val blackKeys = mutableListOf<PianoKey>()

        val whiteNames = listOf(
            NoteName.C, NoteName.D, NoteName.E, NoteName.F,
            NoteName.G, NoteName.A, NoteName.B
        )

        /**
         * With the default range 4..4 there are 7 white keys; bounds 700 wide give white keys 100
         * wide and black keys 58 wide, and black keys reach 63% of the height.
         */
        val totalWhiteKeys = (octaveRange.last - octaveRange.first + 1) * 7
        val whiteKeyWidth = bounds.width() / totalWhiteKeys
        val keyHeight = bounds.height()
        val blackKeyWidth = whiteKeyWidth * 0.58f
        val blackKeyHeight = keyHeight * 0.63f

        for (octave in octaveRange.first..octaveRange.last) {
            // Each octave starts seven white-key widths to the right of the previous one.
            val octaveX = (octave - octaveRange.first) * 7 * whiteKeyWidth

            whiteNames.forEachIndexed { index, name ->
                val pitch = name.semitone + (octave + 1) * 12
                val note = MusicNote.fromPitch(pitch)
                val left = octaveX + index * whiteKeyWidth
                val rect = RectF(left, 0f, left + whiteKeyWidth, keyHeight)
                whiteKeys.add(PianoKey(note, isBlack = false, rect = rect))
            }

            // Sharps with the left edge of each black key within the octave; E|F and B|C have no black keys
            val accidentalLayout = listOf(
                Triple(NoteName.C, Accidental.SHARP, 1 * whiteKeyWidth - 0.6f * blackKeyWidth),
                Triple(NoteName.D, Accidental.SHARP, 2 * whiteKeyWidth - 0.4f * blackKeyWidth),
                Triple(NoteName.F, Accidental.SHARP, 4 * whiteKeyWidth - 0.6f * blackKeyWidth),
                Triple(NoteName.G, Accidental.SHARP, 5 * whiteKeyWidth - 0.5f * blackKeyWidth),
                Triple(NoteName.A, Accidental.SHARP, 6 * whiteKeyWidth - 0.4f * blackKeyWidth)
            )

            accidentalLayout.forEach { (name, _, offset) ->
                val pitch = name.semitone + (octave + 1) * 12 + 1 // sharp
                val note = MusicNote.fromPitch(pitch)
                val left = octaveX + offset
                val rect = RectF(left, 0f, left + blackKeyWidth, blackKeyHeight)
                blackKeys.add(PianoKey(note, isBlack = true, rect = rect))
            }
        }

        return KeyLayout(whiteKeys, blackKeys)
    }

    /** Shifts a pitch by whole octaves until it lies within the keyboard's range. */
    fun keyPitchFor(pitch: Int): Int {
        // For the range 4..4 this gives 60..71; pitch 50 becomes 62, and pitch 85 steps down twice
        // to 61.
        val minPitch = (octaveRange.first + 1) * 12
        val maxPitch = (octaveRange.last + 2) * 12 - 1
        var p = pitch
        while (p < minPitch) p += 12
        while (p > maxPitch) p -= 12
        return p
    }
}
