package services

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The app's Firebase Analytics access and its event helpers. StartupHelper.init gives it the
 * application; screens fetch the FirebaseAnalytics under the names they use.
 */
object Analytics {

    private lateinit var analytics: FirebaseAnalytics

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    @JvmStatic fun firebase() = analytics

    /** Onboarding page shown: its index and id. */
    @JvmStatic fun trackStep(step: Int, stepId: String) = analytics.logEvent("onboarding_step", Bundle().apply {
        putInt("step", step)
        putString("step_id", stepId)
    })

    @JvmStatic fun logScreenView(screen: String) = analytics.logEvent("screen_view", Bundle().apply {
        putString("screen_name", screen)
    })

    /** A practice or challenge run starts: its mode and configuration. */
    @JvmStatic fun logChallengeStarted(mode: String, config: String) = analytics.logEvent("practice_start", Bundle().apply {
        putString("mode", mode)
        putString("config", config)
    })

    /** A practice or challenge run ends: passed or not, counts and accuracy in percent. */
    @JvmStatic fun logChallengeCompleted(mode: String, passed: Boolean, correct: Int, errors: Int, accuracy: Double) =
        analytics.logEvent("practice_complete", Bundle().apply {
            putString("mode", mode)
            putBoolean("passed", passed)
            putInt("correct", correct)
            putInt("errors", errors)
            putDouble("accuracy", accuracy)
        })

    @JvmStatic fun setUserLevel(level: Int, tier: String) {
        analytics.setUserProperty("player_level", level.toString())
        analytics.setUserProperty("player_tier", tier)
    }

    @JvmStatic fun logSetting(name: String, value: String) = analytics.logEvent("setting_changed", Bundle().apply {
        putString("setting", name)
        putString("value", value)
    })
}
