// Stand-in for InterstitialAd (com.google.android.gms.ads), a full-screen ad. Ads are not served
// here, so it never fills: each loadAd reports onAdFailedToLoad(no fill) to the listener on the
// main thread, and isLoaded is always false.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    // The error code an ad load reports when there is no ad to show.
    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Starts a load that fails with no fill. The failure is posted to the main thread, as a real
     * load reports later, not inside this call.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        Log.d(TAG, "loadAd " + adUnitId + " (stand-in, never fills)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * Shows the ad if one is loaded; none ever is, so this only logs.
     */
    public void show() {
        Log.d(TAG, "show " + adUnitId + ": no ad loaded");
    }
}
