// Stand-in for Tracker (com.google.android.gms.analytics), which sends analytics hits. Here each
// hit is logged and kept, with the app name and screen name set at the time added under the
// measurement keys "&an" and "&cd".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private String appName;
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        if (appName != null) {
            hit.put("&an", appName);
        }
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        synchronized (sentHits) {
            sentHits.add(hit);
        }
        Log.d(TAG, "send " + hit);
    }

    /**
     * The hits sent so far, oldest first (for tests).
     */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<Map<String, String>>(sentHits);
        }
    }
}
