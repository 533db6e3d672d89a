// Stand-in for CampaignTrackingReceiver (com.google.android.gms.analytics), which reports an
// install referrer to analytics. Here it logs the referrer and keeps the last intent.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static Intent lastIntent;

    public CampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (CampaignTrackingReceiver.class) {
            lastIntent = intent;
        }
        Log.d("CampaignTracking", "referrer " + (intent == null ? null : intent.getStringExtra("referrer")));
    }

    /**
     * The last intent received, or null (for tests).
     */
    public static synchronized Intent getLastIntent() {
        return lastIntent;
    }
}
