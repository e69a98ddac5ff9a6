package effects

import android.content.Context
import android.widget.Toast
import tw.valvaria.ims.R

/**
 * Celebrations, shown as a short toast: the 7-day practice streak, a run of correct answers at
 * every 10th in a row, and a cleared level.
 */
object CelebrationLauncher {

    /** The 7-day (or longer) practice streak. */
    @JvmStatic fun launch(context: Context) = show(context, context.getString(R.string.celebration_streak))

    /** Correct answers in a row: celebrated at 10, 20, 30, ... */
    @JvmStatic fun checkCombo(context: Context, combo: Int) {
        if (combo > 0 && combo % 10 == 0) show(context, context.getString(R.string.celebration_combo, combo))
    }

    @JvmStatic fun celebrateLevelCleared(context: Context) = show(context, context.getString(R.string.celebration_level_cleared))

    private fun show(context: Context, text: String) {
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
