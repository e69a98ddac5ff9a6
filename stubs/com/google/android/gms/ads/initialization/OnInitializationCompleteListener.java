/* Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): told when initialisation has completed. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
