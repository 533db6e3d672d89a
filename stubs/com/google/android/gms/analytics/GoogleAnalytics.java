// Stand-in for GoogleAnalytics (com.google.android.gms.analytics). Analytics is not rebuilt here:
// it hands out Trackers that log and keep what they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new application (as each Robolectric test has) gets a new
     * one.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /**
     * Returns a new tracker configured by the xml resource configResId (not read here).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
