/*
 * Draws a bar chart of labeled counts straight onto the canvas: one equal-width bar per entry, its
 * count above the bar and its label below. Assigning data or calling setThemeColors invalidates
 * the view, so the next onDraw repaints with the new values. The paints are reconfigured on every
 * draw from the current colors and density.
 */
package tw.valvaria.ims.views.statistics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import theme.ThemeColors

class WeeklyBarChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    data class DayData(val label: String, val count: Int)

    /**
     * Replacing the list is the only way to update the chart, and the setter schedules a redraw.
     */
    var data: List<DayData> = emptyList()
        set(value) { field = value; invalidate() }

    /**
     * Used until setThemeColors supplies the theme's colors.
     */
    private var accentColor: Int = 0xFF0A84FF.toInt()
    private var textColor: Int = 0xFF000000.toInt()
    private var secondaryTextColor: Int = 0xFF888888.toInt()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty()) return

        val w = width.toFloat()
        val h = height.toFloat()
        val density = resources.displayMetrics.density
        val textSize = 10f * density
        val labelHeight = textSize + 6 * density
        val cornerRadius = 4f * density
        val barSpacing = 8f * density

        countPaint.textSize = textSize
        // Keeps textColor's RGB and overwrites its alpha byte with a fixed value below full
        // opacity, so counts draw fainter than full text.
        countPaint.color = (textColor and 0x00FFFFFF) or (0xB3 shl 24)
        labelPaint.textSize = textSize
        labelPaint.color = secondaryTextColor
        barPaint.color = accentColor

        // At least 1, so an all-zero chart divides safely and every bar falls to the minimum
        // height.
        val maxVal = data.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
        // One labelHeight band is reserved above the bars for counts and one below for labels.
        val chartAreaHeight = h - labelHeight - labelHeight  // leave room for count + label
        val barCount = data.size
        // Seven bars on a 300px-wide view at density 1 get (300 - 8 * 6) / 7 = 36px each.
        val barWidth = (w - barSpacing * (barCount - 1)) / barCount

        data.forEachIndexed { i, d ->
            val left = i * (barWidth + barSpacing)
            val centerX = left + barWidth / 2f

            // Bar height, never below the minimum visible height
            val barHeight = if (d.count > 0) {
                ((d.count.toFloat() / maxVal) * chartAreaHeight).coerceAtLeast(4 * density)
            } else {
                4 * density
            }

            // All bars share one bottom edge at the lower reserved band, so taller bars rise
            // toward the count band.
            val top = labelHeight + (chartAreaHeight - barHeight)
            val bottom = labelHeight + chartAreaHeight

            canvas.drawRoundRect(RectF(left, top, left + barWidth, bottom), cornerRadius, cornerRadius, barPaint)

            // Count above bar
            canvas.drawText("${d.count}", centerX, top - (4 * density), countPaint)

            // Label below
            canvas.drawText(d.label, centerX, h - (2 * density), labelPaint)
        }
    }

    /**
     * Copies the three colors the chart draws with and triggers a redraw. It can be called before
     * or after data is set.
     */
    fun setThemeColors(theme: ThemeColors) {
        accentColor = theme.accentColor
        textColor = theme.textColor
        secondaryTextColor = theme.secondaryTextColor
        invalidate()
    }
}
