package tw.valvaria.ims.models

/**
 * Achievement model.
 *
 * The unlockedAt timestamp records when it was achieved.
 */
data class Achievement(
    /** Unique identifier */
    val id: String,
    /** Which achievement type this corresponds to */
    val type: AchievementType,
    /** Key of the localized display name */
    val nameKey: String,
    /** Key of the localized description of how to earn it */
    val descriptionKey: String,
    /** Icon resource name */
    val iconRes: String,
    /** Timestamp when this achievement was unlocked (null if locked) */
    val unlockedAt: Long? = null
) {
    /** Whether this achievement has been unlocked */
    val isUnlocked: Boolean get() = unlockedAt != null
}
