// Stand-in for MobileAds (com.google.android.gms.ads), the Google Mobile Ads entry point. Ads are
// not served here: initialize only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "initialize " + applicationId + " (stand-in, no ads are served)");
    }
}
