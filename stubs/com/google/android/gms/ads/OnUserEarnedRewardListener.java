/* Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): told when the user has earned an ad's reward. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
