/* Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): the state handed over when initialisation has completed. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
