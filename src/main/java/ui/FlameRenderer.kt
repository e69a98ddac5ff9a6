/*
 * Builds, without attaching, a horizontal row of a flame icon and a streak label, both tinted with
 * the colour of the given FlameLevel; the caller adds the row or skips it on null.
 */
package ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tw.valvaria.ims.models.FlameLevel

/** Builds the flame row of the challenge menu: the level's flame icon and the streak count. */
object FlameRenderer {

    /** Null when there is no streak to show. */
    fun buildFlameView(context: Context, streak: Int, level: FlameLevel): LinearLayout? {
        // A streak of zero or below gives no row at all.
        if (streak <= 0) return null
        val dp = context.resources.displayMetrics.density
        val color = ContextCompat.getColor(context, level.colorRes)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(level.iconRes)
                setColorFilter(color)
                layoutParams = LinearLayout.LayoutParams((20 * dp).toInt(), (20 * dp).toInt())
            })
            addView(TextView(context).apply {
                // At FlameLevel.NONE only the count shows, e.g. 5; other levels append their name
                // after a dot.
                text = if (level == FlameLevel.NONE) "$streak" else "$streak · ${context.getString(level.displayNameRes)}"
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(color)
                setPadding((6 * dp).toInt(), 0, 0, 0)
            })
        }
    }
}
