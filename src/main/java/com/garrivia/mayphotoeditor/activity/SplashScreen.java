/*
 * Runs its start-up steps once in onCreate, each in its own try block so one failure does not stop
 * the rest, then finishes right after starting the home screen. The storage request is only
 * started here: onCreate goes on to the home screen without waiting for the user's answer.
 */
package com.garrivia.mayphotoeditor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.garrivia.mayphotoeditor.AnalyticsApplication;
import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.JobUtil;
import com.garrivia.mayphotoeditor.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The launcher: prepares the notification channels and the Auto May job, asks for storage access
 * and hands over to the home screen, which opens the gallery.
 */
public class SplashScreen extends Activity {
    static final int STORAGE_PERMISSION_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            createNotificationChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JobUtil.scheduleJob(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Runtime permissions exist from Android 6 on; only write access is checked, but read
            // and write are asked for together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Counts the app load and hands AppConfig the trackers the app's screens report to.
            new AppConfig(this, ((AnalyticsApplication) getApplication()).getTracker(), FirebaseAnalytics.getInstance(this)).incrementAppLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Passing true reports the splash as a shown screen before the event; AppConfigTest
            // expects a screen view named "Splash screen" followed by a "started" event.
            AppConfig.trackEvent("Splash screen", "started", AppConfig.simCountry, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent(this, ActivityCamera2.class);
            intent.putExtra("target", "none");
            // With "type" set to "gallery" the home screen goes straight to the image picker.
            intent.putExtra("type", "gallery");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Finishing removes the splash from the back stack, so Back from the home screen leaves
        // the app instead of showing it again.
        finish();
    }

    /**
     * "Others" carries push messages (MyFirebaseMessagingService), "Auto MAY" the daily picture
     * (MayService). Channels exist from Android 8 on; creating one again only updates its name.
     */
    void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The first argument is the channel id that notifications are posted to; the second is
            // the name users see in settings.
            NotificationChannel others = new NotificationChannel("Others",
                    getString(R.string.home_channel_others), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(others);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each channel has its own try block, so a failure creating one still leaves the other
        // created.
        try {
            NotificationChannel autoMay = new NotificationChannel("Auto MAY",
                    getString(R.string.home_channel_auto_may), NotificationManager.IMPORTANCE_DEFAULT);
            autoMay.setDescription(getString(R.string.home_channel_auto_may_description));
            notificationManager.createNotificationChannel(autoMay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
