/*
 * Starts the splash screen and checks its side effects. It creates the "Others" and "Auto MAY"
 * notification channels, schedules exactly one pending job, bound to TestJobService, and starts
 * ActivityCamera2.
 */
package com.garrivia.mayphotoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.garrivia.mayphotoeditor.TestJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void startCreatesChannelsSchedulesAutoMayAndOpensHome() {
        // setup() runs create, start and resume, so all of this work is already done when the
        // checks run.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        NotificationManager notifications = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("Others"));
        assertNotNull(notifications.getNotificationChannel("Auto MAY"));
        List<JobInfo> jobs = ((JobScheduler) splash.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // A count of one shows that no other job was scheduled during start-up.
        assertEquals(1, jobs.size());
        assertEquals(TestJobService.class.getName(), jobs.get(0).getService().getClassName());
        // The home screen is the first activity the splash starts.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityCamera2.class.getName(), home.getComponent().getClassName());
    }
}
