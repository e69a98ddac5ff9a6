/*
 * Draws a piano keyboard whose white and black key rectangles come from a KeyboardLayout sized to
 * the view, and reports key presses through OnKeyPressListener. Touches are hit-tested black keys
 * first, one active key is tracked by index plus a black/white flag, and the listener fires only
 * when the finger reaches a different key. The same hit tests back an ExploreByTouchHelper that
 * exposes every key as a clickable virtual view. highlightKey colours a key by pitch and starts a
 * pop or shake animation; the draw methods read per-pitch scale and offset maps that are cleared
 * after feedbackDuration.
 */
package tw.valvaria.ims.views.keyboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import tw.valvaria.ims.R
import tw.valvaria.ims.models.MusicNote
import tw.valvaria.ims.models.PracticeSettings

class PianoKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var onKeyPressListener: OnKeyPressListener? = null
    /**
     * Assigning a layout rebuilds the key rectangles at the current size and asks for a new
     * layout pass; the rectangles are derived from it only in rebuildKeys.
     */
    var layout: KeyboardLayout = KeyboardLayout()
        set(value) { field = value; rebuildKeys(); requestLayout() }

    /**
     * Only these three colour setters repaint at once; the other colours take effect on the next
     * draw.
     */
    var whiteKeyColor: Int = Color.WHITE; set(v) { field = v; invalidate() }
    var whiteKeyBorderColor: Int = Color.rgb(208, 208, 208); set(v) { field = v; invalidate() }
    var whiteKeyPressedColor: Int = Color.rgb(224, 224, 224)
    var blackKeyColor: Int = Color.rgb(28, 28, 30); set(v) { field = v; invalidate() }
    var blackKeyPressedColor: Int = Color.rgb(85, 85, 85)
    var correctColor: Int = Color.rgb(74, 222, 128)
    var errorColor: Int = Color.rgb(248, 113, 113)
    var whiteKeyLabelColor: Int = Color.rgb(142, 142, 147)
    var blackKeyLabelColor: Int = Color.WHITE

    /**
     * These sizes are in dp and are multiplied by display density each time they are drawn.
     */
    private val whiteKeyCornerRadius = 8f
    private val blackKeyCornerRadius = 6f
    private val labelFontSize = 12f
    private val whiteKeyLabelBottomMargin = 10f

    private var whiteKeys: List<PianoKey> = emptyList()
    private var blackKeys: List<PianoKey> = emptyList()
    /**
     * Maps pitch to fill colour; an entry here overrides the pressed and default colours of every
     * key with that pitch.
     */
    private val keyHighlights = mutableMapOf<Int, Int>()
    /**
     * Only the exact value "solfege" switches white-key labels to solfège; any other value gives
     * letter names.
     */
    private var cachedNoteNaming: String = "letter"
    /**
     * Posting to the main looper keeps the delayed highlight removal on the same thread as drawing
     * and touch handling.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val feedbackDuration = 500L

    private val whiteKeyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val blackKeyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // This size is only a starting value, because each draw method resets textSize for its own
        // key type.
        textSize = labelFontSize * resources.displayMetrics.density
    }
    private val whiteKeyStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    // Per-key animation state
    private val keyShakeOffsets = mutableMapOf<Int, Float>() // pitch -> offset in px
    private val keyScales = mutableMapOf<Int, Float>()       // pitch -> scale factor

    interface OnKeyPressListener {
        fun onKeyPressed(key: PianoKey)
    }

    // Touch state
    private var activeKeyIndex: Int? = null
    private var activeKeyIsBlack: Boolean = false

    /**
     * Virtual ids are 0..n-1 for white keys and BLACK_KEY_ID_OFFSET + i for black keys, which
     * keeps them distinct while there are fewer than 100 white keys.
     */
    private val accessibilityHelper = object : ExploreByTouchHelper(this) {
        override fun getVirtualViewAt(x: Float, y: Float): Int {
            // Black keys are tested first because they are drawn over the white keys, matching the
            // touch order.
            val blackIdx = hitTestBlackKey(x, y)
            if (blackIdx != null) return BLACK_KEY_ID_OFFSET + blackIdx
            val whiteIdx = hitTestWhiteKey(x, y)
            if (whiteIdx != null) return whiteIdx
            return ExploreByTouchHelper.INVALID_ID
        }

        override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
            for (i in whiteKeys.indices) virtualViewIds.add(i)
            for (i in blackKeys.indices) virtualViewIds.add(BLACK_KEY_ID_OFFSET + i)
        }

        override fun onPopulateNodeForVirtualView(
            virtualViewId: Int,
            node: AccessibilityNodeInfoCompat
        ) {
            val key = keyForVirtualId(virtualViewId)
            // An id that no longer matches a key, for example after the keys are rebuilt, gets an
            // empty description and empty bounds.
            if (key == null) {
                node.contentDescription = ""
                node.setBoundsInParent(Rect())
                return
            }
            val descriptionRes = if (key.isBlack) R.string.a11y_key_black else R.string.a11y_key_white
            node.contentDescription = context.getString(descriptionRes, key.note.displayName)
            node.className = "android.widget.Button"
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
            val rect = key.rect
            // Bounds come from the unscaled, unshaken key rect and are truncated to whole pixels.
            node.setBoundsInParent(Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()))
        }

        override fun onPerformActionForVirtualView(
            virtualViewId: Int,
            action: Int,
            arguments: Bundle?
        ): Boolean {
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) return false
            val key = keyForVirtualId(virtualViewId) ?: return false
            // An accessibility click goes straight to the listener and never sets activeKeyIndex,
            // so no pressed colour is drawn.
            onKeyPressListener?.onKeyPressed(key)
            sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED)
            return true
        }
    }

    init {
        // With the helper installed as delegate, focus, hover and key events are forwarded to it
        // below so virtual-key navigation works.
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper)
        contentDescription = context.getString(R.string.a11y_keyboard_content_description)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        accessibilityHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    /**
     * The helper sees each event first, and the view's own handling runs only when the helper does
     * not consume it.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean = accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = accessibilityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    private fun keyForVirtualId(id: Int): PianoKey? {
        // For example, id 103 gives blackKeys[3], id 3 gives whiteKeys[3], and an out-of-range
        // index gives null.
        return if (id >= BLACK_KEY_ID_OFFSET) blackKeys.getOrNull(id - BLACK_KEY_ID_OFFSET)
        else whiteKeys.getOrNull(id)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The setting is read again on every attach, so a change made while the view was detached
        // appears on return.
        updateNoteNaming()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildKeys()
    }

    private fun rebuildKeys() {
        // Before the first layout the size is zero, and no keys are built until a real size
        // arrives.
        if (width <= 0 || height <= 0) return
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val layoutKeys = layout.calculateKeys(rect)
        whiteKeys = layoutKeys.whiteKeys
        blackKeys = layoutKeys.blackKeys
        // invalidateRoot makes accessibility services query the virtual key list again.
        accessibilityHelper.invalidateRoot()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // White keys are painted first so that black keys end up on top.
        drawWhiteKeys(canvas)
        drawBlackKeys(canvas)
    }

    private fun drawWhiteKeys(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val radius = whiteKeyCornerRadius * density

        for (key in whiteKeys) {
            val highlightColor = keyHighlights[key.note.pitch]
            val shakePx = keyShakeOffsets[key.note.pitch] ?: 0f
            val scale = keyScales[key.note.pitch] ?: 1f
            // Colour precedence is: feedback highlight, then key.isPressed, then the key under the
            // current touch, then the default colour.
            val fillColor = if (highlightColor != null) highlightColor
            else if (key.isPressed) whiteKeyPressedColor
            else if (activeKeyIndex != null && !activeKeyIsBlack && whiteKeys.getOrNull(activeKeyIndex!!) == key) whiteKeyPressedColor
            else whiteKeyColor
            val rect = RectF(key.rect)
            // Trims 0.5 px from each side, narrowing every white key by 1 px.
            rect.inset(0.5f, 0f)

            // Apply scale/shake
            if (scale != 1f) {
                // Scaling keeps the centre fixed; for example, a 100 by 400 rect at scale 1.05
                // becomes 105 by 420 around the same centre.
                val cx = rect.centerX()
                val cy = rect.centerY()
                val newW = rect.width() * scale
                val newH = rect.height() * scale
                rect.set(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2)
            }
            // The shake offset moves the key only horizontally and is already in pixels.
            if (shakePx != 0f) rect.offset(shakePx, 0f)

            val path = roundedBottomRectPath(rect, radius)
            whiteKeyPaint.color = fillColor
            canvas.drawPath(path, whiteKeyPaint)
            whiteKeyStrokePaint.color = whiteKeyBorderColor
            canvas.drawPath(path, whiteKeyStrokePaint)

            labelPaint.color = whiteKeyLabelColor
            labelPaint.textSize = labelFontSize * density
            val centerX = rect.centerX()
            // The label baseline sits 10 dp above the key's bottom edge.
            val labelY = rect.bottom - whiteKeyLabelBottomMargin * density
            val displayName = if (cachedNoteNaming == "solfege") key.note.noteName.solfegeName
            else key.note.noteName.letter
            canvas.drawText(displayName, centerX, labelY, labelPaint)
        }
    }

    private fun drawBlackKeys(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val radius = blackKeyCornerRadius * density

        for (key in blackKeys) {
            val highlightColor = keyHighlights[key.note.pitch]
            val shakePx = keyShakeOffsets[key.note.pitch] ?: 0f
            val scale = keyScales[key.note.pitch] ?: 1f
            val fillColor = if (highlightColor != null) highlightColor
            else if (key.isPressed) blackKeyPressedColor
            else if (activeKeyIndex != null && activeKeyIsBlack && blackKeys.getOrNull(activeKeyIndex!!) == key) blackKeyPressedColor
            else blackKeyColor
            val rect = RectF(key.rect)

            if (scale != 1f) {
                val cx = rect.centerX()
                val cy = rect.centerY()
                val newW = rect.width() * scale
                val newH = rect.height() * scale
                rect.set(cx - newW / 2, cy - newH / 2, cx + newW / 2, cy + newH / 2)
            }
            if (shakePx != 0f) rect.offset(shakePx, 0f)

            val path = roundedBottomRectPath(rect, radius)
            blackKeyPaint.color = fillColor
            canvas.drawPath(path, blackKeyPaint)

            labelPaint.color = blackKeyLabelColor
            labelPaint.textSize = labelFontSize * density * 0.9f
            val centerX = rect.centerX()
            // Moving the baseline 0.35 of the text size below the centre places the label roughly
            // in the middle of the key.
            val labelY = rect.centerY() + labelPaint.textSize * 0.35f
            canvas.drawText(key.note.displayNameForNaming(cachedNoteNaming), centerX, labelY, labelPaint)
        }
    }

    /**
     * Builds a path with square top corners and rounded bottom corners: across the top, down the
     * right side, a quarter arc from 0 to 90 degrees, along the bottom, a second arc from 90 to
     * 180 degrees, then back up the left side.
     */
    private fun roundedBottomRectPath(rect: RectF, radius: Float): Path {
        val path = Path()
        path.moveTo(rect.left, rect.top)
        path.lineTo(rect.right, rect.top)
        path.lineTo(rect.right, rect.bottom - radius)
        path.arcTo(RectF(rect.right - 2 * radius, rect.bottom - 2 * radius,
            rect.right, rect.bottom), 0f, 90f)
        path.lineTo(rect.left + radius, rect.bottom)
        path.arcTo(RectF(rect.left, rect.bottom - 2 * radius,
            rect.left + 2 * radius, rect.bottom), 90f, 90f)
        path.lineTo(rect.left, rect.top)
        path.close()
        return path
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // DOWN and MOVE both hit-test, so sliding across the keys presses each new key the
            // finger enters.
            MotionEvent.ACTION_DOWN -> { handleTouch(event.x, event.y); return true }
            MotionEvent.ACTION_MOVE -> { handleTouch(event.x, event.y); return true }
            // Only UP calls performClick, which keeps the view's click and accessibility behaviour
            // consistent; CANCEL just releases the key.
            MotionEvent.ACTION_UP -> { releaseActiveKey(); performClick(); return true }
            MotionEvent.ACTION_CANCEL -> { releaseActiveKey(); return true }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    private fun handleTouch(x: Float, y: Float) {
        // Black keys on top first
        val blackHit = hitTestBlackKey(x, y)
        if (blackHit != null) {
            // The finger is still on the same key, so it is not pressed again.
            if (activeKeyIndex == blackHit && activeKeyIsBlack) return
            releaseActiveKey()
            activeKeyIndex = blackHit
            activeKeyIsBlack = true
            invalidate()
            // The early return stops the white key lying under a black key from firing as well.
            onKeyPressListener?.onKeyPressed(blackKeys[blackHit])
            return
        }

        // If the point lies on no key, the previous active key stays pressed until UP or CANCEL.
        val whiteHit = hitTestWhiteKey(x, y)
        if (whiteHit != null) {
            if (activeKeyIndex == whiteHit && !activeKeyIsBlack) return
            releaseActiveKey()
            activeKeyIndex = whiteHit
            activeKeyIsBlack = false
            invalidate()
            onKeyPressListener?.onKeyPressed(whiteKeys[whiteHit])
            return
        }
    }

    private fun releaseActiveKey() {
        if (activeKeyIndex != null) {
            activeKeyIndex = null
            invalidate()
        }
    }

    private fun hitTestBlackKey(x: Float, y: Float): Int? {
        // Searching in reverse means that where rects overlap, the key later in the list wins.
        for (i in blackKeys.indices.reversed()) {
            if (blackKeys[i].rect.contains(x, y)) return i
        }
        return null
    }

    private fun hitTestWhiteKey(x: Float, y: Float): Int? {
        for (i in whiteKeys.indices) {
            if (whiteKeys[i].rect.contains(x, y)) return i
        }
        return null
    }

    fun highlightKey(notePitch: Int, correct: Boolean) {
        // The layout moves the pitch into its octaves, and all feedback state is stored by pitch.
        val pitch = layout.keyPitchFor(notePitch)
        keyHighlights[pitch] = if (correct) correctColor else errorColor
        invalidate()
        // Apply animation
        if (correct) {
            applyPopAnimation(pitch)
        } else {
            applyShakeAnimation(pitch)
        }
        // After 500 ms the highlight, scale and offset for this pitch are removed; the 300 ms and
        // 400 ms animations have already finished by then.
        handler.postDelayed({
            keyHighlights.remove(pitch)
            keyScales.remove(pitch)
            keyShakeOffsets.remove(pitch)
            invalidate()
        }, feedbackDuration)
    }

    fun clearHighlights() {
        // This also drops the active touch key, so no pressed colour is drawn until the next
        // touch.
        keyHighlights.clear()
        keyShakeOffsets.clear()
        keyScales.clear()
        activeKeyIndex = null
        invalidate()
    }

    /**
     * Returns a copy, so later highlight changes do not affect the map the caller holds.
     */
    internal fun highlightedKeys(): Map<Int, Int> = keyHighlights.toMap()

    fun showAnswerFeedback(pressed: MusicNote, correct: MusicNote, isCorrect: Boolean) {
        // Shows the correct note in correctColor when the answer is right, and the pressed note in
        // errorColor when it is wrong.
        highlightKey(if (isCorrect) correct.pitch else pressed.pitch, isCorrect)
    }

    fun updateNoteNaming() {
        cachedNoteNaming = PracticeSettings.getInstance(context).noteNaming
        invalidate()
    }

    /**
     * The defaults equal the fields' initial values, so calling this with no arguments restores
     * the original colours.
     */
    fun updateTheme(
        whiteKeyColor: Int = Color.WHITE,
        blackKeyColor: Int = Color.rgb(28, 28, 30),
        correctColor: Int = Color.rgb(74, 222, 128),
        errorColor: Int = Color.rgb(248, 113, 113)
    ) {
        this.whiteKeyColor = whiteKeyColor
        this.blackKeyColor = blackKeyColor
        this.correctColor = correctColor
        this.errorColor = errorColor
        invalidate()
    }

    // ===== Visual Feedback Animations =====

    private fun applyPopAnimation(pitch: Int) {
        // Scale: 1.0 → 0.95 → 1.05 → 1.0 over 300ms
        val animator = ValueAnimator.ofFloat(0f, 1f)
        // The scale is piecewise linear over t: from 1.0 to 0.95 during t 0–0.2, from 0.95 to 1.05
        // during t 0.2–0.6, then from 1.05 to 1.0 during t 0.6–1.
        animator.duration = 300L
        animator.addUpdateListener { anim ->
            val t = anim.animatedValue as Float
            val scale = when {
                t < 0.2f -> {
                    val phase = t / 0.2f
                    1.0f - phase * 0.05f
                }
                t < 0.6f -> {
                    val phase = (t - 0.2f) / 0.4f
                    0.95f + phase * 0.10f
                }
                else -> {
                    val phase = (t - 0.6f) / 0.4f
                    1.05f - phase * 0.05f
                }
            }
            // For example, at t = 0.4 the phase is 0.5 and the scale is 1.0; at t = 1 the scale
            // returns to exactly 1.0, which the draw code skips.
            keyScales[pitch] = scale
            invalidate()
        }
        animator.start()
    }

    private fun applyShakeAnimation(pitch: Int) {
        val density = resources.displayMetrics.density
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 400L
        // These keyframes are in dp and evenly spaced, giving five 80 ms segments across the 400
        // ms run.
        val offsets = floatArrayOf(0f, -8f, 8f, -4f, 4f, 0f)
        animator.addUpdateListener { anim ->
            val t = anim.animatedValue as Float
            // At t = 0.5, 5 × 0.5 = 2.5, so idx is 2, frac is 0.5, and the offset is 8 + 0.5 × (−4
            // − 8) = 2 dp; at t = 1, idx is clamped to 4 and frac is 1, giving the final 0.
            val idx = ((offsets.size - 1) * t).toInt().coerceIn(0, offsets.size - 2)
            val frac = (offsets.size - 1) * t - idx
            val offset = offsets[idx] + frac * (offsets[idx + 1] - offsets[idx])
            keyShakeOffsets[pitch] = offset * density
            invalidate()
        }
        animator.start()
    }

    companion object {
        /**
         * Black-key virtual ids start here, which keeps them apart from the white-key ids starting
         * at 0.
         */
        private const val BLACK_KEY_ID_OFFSET = 100
    }
}
