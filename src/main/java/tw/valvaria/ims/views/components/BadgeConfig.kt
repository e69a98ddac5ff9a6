/*
 * Maps each PlayerLevel to a BadgeConfig that describes how a badge is painted: a two-color
 * background gradient, up to three two-color ring gradients, a glow color, an icon drawable with
 * its tint, and the icon size relative to the badge. The three lowest levels derive every color
 * from one theme color, which the caller may supply. The higher levels use fixed colors and ignore
 * the theme argument. Renderers read ring arrays by index up to the rings count, so each level
 * fills exactly those arrays and leaves the rest empty.
 */
package tw.valvaria.ims.views.components

import android.graphics.Color
import tw.valvaria.ims.R
import tw.valvaria.ims.models.PlayerLevel

/**
 * Configuration for level badges.
 * Each badge is a circle with colored rings, gradient fill, and centered icon drawable.
 */
data class BadgeConfig(
    val iconText: String,
    val iconDrawableRes: Int,  // drawable resource ID for icon
    val bgColors: IntArray,          // linear gradient: start, end
    val iconGradient: IntArray,      // first color is used as the icon tint
    val rings: Int,                  // 0-3 number of rings
    val ring1Colors: IntArray,       // innermost ring gradient (top, bottom)
    val ring2Colors: IntArray,       // middle ring gradient
    val ring3Colors: IntArray,       // outermost ring gradient
    val glowColor: Int,              // glow behind badge
    val iconScale: Float             // icon size as fraction of badge size
) {
    companion object {
        /**
         * Keeps the low 24 RGB bits of hex and replaces the alpha byte. For example,
         * withAlpha(0xFF0984E3.toInt(), 0x99) gives 0x990984E3; an alpha of 0x80 or more sets the
         * sign bit, so the Int is negative but is still a valid packed ARGB color.
         */
        private fun withAlpha(hex: Int, alpha: Int): Int {
            return (hex and 0xFFFFFF) or (alpha shl 24)
        }

        /**
         * Because the when over the enum is exhaustive, adding a PlayerLevel constant will not
         * compile until it gets a branch. Each branch must give ringNColors two entries whenever
         * rings is N or more, because renderers index [0] and [1].
         */
        fun forLevel(level: PlayerLevel, theme: Int? = null): BadgeConfig = when (level) {
            PlayerLevel.BEGINNER -> {
                // The theme color t is the opaque end of the background gradient and the glow. The
                // start uses the same RGB with alpha 0x99, so the fill fades from translucent to
                // solid.
                val t = theme ?: 0xFF55B98A.toInt()
                BadgeConfig(
                    iconText = "", // using drawable icon instead of text
                    iconDrawableRes = R.drawable.ic_badge_icon_32,
                    bgColors = intArrayOf(withAlpha(t, 0x99), t),
                    iconGradient = intArrayOf(Color.WHITE, 0xD9FFFFFF.toInt()),
                    rings = 0, ring1Colors = intArrayOf(), ring2Colors = intArrayOf(), ring3Colors = intArrayOf(),
                    glowColor = t,
                    iconScale = 0.36f
                )
            }
            // One ring made of two translucent variants of the theme, at alpha 0x66 and then 0x33.
            PlayerLevel.APPRENTICE -> {
                val t = theme ?: 0xFF0984E3.toInt()
                BadgeConfig(
                    iconText = "",
                    iconDrawableRes = R.drawable.ic_badge_icon_32b,
                    bgColors = intArrayOf(withAlpha(t, 0x99), t),
                    iconGradient = intArrayOf(Color.WHITE, 0xD9FFFFFF.toInt()),
                    rings = 1,
                    ring1Colors = intArrayOf(withAlpha(t, 0x66), withAlpha(t, 0x33)),
                    ring2Colors = intArrayOf(), ring3Colors = intArrayOf(),
                    glowColor = t,
                    iconScale = 0.34f
                )
            }
            // PLAYER uses higher alphas than APPRENTICE: 0xB3 for the background start, and 0x80
            // and 0x4D for the ring.
            PlayerLevel.PLAYER -> {
                val t = theme ?: 0xFF636E72.toInt()
                BadgeConfig(
                    iconText = "",
                    iconDrawableRes = R.drawable.ic_badge_icon_32c,
                    bgColors = intArrayOf(withAlpha(t, 0xB3), t),
                    iconGradient = intArrayOf(Color.WHITE, 0xD9FFFFFF.toInt()),
                    rings = 1,
                    ring1Colors = intArrayOf(withAlpha(t, 0x80), withAlpha(t, 0x4D)),
                    ring2Colors = intArrayOf(), ring3Colors = intArrayOf(),
                    glowColor = t,
                    iconScale = 0.32f
                )
            }
            // Colors are fixed from here on. Passing 24-bit literals to withAlpha is fine because
            // it discards any alpha byte anyway.
            PlayerLevel.MUSICIAN -> BadgeConfig(
                iconText = "",
                iconDrawableRes = R.drawable.ic_badge_icon_32d,
                bgColors = intArrayOf(0xFFC0C0C0.toInt(), 0xFF808080.toInt()),
                iconGradient = intArrayOf(Color.WHITE, 0xFFE0E0E0.toInt()),
                rings = 2,
                ring1Colors = intArrayOf(0xFFD4D4D4.toInt(), 0xFFA0A0A0.toInt()),
                ring2Colors = intArrayOf(withAlpha(0xFFD700, 0x80), withAlpha(0xC0C0C0, 0x4D)),
                ring3Colors = intArrayOf(),
                glowColor = 0xFFA0A0A0.toInt(),
                iconScale = 0.34f
            )
            PlayerLevel.PERFORMER -> BadgeConfig(
                iconText = "",
                iconDrawableRes = R.drawable.ic_badge_icon_32e,
                bgColors = intArrayOf(0xFF9B59B6.toInt(), 0xFF6C3483.toInt()),
                iconGradient = intArrayOf(0xFFFFD700.toInt(), 0xFFFFA000.toInt()),
                rings = 2,
                ring1Colors = intArrayOf(0xFFD6A4FF.toInt(), withAlpha(0x9B59B6, 0x80)),
                ring2Colors = intArrayOf(withAlpha(0xFFD700, 0x99), withAlpha(0x9B59B6, 0x66)),
                ring3Colors = intArrayOf(),
                glowColor = 0xFF9B59B6.toInt(),
                iconScale = 0.34f
            )
            // With three rings, renderers also draw the radial glow from glowColor and the
            // outermost diagonal ring.
            PlayerLevel.MAESTRO -> BadgeConfig(
                iconText = "",
                iconDrawableRes = R.drawable.ic_badge_icon_32f,
                bgColors = intArrayOf(0xFFC0392B.toInt(), 0xFF922B21.toInt()),
                iconGradient = intArrayOf(0xFFFFD700.toInt(), 0xFFFFA000.toInt()),
                rings = 3,
                ring1Colors = intArrayOf(0xFFFFD700.toInt(), 0xFFFF8F00.toInt()),
                ring2Colors = intArrayOf(withAlpha(0xC0392B, 0x99), withAlpha(0xFFD700, 0x66)),
                ring3Colors = intArrayOf(withAlpha(0xFFD700, 0x80), withAlpha(0xFF6B6B, 0x4D)),
                glowColor = 0xFFFF6B6B.toInt(),
                iconScale = 0.32f
            )
            // All ring colors here are opaque, and consecutive rings share an end color with the
            // next ring's start.
            PlayerLevel.VIRTUOSO -> BadgeConfig(
                iconText = "",
                iconDrawableRes = R.drawable.ic_badge_icon_32g,
                bgColors = intArrayOf(0xFF1A1A2E.toInt(), 0xFF16213E.toInt()),
                iconGradient = intArrayOf(0xFFFFD700.toInt(), 0xFFFFFDE7.toInt()),
                rings = 3,
                ring1Colors = intArrayOf(0xFFFFD700.toInt(), 0xFFFF6B6B.toInt()),
                ring2Colors = intArrayOf(0xFFFF6B6B.toInt(), 0xFFA855F7.toInt()),
                ring3Colors = intArrayOf(0xFFA855F7.toInt(), 0xFFFFD700.toInt()),
                glowColor = 0xFFFFD700.toInt(),
                iconScale = 0.34f
            )
        }
    }
}
