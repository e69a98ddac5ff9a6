/*
 * Holds one user's leaderboard stats and converts them to and from a string-keyed map, so toMap
 * and fromMap must use the same ten keys for values to round-trip. fromMap tolerates missing or
 * mistyped fields by falling back to defaults. It accepts any Number for numeric fields, so a
 * stored long or double still loads.
 */
package tw.valvaria.ims.models

data class LeaderboardEntry(
    val userId: String = "",
    val displayName: String = "",
    val streakDays: Int = 0,
    val weeklyXP: Int = 0,
    val dailyXP: Int = 0,
    val totalXP: Int = 0,
    val todayCorrect: Int = 0,
    val bestComboScore: Int = 0,
    val todayDate: String = "",
    val lastUpdated: Long = System.currentTimeMillis(),
) {
    /**
     * Any key renamed here must also change in fromMap, or that field silently reloads as its
     * default.
     */
    fun toMap(): Map<String, Any> =
        mapOf(
            "userId" to userId,
            "displayName" to displayName,
            "streakDays" to streakDays,
            "weeklyXP" to weeklyXP,
            "dailyXP" to dailyXP,
            "totalXP" to totalXP,
            "todayCorrect" to todayCorrect,
            "bestComboScore" to bestComboScore,
            "todayDate" to todayDate,
            "lastUpdated" to lastUpdated,
        )

    companion object {
        // A missing lastUpdated becomes 0L rather than the constructor's current time, and a
        // stored 3.7 is truncated to 3 by toInt.
        fun fromMap(data: Map<String, Any?>): LeaderboardEntry =
            LeaderboardEntry(
                userId = data["userId"] as? String ?: "",
                displayName = data["displayName"] as? String ?: "",
                streakDays = (data["streakDays"] as? Number)?.toInt() ?: 0,
                weeklyXP = (data["weeklyXP"] as? Number)?.toInt() ?: 0,
                dailyXP = (data["dailyXP"] as? Number)?.toInt() ?: 0,
                totalXP = (data["totalXP"] as? Number)?.toInt() ?: 0,
                todayCorrect = (data["todayCorrect"] as? Number)?.toInt() ?: 0,
                bestComboScore = (data["bestComboScore"] as? Number)?.toInt() ?: 0,
                todayDate = data["todayDate"] as? String ?: "",
                lastUpdated = (data["lastUpdated"] as? Number)?.toLong() ?: 0L,
            )
    }
}
