// Stand-in for the Facebook Audience Network interstitial ad (com.facebook.ads.InterstitialAd).
// Ads are not served here: it is never loaded.
package com.facebook.ads;

public class InterstitialAd {

    public InterstitialAd() {
    }

    /**
     * Whether an ad is loaded: always false.
     */
    public boolean isAdLoaded() {
        return false;
    }
}
