package theme

/**
 * One colour palette of the app. Screens read the same roles under several names (and Java reads
 * some of them as getters), so each role is kept once in the constructor and named again below.
 */
class ThemeColors(
    @JvmField val id: String,
    /** Name of the string resource that labels the theme. */
    @JvmField val labelRes: String,
    @JvmField val background: Int,
    @JvmField val card: Int,
    val text: Int,
    @JvmField val muted: Int,
    @JvmField val accent: Int,
    @JvmField val success: Int,
    @JvmField val error: Int,
    val staffLine: Int,
    val whiteKey: Int,
    val blackKey: Int
) {
    @JvmField val nameKey = labelRes

    @JvmField val backgroundColor = background
    @JvmField val buttonText = background

    @JvmField val cardBackground = card
    @JvmField val surface = card
    @JvmField val buttonBackground = card
    val cardColor get() = card

    @JvmField val textColor = text
    @JvmField val textPrimary = text
    @JvmField val title = text
    @JvmField val titleText = text
    @JvmField val primaryText = text
    @JvmField val primaryTextColor = text
    @JvmField val icon = text
    @JvmField val iconColor = text
    @JvmField val noteColor = text
    @JvmField val noteNameColor = text
    val titleColor get() = text
    val secondary get() = noteColor

    @JvmField val subText = muted
    @JvmField val subtitleText = muted
    @JvmField val secondaryText = muted
    @JvmField val secondaryTextColor = muted
    @JvmField val textSecondary = muted

    @JvmField val accentColor = accent
    @JvmField val primary = accent
    @JvmField val clefTextColor = accent
    @JvmField val barColor = accent

    @JvmField val correctColor = success
    val correct get() = success
    val activeColor get() = success

    @JvmField val errorColor = error

    @JvmField val staffLineColor = staffLine
    @JvmField val lineColor = staffLine
    @JvmField val whiteKeyColor = whiteKey
    @JvmField val keyColor = whiteKey
    @JvmField val blackKeyColor = blackKey

    fun getBackground() = background
    fun getTextColor() = textColor
    fun getAccentColor() = accent
    fun getPrimary() = primary
    fun getError() = error

    companion object {
        @JvmField val LIGHT = ThemeColors(
            "light", "theme_light",
            background = 0xFFF7F7FA.toInt(), card = 0xFFFFFFFF.toInt(),
            text = 0xFF1C1C1E.toInt(), muted = 0xFF6E6E73.toInt(), accent = 0xFF3366CC.toInt(),
            success = 0xFF2E9E4F.toInt(), error = 0xFFD93025.toInt(),
            staffLine = 0xFF1C1C1E.toInt(), whiteKey = 0xFFFFFFFF.toInt(), blackKey = 0xFF1C1C1E.toInt()
        )
        @JvmField val DARK = ThemeColors(
            "dark", "theme_dark",
            background = 0xFF121214.toInt(), card = 0xFF1E1E22.toInt(),
            text = 0xFFF2F2F7.toInt(), muted = 0xFFA1A1AA.toInt(), accent = 0xFF7FA7FF.toInt(),
            success = 0xFF4CD07D.toInt(), error = 0xFFFF6B5E.toInt(),
            staffLine = 0xFFE5E5EA.toInt(), whiteKey = 0xFFE8E8EC.toInt(), blackKey = 0xFF2C2C30.toInt()
        )
        @JvmField val DEFAULT = LIGHT
        @JvmField val ALL_THEMES = listOf(LIGHT, DARK)
    }
}
