package managers

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Keeps one loaded rewarded ad ready; a shown ad is cleared by its caller and the next one loaded. */
class AdManager private constructor(private val context: Context) {

    @JvmField
    var rewardedAd: RewardedAd? = null

    fun loadRewardedAd() {
        RewardedAd.load(context, REWARDED_AD_UNIT, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }
        })
    }

    companion object {
        /** The rewarded ad unit of the check-in make-up; the code names none. */
        private const val REWARDED_AD_UNIT = "checkin_makeup_rewarded"
        private var instance: AdManager? = null

        @Synchronized
        fun getInstance(context: Context): AdManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AdManager(context.applicationContext).also { instance = it; it.loadRewardedAd() }
    }
}
