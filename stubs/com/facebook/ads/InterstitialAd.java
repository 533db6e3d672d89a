// Stand-in for the Facebook Audience Network interstitial ad (com.facebook.ads, shrunk name j).
// Ads are not served here: it is never loaded.
package com.facebook.ads;

public class j {

    public j() {
    }

    /**
     * Whether an ad is loaded: always false.
     */
    public boolean i() {
        return false;
    }
}
