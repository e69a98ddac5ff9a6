package theme

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import tw.valvaria.ims.models.PracticeSettings

/**
 * Holds the current theme. Screens observe it; Settings sets it and stores the id in
 * PracticeSettings.selectedTheme, and apply restores it at start.
 */
object ThemeManager {

    @JvmField val currentTheme = MutableLiveData(ThemeColors.DEFAULT)

    /** Sets the saved theme (PracticeSettings.selectedTheme) as the current one. */
    @JvmStatic fun apply(context: Context) {
        val id = PracticeSettings.getInstance(context).selectedTheme
        currentTheme.value = ThemeColors.ALL_THEMES.firstOrNull { it.id == id } ?: ThemeColors.DEFAULT
    }

    /** Paints the activity's window in the current theme. */
    @JvmStatic fun applyTheme(activity: Activity) {
        activity.window.decorView.setBackgroundColor(currentTheme.value!!.background)
    }
}
