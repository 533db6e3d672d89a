/*
 * When the scheduled job runs on Lollipop or later, it starts MayService and schedules the next
 * job through JobUtil, so the job repeats after each run.
 */
package com.garrivia.mayphotoeditor;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garrivia.mayphotoeditor.service.MayService;

public class TestJobService extends JobService {



    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Log.e("Job", "TestJobService ");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent service = new Intent(getApplicationContext(), MayService.class);
                getApplicationContext().startService(service);
                JobUtil.scheduleJob(getApplicationContext());
                Log.e("Job", "reschedule ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // MayService carries the work on, so returning false marks this job finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e("Job", "stop job");
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}
