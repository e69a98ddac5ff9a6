/*
 * Custom View that paints a circular level badge from a BadgeConfig. From bottom to top it layers
 * an optional glow, up to three gradient rings, a gradient background disc and a tinted icon
 * drawable. The config is cached and rebuilt whenever level or themeAccent changes, and both
 * setters invalidate so onDraw repaints. Changing badgeSizeDp also requests layout, because
 * onMeasure derives the view size from it. isLocked makes onDraw skip glow and rings and swap in
 * grey colors and a lock icon; drawOnCanvas repeats the unlocked layering at any center and
 * diameter.
 */
package tw.valvaria.ims.views.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import tw.valvaria.ims.R
import tw.valvaria.ims.models.PlayerLevel

class BadgeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var level: PlayerLevel = PlayerLevel.BEGINNER
        set(value) {
            // Rebuilds the config with the current accent, so a previously set theme survives a
            // level change.
            field = value
            config = BadgeConfig.forLevel(value, themeAccent)
            invalidate()
        }

    /**
     * Passed as the theme to forLevel, so it changes colors only for the three lowest levels; null
     * restores their defaults.
     */
    var themeAccent: Int? = null
        set(value) {
            field = value
            config = BadgeConfig.forLevel(level, value)
            invalidate()
        }

    var badgeSizeDp: Float = 64f
        set(value) {
            field = value
            // A layout pass is needed because onMeasure computes the view size from this value.
            requestLayout()
            invalidate()
        }

    /**
     * Read once at construction, so sizes are converted with the density that applied then.
     */
    private val density = resources.displayMetrics.density
    /**
     * Example: 64 dp at density 2 gives 128 px. All ring, disc and icon sizes in onDraw scale from
     * this value.
     */
    private val sizePx get() = badgeSizeDp * density
    /**
     * Example: 128 px times 1.15 is 147.2, which onMeasure truncates to 147.
     */
    private val totalSizePx get() = sizePx * 1.15f // extra space for rings

    /**
     * Setters do not run during construction, so this initializer builds the first config from the
     * defaults BEGINNER and null.
     */
    private var config = BadgeConfig.forLevel(level, themeAccent)

    /**
     * Only onDraw checks this flag; drawOnCanvas ignores it.
     */
    var isLocked = false
        set(value) { field = value; invalidate() }

    // Paints reused across draws
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Shared by all rings. Each ring sets its own strokeWidth and shader before drawing.
     */
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val iconPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    /** Draw a badge onto a Canvas at (cx, cy) with given diameter, using this view's config when cfg is null. */
    fun drawOnCanvas(canvas: Canvas, cx: Float, cy: Float, diameter: Float, cfg: BadgeConfig? = null) {
        // A config passed in here is used for this call only and does not replace the view's
        // cached config.
        val bc = cfg ?: config
        // Glow layer
        if (bc.rings >= 3) {
            // Alpha 0x26 at the center fades to transparent at 0.6 times the diameter. The shader
            // is cleared afterwards so the reused paint does not keep it.
            glowPaint.shader = RadialGradient(cx, cy, diameter * 0.6f,
                withAlpha(bc.glowColor, 0x26), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, diameter * 0.6f, glowPaint)
            glowPaint.shader = null
        }
        // Outer ring
        if (bc.rings >= 3) {
            ringPaint.strokeWidth = diameter * 0.04f
            // Rings are drawn outermost first. For a diameter of 100 the radii are 56, 51 and 50,
            // with strokes of 4, 5 and 3. The outer ring's gradient runs diagonally, while the
            // inner two run top to bottom.
            val r = diameter * 0.56f
            ringPaint.shader = LinearGradient(cx - r, cy - r, cx + r, cy + r,
                bc.ring3Colors[0], bc.ring3Colors[1], Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, r, ringPaint)
        }
        // Middle ring
        if (bc.rings >= 2) {
            ringPaint.strokeWidth = diameter * 0.05f
            val r = diameter * 0.51f
            ringPaint.shader = LinearGradient(cx, cy - r, cx, cy + r,
                bc.ring2Colors[0], bc.ring2Colors[1], Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, r, ringPaint)
        }
        // Inner ring
        if (bc.rings >= 1) {
            ringPaint.strokeWidth = diameter * 0.03f
            // The inner stroke spans 48.5 to 51.5 and lies inside the middle stroke's 48.5 to
            // 53.5. Because it is drawn last, it paints over that overlap.
            val r = diameter * 0.50f
            ringPaint.shader = LinearGradient(cx, cy - r, cx, cy + r,
                bc.ring1Colors[0], bc.ring1Colors[1], Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, r, ringPaint)
        }
        // Cleared once after all rings, since every ring branch assigns a fresh shader before
        // drawing.
        ringPaint.shader = null
        // Background circle
        val bgR = diameter * 0.425f
        // A radius of 0.425 times the diameter (42.5 for 100) leaves a gap between the disc and
        // the inner ring's inner edge at 48.5.
        circlePaint.shader = LinearGradient(cx - bgR, cy - bgR, cx + bgR, cy + bgR,
            bc.bgColors[0], bc.bgColors[1], Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, bgR, circlePaint)
        circlePaint.shader = null
        // Icon drawable — load from resource
        val iconDrawable = ContextCompat.getDrawable(context, bc.iconDrawableRes)?.mutate()
        if (iconDrawable != null) {
            // Example: a diameter of 100 at scale 0.36 gives 36 px, placed from cx minus 18. Only
            // the first iconGradient color is used, as the tint.
            val iconSize = (diameter * bc.iconScale).toInt()
            DrawableCompat.setTint(iconDrawable, bc.iconGradient[0])
            val left = (cx - iconSize / 2f).toInt()
            val top = (cy - iconSize / 2f).toInt()
            iconDrawable.setBounds(
                left, top,
                left + iconSize, top + iconSize
            )
            iconDrawable.draw(canvas)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The badge is centered in the actual view bounds, but its size comes from badgeSizeDp
        // rather than from width or height.
        val cx = width / 2f
        val cy = height / 2f
        val s = sizePx // badge base size
        val bc = config

        // Glow layer (bottom)
        if (bc.rings >= 3 && !isLocked) {
            // Same layering and proportions as drawOnCanvas, but every glow and ring branch is
            // skipped while locked.
            glowPaint.shader = RadialGradient(
                cx, cy, s * 0.6f, withAlpha(bc.glowColor, 0x26), Color.TRANSPARENT, Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, s * 0.6f, glowPaint)
            glowPaint.shader = null
        }

        // Outermost ring: diagonal gradient stroke
        if (bc.rings >= 3 && !isLocked) {
            ringPaint.strokeWidth = s * 0.04f
            val r = s * 0.56f
            val shader = LinearGradient(
                cx - r, cy - r, cx + r, cy + r,
                bc.ring3Colors[0], bc.ring3Colors[1], Shader.TileMode.CLAMP
            )
            ringPaint.shader = shader
            canvas.drawCircle(cx, cy, r, ringPaint)
        }

        // Middle ring: gradient stroke
        if (bc.rings >= 2 && !isLocked) {
            ringPaint.strokeWidth = s * 0.05f
            val r = s * 0.51f
            val shader = LinearGradient(
                cx, cy - r,
                cx, cy + r,
                bc.ring2Colors[0], bc.ring2Colors[1], Shader.TileMode.CLAMP
            )
            ringPaint.shader = shader
            canvas.drawCircle(cx, cy, r, ringPaint)
        }

        // Inner ring: gradient stroke
        if (bc.rings >= 1 && !isLocked) {
            ringPaint.strokeWidth = s * 0.03f
            val r = s * 0.50f
            val shader = LinearGradient(
                cx, cy - r,
                cx, cy + r,
                bc.ring1Colors[0], bc.ring1Colors[1], Shader.TileMode.CLAMP
            )
            ringPaint.shader = shader
            canvas.drawCircle(cx, cy, r, ringPaint)
        }

        ringPaint.shader = null

        // Background circle
        val bgR = s * 0.425f
        // While locked, a fixed grey gradient replaces the level's background whatever the level
        // is.
        val bgShader = if (isLocked) {
            LinearGradient(
                cx - bgR, cy - bgR,
                cx + bgR, cy + bgR,
                0xFFBDBDBD.toInt(), 0xFFE0E0E0.toInt(), Shader.TileMode.CLAMP
            )
        } else {
            LinearGradient(
                cx - bgR, cy - bgR,
                cx + bgR, cy + bgR,
                bc.bgColors[0], bc.bgColors[1], Shader.TileMode.CLAMP
            )
        }
        circlePaint.shader = bgShader
        canvas.drawCircle(cx, cy, bgR, circlePaint)
        circlePaint.shader = null

        // Icon drawable
        val iconRes = if (isLocked) R.drawable.ic_badge_locked else bc.iconDrawableRes
        // While locked, the lock icon still takes its size from the level's iconScale.
        val iconDrawable = ContextCompat.getDrawable(context, iconRes)?.mutate()
        if (iconDrawable != null) {
            val iconSize = (s * bc.iconScale).toInt()
            // While locked, the fixed grey tint replaces the level's first iconGradient color.
            val tintColor = if (isLocked) 0xFF9E9E9E.toInt() else bc.iconGradient[0]
            DrawableCompat.setTint(iconDrawable, tintColor)
            val left = (cx - iconSize / 2f).toInt()
            val top = (cy - iconSize / 2f).toInt()
            iconDrawable.setBounds(
                left,
                top,
                left + iconSize,
                top + iconSize
            )
            iconDrawable.draw(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize caps the 147 px example at the parent's AT_MOST limit. It uses the spec size
        // under EXACTLY and 147 under UNSPECIFIED.
        val size = totalSizePx.toInt()
        setMeasuredDimension(
            View.resolveSize(size, widthMeasureSpec),
            View.resolveSize(size, heightMeasureSpec)
        )
    }

    /**
     * Same masking as BadgeConfig's private helper, which this class cannot call.
     */
    private fun withAlpha(hex: Int, alpha: Int) = (hex and 0xFFFFFF) or (alpha shl 24)

    companion object
}
