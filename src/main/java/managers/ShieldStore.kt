package managers

import android.content.Context
import android.content.SharedPreferences
import services.FlameStreak
import tw.valvaria.ims.models.FlameLevel

/**
 * The flame's side stores: loss shields ("flame_shieldCount", earned by check-ins) and the count
 * of correct answers of the local day ("flame_dailyCorrectDate", "flame_dailyCorrect").
 */
class ShieldStore private constructor(private val context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("ims_flame", Context.MODE_PRIVATE)

    fun shieldCount(): Int = prefs.getInt("flame_shieldCount", 0)

    companion object {
        /** The application context, set by getInstance. */
        @JvmField
        var appContext: Context? = null

        private var instance: ShieldStore? = null

        /** The instance of the running application. */
        @Synchronized
        fun getInstance(context: Context): ShieldStore {
            appContext = context.applicationContext
            return instance?.takeIf { it.context === context.applicationContext }
                ?: ShieldStore(context.applicationContext).also { instance = it }
        }

        /** The flame tier of the current streak (NONE before getInstance has run). */
        @JvmStatic
        fun getCurrentFlameLevel(): FlameLevel {
            val context = appContext ?: return FlameLevel.NONE
            return FlameLevel.forDays(FlameStreak.getInstance(context).currentStreak)
        }
    }
}
