package managers

import android.content.Context
import android.content.SharedPreferences
import services.FlameStreak
import tw.valvaria.ims.models.FlameLevel

/**
 * The flame's side stores: loss shields ("flame_shieldCount", earned by check-ins) and the count
 * of correct answers of the local day ("flame_dailyCorrectDate", "flame_dailyCorrect").
 */
class ShieldStore private constructor(context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_flame", Context.MODE_PRIVATE)

    fun shieldCount(): Int = prefs.getInt("flame_shieldCount", 0)

    companion object {
        /** The application context, set by the first getInstance. */
        @JvmField
        var appContext: Context? = null

        @Volatile
        private var instance: ShieldStore? = null

        fun getInstance(context: Context): ShieldStore =
            instance ?: synchronized(this) {
                appContext = context.applicationContext
                instance ?: ShieldStore(context.applicationContext).also { instance = it }
            }

        /** The flame tier of the current streak (NONE before getInstance has run). */
        @JvmStatic
        fun getCurrentFlameLevel(): FlameLevel {
            val context = appContext ?: return FlameLevel.NONE
            return FlameLevel.forDays(FlameStreak.getInstance(context).currentStreak)
        }
    }
}
