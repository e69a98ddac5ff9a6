package util

import theme.ThemeColors

/**
 * Finds a theme of ThemeColors.ALL_THEMES by its id; an unknown id gives the light theme.
 */
object ThemeLookup {
    fun find(id: String): ThemeColors = ThemeColors.ALL_THEMES.firstOrNull { it.id == id } ?: ThemeColors.LIGHT
}
