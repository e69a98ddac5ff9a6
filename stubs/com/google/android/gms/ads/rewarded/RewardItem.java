/* Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): the reward an ad grants. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
