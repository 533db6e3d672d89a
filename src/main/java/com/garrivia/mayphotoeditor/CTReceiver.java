/*
 * Handles the install referrer broadcast. When the referrer carries a utm_source marker, it sends
 * the rest of the referrer, a generated id and AppConfig's parameters to a referral endpoint
 * through Ion. It then hands the same intent to Google Analytics' CampaignTrackingReceiver.
 */
package com.garrivia.mayphotoeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.koushikdutta.ion.Ion;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.Random;

public class CTReceiver extends BroadcastReceiver {

    public CTReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrerString = intent.getStringExtra("referrer");

            AppConfig appConfig = null;
            try {
                appConfig = new AppConfig(context, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the marker text is removed, so "utm_source=abc&utm_medium=x" becomes
            // "abc&utm_medium=x". A missing referrer makes contains throw, and the outer catch
            // then skips the CampaignTrackingReceiver hand-off as well.
            if (referrerString.contains("utm_source=") || referrerString.contains("utm_source%3D")) {
                referrerString = referrerString.replace("utm_source=", "");
                referrerString = referrerString.replace("utm_source%3D", "");
                try {
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String deviceId = tsLong.toString();
                    try {
                        Random rand = new Random();
                        // nextInt(18001) gives 0 to 18000, so the appended number is 2000 to
                        // 20000, e.g. the seconds digits followed by "7345".
                        int randomInt = rand.nextInt(18001) + 2000;
                        deviceId = deviceId + randomInt;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String params = "http://referral.example/referral/referral.php?devid=" + deviceId + "&src=" + referrerString;

                    try {
                        // With assertions off, the usual case on Android, a null appConfig throws
                        // on the next line and the request goes out without those parameters.
                        assert appConfig != null;
                        params += appConfig.buildUrlParams(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Starts the request without waiting; the returned future is not kept, so the
                    // response is ignored.
                    Ion.with(context).load(params).setTimeout(120 * 1000).asJsonObject();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }



            CampaignTrackingReceiver r = new CampaignTrackingReceiver();
            r.onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }
}
