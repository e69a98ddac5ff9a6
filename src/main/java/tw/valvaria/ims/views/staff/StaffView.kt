/*
 * Draws a five-line staff with its clef and at most one note, placed with NoteRenderer's geometry:
 * the note head at its staff position, ledger lines, a stem on the side stemDirection gives and
 * the accidental. A mixed clef shows each note on the clef that ClefType.displayClef picks.
 * animateCorrect tints the note and bursts dots out of it, then calls back.
 */
package tw.valvaria.ims.views.staff

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import tw.valvaria.ims.models.Accidental
import tw.valvaria.ims.models.ClefType
import tw.valvaria.ims.models.MusicNote

class StaffView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var clefType = ClefType.TREBLE
    private var note: MusicNote? = null
    private var staffLineColor = Color.rgb(60, 60, 67)
    private var noteColor = Color.BLACK
    /**
     * Multiplies the 12 dp cap on line spacing in onDraw; it has no effect when the view is short
     * enough that height / 12 is smaller.
     */
    private var tabletScaleFactor = 1f

    /** Fade-in of a newly shown note, 0 to 1. */
    private var appear = 1f
    /** Progress of the correct-answer animation, or -1 when none runs. */
    private var burst = -1f
    /**
     * Colour of the note head, stem and accidental while burst is 0 or more.
     */
    private var burstColor = 0
    private var burstColors: List<Int> = emptyList()
    /**
     * The animation now running, if any; each new animation cancels it first, so only one drives
     * appear or burst.
     */
    private var animator: ValueAnimator? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val oval = RectF()

    fun setClefType(clef: ClefType) {
        clefType = clef
        invalidate()
    }

    fun setStaffLineColor(color: Int) {
        staffLineColor = color
        invalidate()
    }

    fun setNoteColor(color: Int) {
        noteColor = color
        invalidate()
    }

    /** Scales the staff up, e.g. 1.5 on tablets. */
    fun setTabletScaleFactor(factor: Float) {
        tabletScaleFactor = factor
        invalidate()
    }

    /** Shows [note] on [clef], fading it in when [animate] is true. */
    fun showNote(note: MusicNote, clef: ClefType, animate: Boolean) {
        // Cancelling makes the old listener skip its onEnd, so a correct-answer callback does not
        // fire for a note that has been replaced.
        animator?.cancel()
        this.note = note
        clefType = clef
        // A finished correct animation leaves burst at 1, keeping the tint; setting -1 here
        // returns the new note to noteColor.
        burst = -1f
        appear = if (animate) 0f else 1f
        if (animate) start(200L) { appear = it }
        invalidate()
    }

    fun clearNote() {
        animator?.cancel()
        note = null
        burst = -1f
        invalidate()
    }

    /** Tints the note [color] while dots in [colors] burst out of it, then calls [onEnd]. */
    fun animateCorrect(color: Int, colors: List<Int>, onEnd: () -> Unit) {
        animator?.cancel()
        // A fade-in cut short by the cancel would leave the note translucent, so the tint is drawn
        // at full opacity.
        appear = 1f
        burstColor = color
        burstColors = colors
        start(450L, onEnd) { burst = it }
    }

    private fun start(duration: Long, onEnd: (() -> Unit)? = null, update: (Float) -> Unit) {
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            addUpdateListener { update(it.animatedValue as Float); invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    // The identity check keeps an ended animator from clearing a newer one stored
                    // in the field.
                    if (animator === animation) animator = null
                    // A cancel also leads to onAnimationEnd, so the flag set in onAnimationCancel
                    // is what keeps onEnd from running after a cancel.
                    if (!cancelled) onEnd?.invoke()
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = note
        // Without a note, a bass clef stays bass and any other clef, mixed included, draws as
        // treble.
        val clef = if (current != null) clefType.displayClef(current) else if (clefType == ClefType.BASS) ClefType.BASS else ClefType.TREBLE
        val density = resources.displayMetrics.density
        // Line gap is the smaller of a twelfth of the height and 12 dp times the scale; at density
        // 2 and height 300 that is min(25, 24) = 24 px.
        val spacing = minOf(height / 12f, 12f * density * tabletScaleFactor)
        // Before layout the height is 0, so nothing is drawn.
        if (spacing <= 0f) return
        // The four gaps span 4 spacings centred on the view, so the middle line sits at height /
        // 2; with height 300 and spacing 24 the lines run from 102 to 198.
        val staffTop = height / 2f - 2 * spacing
        val left = paddingLeft + spacing
        val right = width - paddingRight - spacing

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = maxOf(1f, spacing / 10f)
        paint.color = staffLineColor
        for (i in 0 until 5) canvas.drawLine(left, staffTop + i * spacing, right, staffTop + i * spacing, paint)

        // The treble clef curls around the G line, the bass clef's dots sit around the F line.
        textPaint.color = staffLineColor
        textPaint.textSize = if (clef == ClefType.BASS) spacing * 4.2f else spacing * 6.5f
        val clefY = if (clef == ClefType.BASS) staffTop + spacing * 3.6f else staffTop + spacing * 4.4f
        canvas.drawText(if (clef == ClefType.BASS) "\uD834\uDD22" else "\uD834\uDD1E", left + spacing * 1.5f, clefY, textPaint)

        if (current == null) return
        val position = current.staffPosition
        val cx = (left + right) / 2f
        // Ledger lines, stem and head share the centre cx; cy comes from NoteRenderer for the clef
        // chosen above, so a mixed-clef note lands on its display clef.
        val cy = NoteRenderer.INSTANCE.noteY(position, clef, staffTop, spacing)
        val headW = spacing * 0.68f
        val color = if (burst >= 0f) burstColor else noteColor

        // Ledger lines reach 1.7 head widths each side and take the line colour at full opacity,
        // since setting color also resets the alpha.
        paint.color = staffLineColor
        for (line in NoteRenderer.INSTANCE.ledgerLinePositions(position, clef)) {
            val y = NoteRenderer.INSTANCE.noteY(line, clef, staffTop, spacing)
            canvas.drawLine(cx - headW * 1.7f, y, cx + headW * 1.7f, y, paint)
        }

        paint.color = color
        paint.alpha = (255 * appear).toInt()
        paint.strokeWidth = maxOf(1f, spacing / 8f)
        // An up stem hangs on the head's right edge, a down stem on its left, each 3.5 spacings
        // long.
        if (NoteRenderer.INSTANCE.stemDirection(position, clef) == NoteRenderer.StemDirection.UP) {
            canvas.drawLine(cx + headW, cy, cx + headW, cy - spacing * 3.5f, paint)
        } else {
            canvas.drawLine(cx - headW, cy, cx - headW, cy + spacing * 3.5f, paint)
        }
        paint.style = Paint.Style.FILL
        // The rotation tilts only the head oval; restore keeps it off the accidental and burst
        // dots.
        canvas.save()
        canvas.rotate(-20f, cx, cy)
        oval.set(cx - headW, cy - spacing / 2f, cx + headW, cy + spacing / 2f)
        canvas.drawOval(oval, paint)
        canvas.restore()

        if (current.accidental != Accidental.NATURAL) {
            textPaint.color = color
            textPaint.alpha = paint.alpha
            textPaint.textSize = spacing * 2f
            canvas.drawText(if (current.accidental == Accidental.SHARP) "♯" else "♭", cx - headW * 2.6f, cy + spacing * 0.6f, textPaint)
        }

        // Twelve dots 30 degrees apart move out from 1 to 4 spacings and fade as burst rises; at
        // burst 0.5 they sit 2.5 spacings out at alpha 127, and colours repeat when fewer than
        // twelve are given.
        if (burst >= 0f && burstColors.isNotEmpty()) {
            val count = 12
            for (i in 0 until count) {
                val angle = Math.toRadians(i * 360.0 / count)
                val r = spacing * (1f + 3f * burst)
                paint.color = burstColors[i % burstColors.size]
                paint.alpha = (255 * (1f - burst)).toInt()
                canvas.drawCircle(cx + (r * Math.cos(angle)).toFloat(), cy + (r * Math.sin(angle)).toFloat(), spacing / 4f, paint)
            }
        }
        paint.alpha = 255
    }
}
