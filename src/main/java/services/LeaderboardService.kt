package services

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import managers.ExperienceProgress
import tw.valvaria.ims.models.LeaderboardEntry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The user's leaderboard entry: the counts behind it live in "ims_leaderboard" (weekly correct
 * answers, display name, best combo) and upload writes it, as a document named by the user's id,
 * to the [collectionName] collection. Days and weeks (from Monday) are judged in GMT+8.
 */
class LeaderboardService private constructor(private val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_leaderboard", Context.MODE_PRIVATE)

    @JvmField
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    @JvmField
    val collectionName = "leaderboard"

    val displayName: String?
        get() = prefs.getString("leaderboard_displayName", null)

    val currentUserId: String?
        get() = FirebaseAuth.getInstance().currentUser?.uid

    /** Zeroes the weekly count when a new week has begun since it was last counted. */
    fun checkWeekReset() {
        val cal = Calendar.getInstance(GMT8, Locale.US)
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.minimalDaysInFirstWeek = 4
        val week = "${cal.weekYear}-${cal.get(Calendar.WEEK_OF_YEAR)}"
        if (week != prefs.getString("leaderboard_week", null)) {
            prefs.edit().putString("leaderboard_week", week).putInt("leaderboard_weeklyCorrect", 0).apply()
        }
    }

    /** Brings the user's entry up to date before the board is read. */
    fun prepare(context: Context) {
        checkWeekReset()
        upload(context)
    }

    /** Writes the user's entry, signing in anonymously first when nobody is signed in. */
    fun upload(context: Context) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user == null) {
            auth.signInAnonymously().addOnSuccessListener { upload(context) }
            return
        }
        val xp = ExperienceProgress.getInstance(context)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = GMT8 }.format(Date())
        // XP of the day: the total now less the total at the last upload of an earlier day.
        if (today != prefs.getString("leaderboard_day", null)) {
            prefs.edit().putString("leaderboard_day", today)
                .putInt("leaderboard_dayStartXP", prefs.getInt("leaderboard_lastTotalXP", xp.totalXp)).apply()
        }
        val bestCombo = maxOf(prefs.getInt("leaderboard_bestCombo", 0), xp.currentCombo)
        prefs.edit().putInt("leaderboard_lastTotalXP", xp.totalXp).putInt("leaderboard_bestCombo", bestCombo).apply()
        val entry = LeaderboardEntry(
            userId = user.uid,
            displayName = displayName.orEmpty(),
            streakDays = FlameStreak.getInstance(context).currentStreak,
            weeklyXP = prefs.getInt("leaderboard_weeklyCorrect", 0),
            dailyXP = xp.totalXp - prefs.getInt("leaderboard_dayStartXP", 0),
            totalXP = xp.totalXp,
            todayCorrect = PracticeRecordRepository.getInstance(context).snapshot.todayCount,
            bestComboScore = bestCombo,
            todayDate = today,
        )
        firestore.collection(collectionName).document(user.uid).set(entry.toMap())
    }

    companion object {
        private val GMT8 = TimeZone.getTimeZone("GMT+8")

        private var instance: LeaderboardService? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): LeaderboardService {
            return instance?.takeIf { it.context === context.applicationContext }
                ?: LeaderboardService(context.applicationContext).also { instance = it }
        }
    }
}
