package managers

import android.content.Context

/**
 * The premium feature gate. The settings screen only obtains the shared instance.
 */
class FeatureGate private constructor() {

    companion object {
        @Volatile
        private var instance: FeatureGate? = null

        fun getInstance(context: Context): FeatureGate =
            instance ?: synchronized(this) { instance ?: FeatureGate().also { instance = it } }
    }
}
