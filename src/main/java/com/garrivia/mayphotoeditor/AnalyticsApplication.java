/*
 * Lazily creates one Google Analytics Tracker from the global_tracker XML configuration on first
 * request; synchronized so concurrent callers share that single instance.
 */
package com.garrivia.mayphotoeditor;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if( tracker == null ) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
