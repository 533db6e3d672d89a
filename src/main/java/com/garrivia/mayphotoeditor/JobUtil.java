package com.garrivia.mayphotoeditor;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class JobUtil {
    /**
     * The one Auto May job; scheduling it again replaces the pending one.
     */
    public static final int JOB_ID = 0;

    /**
     * Runs TestJobService between 4 and 8 hours from now, with or without a network. MayService
     * itself lets only the first run of each day through, so a few runs a day make sure every day
     * gets its picture; TestJobService schedules the next run each time it starts.
     */
    public static void scheduleJob(Context context) {
        try {
            ComponentName serviceComponent = new ComponentName(context, TestJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
            builder.setMinimumLatency(4 * 60 * 60 * 1000L);
            builder.setOverrideDeadline(8 * 60 * 60 * 1000L);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = jobScheduler.schedule(builder.build());
            Log.e("Job", "scheduled " + (result == JobScheduler.RESULT_SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
