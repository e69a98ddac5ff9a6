/*
 * Shows theme preview cards as a horizontal coverflow. The scroll position is a fractional index,
 * floatIndex: drags move it directly, and a ValueAnimator eases it to whole indices.
 * updateCardTransforms turns floatIndex into each card's position, scale, alpha and elevation, and
 * runs on layout, during drags and on every animation frame. Touches are taken from the cards only
 * once a horizontal drag passes 8dp; taps are hit-tested by handleTap. onThemeSelectedListener
 * fires from every applyThemeAtIndex call, including live during drags, while
 * onThemeSelectionFinalized fires only on a tap, an accessibility click or a drag release.
 */
package tw.valvaria.ims.views.settings

import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import services.StorageHolder
import theme.ThemeColors
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import kotlin.math.roundToInt

/**
 * Fully custom 3D coverflow theme carousel.
 */
class ThemeCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * Sizes are in pixels; at density 2 a card is 280 by 340 px and the spacing is 16 px.
     */
    private val cardWidth = (140 * density).toInt()
    private val cardHeight = (170 * density).toInt()
    private val cardSpacing = 8 * density

    private var themes: List<ThemeColors> = emptyList()
    private var selectedIndex = 0
    /**
     * A fractional scroll position, where 1.5 means halfway between cards 1 and 2. Drags keep it
     * within -0.3 to size-1+0.3, and animations end it on a whole index.
     */
    private var floatIndex = 0f

    /**
     * cards[i] previews themes[i], and both lists are used with the same index, so they must be
     * rebuilt together as setThemes does.
     */
    private val cards = mutableListOf<ThemePreviewCard>()

    private var snapAnimator: ValueAnimator? = null
    private var velocityTracker: VelocityTracker? = null
    private var isDragging = false
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var lastTouchX = 0f

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            handleTap(e.x)
            return true
        }
    })

    var onThemeSelectedListener: OnThemeSelectedListener? = null
    var onThemeSelectionFinalized: ((ThemeColors) -> Unit)? = null

    fun interface OnThemeSelectedListener {
        fun onThemeSelected(theme: ThemeColors, index: Int)
    }

    fun setThemes(themes: List<ThemeColors>, selectedId: String) {
        this.themes = themes
        // An unknown selectedId falls back to index 0; an empty list also gives 0, but with no
        // cards.
        selectedIndex = themes.indexOfFirst { it.id == selectedId }.let { if (it < 0) 0 else it }
        floatIndex = selectedIndex.toFloat()

        removeAllViews()
        cards.clear()

        StorageHolder.reminderScheduler.refresh(context)

        themes.forEachIndexed { i, theme ->
            val card = ThemePreviewCard(context).apply {
                setTheme(theme)
                // The mark comes from id equality, not the index, so duplicate ids would mark
                // several cards.
                setSelectedTheme(theme.id == selectedId)
                setLocked(false)
                // Looks up the string resource by name at runtime; 0 means no match, so the
                // description falls back to the raw id.
                val id = resources.getIdentifier(theme.nameKey, "string", context.packageName)
                contentDescription = if (id != 0) context.getString(id) else theme.id
                // Makes an accessibility click select and finalize theme i, the same as a tap.
                ViewCompat.replaceAccessibilityAction(this, AccessibilityActionCompat.ACTION_CLICK, null) { _, _ ->
                    selectTheme(i)
                    true
                }
            }
            cards.add(card)
            addView(card, LayoutParams(cardWidth, cardHeight))
        }

        requestLayout()
    }

    fun updateSelection(selectedId: String) {
        // Unlike selectTheme, this marks and animates only and fires neither callback.
        val newIdx = themes.indexOfFirst { it.id == selectedId }.let { if (it < 0) 0 else it }
        selectedIndex = newIdx
        cards.forEachIndexed { i, card ->
            card.setSelectedTheme(themes[i].id == selectedId)
        }
        animateToIndex(newIdx)
    }

    private fun selectTheme(index: Int) {
        if (index !in themes.indices) return
        StorageHolder.reminderScheduler.refresh(context)
        applyThemeAtIndex(index)
        animateToIndex(index)
        // Fires at once, while the snap animation is still running.
        onThemeSelectionFinalized?.invoke(themes[index])
    }

    private fun animateToIndex(index: Int) {
        // Cancels first so only one animator writes floatIndex. The animation starts from the
        // current floatIndex, so an interrupted scroll continues smoothly.
        snapAnimator?.cancel()
        val anim = ValueAnimator.ofFloat(floatIndex, index.toFloat()).apply {
            duration = 350
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener {
                floatIndex = it.animatedValue as Float
                updateCardTransforms()
            }
        }
        anim.start()
        snapAnimator = anim
    }

    private fun applyThemeAtIndex(index: Int) {
        if (index !in themes.indices) return
        StorageHolder.reminderScheduler.refresh(context)
        selectedIndex = index
        cards.forEachIndexed { i, card ->
            card.setSelectedTheme(i == index)
        }
        onThemeSelectedListener?.onThemeSelected(themes[index], index)
    }

    private fun handleTap(x: Float) {
        if (isDragging) return
        val centerX = width / 2f
        // The distance between adjacent card centres. At density 2 it is 280*0.52+16 = 161.6 px,
        // which is less than the card width, so neighbours overlap.
        val cardStep = cardWidth * 0.52f + cardSpacing

        // Nearest card first, since it is drawn over its neighbours where they overlap.
        for (i in cards.indices.sortedBy { kotlin.math.abs(it - floatIndex) }) {
            val offset = i - floatIndex
            val absOffset = kotlin.math.abs(offset)
            // Only cards within 1.5 positions of the centre can be tapped.
            if (absOffset > 1.5f) continue

            val actualCenterX = offset * cardStep + centerX
            // Uses the same scale formula as updateCardTransforms. At offset 1 the scale is 0.75,
            // so at density 2 the hit half-width is 105 px.
            val scale = if (absOffset < 0.01f) 1f else kotlin.math.max(1f - absOffset * 0.25f, 0.4f)
            val hw = cardWidth * scale / 2f

            if (x >= actualCenterX - hw && x <= actualCenterX + hw) {
                selectTheme(i)
                return
            }
        }
    }

    private fun updateCardTransforms() {
        val centerX = width / 2f
        val cardStep = cardWidth * 0.52f + cardSpacing
        val totalCards = cards.size

        for (i in 0 until totalCards) {
            val child = cards[i]
            val offset = i - floatIndex
            val absOffset = kotlin.math.abs(offset)
            // Past 2.5 positions the look stops changing: the scale floors at 0.4 and the alpha at
            // 0.15, since 1-2.5*0.4 = 0.
            val clampedAbsOffset = kotlin.math.min(absOffset, 2.5f)

            // X position: linear spacing
            val cardCenterX = centerX + offset * cardStep
            // Children are laid out here rather than only in onLayout, so each animation frame or
            // drag step moves them.
            val left = (cardCenterX - cardWidth / 2f).toInt()
            val top = (8 * density).toInt()
            child.layout(left, top, left + cardWidth, cardHeight + top)

            // Scale: shrink with distance
            val scale = if (clampedAbsOffset < 0.01f) 1f
                else kotlin.math.max(1f - clampedAbsOffset * 0.25f, 0.4f)
            child.scaleX = scale
            child.scaleY = scale

            // Alpha: fade with distance
            child.alpha = if (clampedAbsOffset < 0.01f) 1f
                else kotlin.math.max(1f - clampedAbsOffset * 0.4f, 0.15f)

            // Z-order via translationZ for proper depth
            val zVal = (100f - clampedAbsOffset * 50f) * density / 10f
            child.translationZ = zVal
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = ev.x
                dragStartY = ev.y
                lastTouchX = ev.x
                isDragging = false
                snapAnimator?.cancel()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = kotlin.math.abs(ev.x - dragStartX)
                val dy = kotlin.math.abs(ev.y - dragStartY)
                // Needs both the 8dp threshold and mostly horizontal movement, so vertical scrolls
                // stay with the parent.
                if (dx > 8 * density && dx > dy) {
                    isDragging = true
                    // The DOWN went to a card, so onTouchEvent made no tracker for this drag.
                    velocityTracker = VelocityTracker.obtain().apply { addMovement(ev) }
                    // Stops ancestor scroll containers from stealing the drag once this view owns
                    // it.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event, so a tap's UP reaches handleTap, which ignores it while
        // isDragging.
        gestureDetector.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(event)
                lastTouchX = event.x
                dragStartX = event.x
                dragStartY = event.y
                snapAnimator?.cancel()
                // Returning true on DOWN is what keeps the later MOVE and UP events coming to this
                // view.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                val dx = event.x - lastTouchX
                lastTouchX = event.x

                if (!isDragging) {
                    val mx = kotlin.math.abs(event.x - dragStartX)
                    val my = kotlin.math.abs(event.y - dragStartY)
                    if (mx > 8 * density && mx > my) {
                        isDragging = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }

                if (isDragging) {
                    // Dragging 0.6 card widths moves one index; at density 2 that is 168 px.
                    val sensitivity = cardWidth * 0.6f
                    floatIndex -= dx / sensitivity
                    // Allows 0.3 of overscroll past either end; the snap on release pulls back
                    // inside.
                    floatIndex = floatIndex.coerceIn(-0.3f, (themes.size - 1) + 0.3f)
                    updateCardTransforms()

                    // The rounded position is clamped so the overscroll range still maps to a
                    // valid theme.
                    val nearest = floatIndex.roundToInt().coerceIn(0, themes.size - 1)
                    // Selection is previewed live only when the rounded index moves off the
                    // selected one. The finalize callback waits for the snap on release.
                    if (nearest != selectedIndex) {
                        applyThemeAtIndex(nearest)
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A tap's selection has already happened through the gesture detector; this only
                // reports the click for accessibility.
                if (event.action == MotionEvent.ACTION_UP && !isDragging) {
                    performClick()
                }
                if (isDragging) {
                    velocityTracker?.let { vt ->
                        vt.computeCurrentVelocity(1000)
                        // Negated so a leftward finger fling, which has a negative xVelocity,
                        // moves toward higher indices.
                        val vx = -vt.xVelocity
                        // A fast fling pushes the target half a card further in its direction
                        val snap = (floatIndex + if (kotlin.math.abs(vx / (cardWidth * 0.6f)) > 0.3f)
                            kotlin.math.sign(vx) * 0.5f else 0f).roundToInt()
                            .coerceIn(0, themes.size - 1)
                        applyThemeAtIndex(snap)
                        animateToIndex(snap)
                        onThemeSelectionFinalized?.invoke(themes[snap])
                    }
                }
                // The tracker is recycled and cleared at the end of each gesture, so the next one
                // starts fresh.
                velocityTracker?.recycle()
                velocityTracker = null
                isDragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height is the card height plus 28dp, which covers the 8dp top offset that
        // updateCardTransforms uses.
        val h = cardHeight + (28 * density).toInt()
        setMeasuredDimension(w, h)
        for (i in 0 until childCount) {
            // Children are always measured at the exact card size, whatever the incoming spec.
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Card positions depend on width, so every layout pass recomputes the transforms.
        updateCardTransforms()
    }
}
