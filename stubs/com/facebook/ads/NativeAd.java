// Stand-in for NativeAd (com.facebook.ads), a Facebook Audience Network native ad. Ads are not
// served here; the app only keeps lists of them, which stay empty.
package com.facebook.ads;

public class NativeAd {

    private NativeAd() {
    }
}
