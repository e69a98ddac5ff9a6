/*
 * Holds one key's note and colour kind, its rectangle (empty by default), and mutable pressed and
 * highlight state.
 */
package tw.valvaria.ims.views.keyboard

import android.graphics.RectF
import tw.valvaria.ims.models.MusicNote

data class PianoKey(
    val note: MusicNote,
    val isBlack: Boolean,
    var rect: RectF = RectF(),
    var isPressed: Boolean = false,
    var isHighlighted: Boolean = false,
    var highlightColor: Int? = null
)
