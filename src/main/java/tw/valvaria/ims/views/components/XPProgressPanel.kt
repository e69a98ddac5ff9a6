/*
 * Shows the player's current level, its tier badge and name, and a bar of progress toward the next
 * level, all read once from ExperienceProgress when the view is created, so the panel does not
 * update while open.
 */
package tw.valvaria.ims.views.components

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import managers.ExperienceProgress
import tw.valvaria.ims.R
import tw.valvaria.ims.models.PlayerLevel

/**
 * Opened from the practice screen's level display: the player's level, its tier with its badge,
 * and the XP progress toward the next level.
 */
class XPProgressPanel : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val xp = ExperienceProgress.getInstance(ctx)
        val level = xp.currentLevel
        val tier = PlayerLevel.forLevel(level)
        // progress is a fraction; it is truncated to a whole percent for the bar, so 0.567 shows
        // as 56 of max 100.
        val percent = (xp.progress * 100).toInt()
        val pad = (24 * resources.displayMetrics.density).toInt()

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(BadgeView(ctx).apply { this.level = tier })
            addView(TextView(ctx).apply { text = "Lv.$level"; textSize = 28f; gravity = Gravity.CENTER })
            addView(TextView(ctx).apply { text = getString(tier.displayNameRes); gravity = Gravity.CENTER })
            addView(ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progress = percent
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(TextView(ctx).apply {
                // The format gets total XP, the percent and the next level number, so at level 4
                // it names level 5.
                text = getString(R.string.xp_panel_progress, xp.totalXp, percent, level + 1)
                gravity = Gravity.CENTER
            })
        }
    }
}
