package theme

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tw.valvaria.ims.models.PracticeSettings

/**
 * Holds the current theme. Screens observe the one LiveData under the names they use; Settings
 * sets it and stores the id in PracticeSettings.selectedTheme, and apply restores it at start.
 */
object ThemeManager {

    @JvmField val selectedTheme = MutableLiveData(ThemeColors.DEFAULT)

    @JvmField val current: LiveData<ThemeColors> = selectedTheme
    @JvmField val currentTheme: LiveData<ThemeColors> = selectedTheme
    @JvmField val currentColors: LiveData<ThemeColors> = selectedTheme
    @JvmField val colors: LiveData<ThemeColors> = selectedTheme
    @JvmField val themeColors: LiveData<ThemeColors> = selectedTheme
    @JvmField val themeLiveData: LiveData<ThemeColors> = selectedTheme
    @JvmField val shared = this

    @JvmStatic fun getCurrentTheme(): LiveData<ThemeColors> = selectedTheme

    fun current(): ThemeColors? = selectedTheme.value

    /** Sets the saved theme (PracticeSettings.selectedTheme) as the current one. */
    @JvmStatic fun apply(context: Context) {
        val id = PracticeSettings.getInstance(context).selectedTheme
        selectedTheme.value = ThemeColors.ALL_THEMES.firstOrNull { it.id == id } ?: ThemeColors.DEFAULT
    }

    /** Paints the activity's window in the current theme. */
    @JvmStatic fun applyTheme(activity: Activity) {
        activity.window.decorView.setBackgroundColor(selectedTheme.value!!.background)
    }
}
