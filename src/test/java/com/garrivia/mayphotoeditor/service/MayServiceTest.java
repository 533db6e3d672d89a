/*
 * Robolectric tests for MayService, which makes a daily picture from a recent camera photo and
 * posts it as notification 112. setUp gets the preferences, the notification manager and DCIM, and
 * takes today's day of month, which the service stores under automaynotif. The tests write JPEGs
 * into DCIM folders, backdating them with photo, then start the service and check the
 * notification's extras, the saved picture, and the selectedFile and automaynotif preferences. In
 * most tests overrideExecutor makes AsyncTask work run in line, so one idle finishes a run; the
 * first test polls instead. processPhoto and StackBlurFilter are also tested on their own with
 * drawn bitmaps.
 */
package com.garrivia.mayphotoeditor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.TestJobService;
import com.garrivia.mayphotoeditor.adapter.StackBlurFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;

@RunWith(RobolectricTestRunner.class)
public class MayServiceTest {


    /**
     * One day in milliseconds; photo uses it to move a file's last-modified time back by whole
     * days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private File dcim;
    private String today;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // This is the day of the month only, as a string, in the same form the service writes to
        // automaynotif.
        today = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
        // A static flag, so it is set before each test instead of being left over from another.
        AppConfig.isPremium = false;
    }

    @Test
    public void jobMakesTheDailyPictureOnce() throws Exception {
        // Today's photo is the one the service should pick; the other one is three days old.
        File shot = photo(new File(dcim, "Camera/IMG_today.jpg"), 1600, 1200, 0);
        photo(new File(dcim, "Camera/IMG_old.jpg"), 1600, 1200, 3);

        // onStartJob returns false, meaning the job is finished, and leaves a pending job and a
        // started MayService intent, both checked below.
        assertFalse(Robolectric.buildService(TestJobService.class).create().get().onStartJob(null)); // finished
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(TestJobService.class.getName(), jobs.get(0).getService().getClassName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MayService.class.getName(), start.getComponent().getClassName());
        MayService service = Robolectric.buildService(MayService.class, start).create().get();
        // The service's work does not finish within one idle here, so the loop idles and sleeps
        // until notification 112 shows up, for at most 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(notifications).getNotification(112) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        Notification notification = shadowOf(notifications).getNotification(112);
        assertNotNull(notification);
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("viewFragment", view.getStringExtra("fragment"));
        assertEquals("true", view.getStringExtra("googlead"));
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".MayTemp");
        assertEquals(temp, new File(Uri.parse(view.getStringExtra("selectedImageUri")).getPath()).getParentFile());
        assertEquals(temp, new File(Uri.parse(view.getStringExtra("refreshedImageUri")).getPath()).getParentFile());
        // the random effect's drawable is the second layer FilterManager built
        List<?> layers = ((GPUImageFilterGroup) service.outputGpuImage.getFilter()).getFilters();
        // The filter group has four layers.
        assertEquals(4, layers.size());
        assertNotNull(((GPUImageLightenBlendFilter) layers.get(1)).getBitmap());
        // selectedeffect is the name of a drawable resource, so looking it up gives a nonzero id.
        assertTrue(app.getResources().getIdentifier(view.getStringExtra("selectedeffect"), "drawable", app.getPackageName()) != 0);
        File saved = new File(Uri.parse(view.getStringExtra("uri")).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "May"), saved.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        int w = picture.getWidth(), h = picture.getHeight();
        // The saved picture is square, at most 900 px on a side.
        assertTrue(w + "x" + h, w == h && w <= 900 && w > 0);
        // the watermark, 100 px wide below 1000 px, 3% from the right and 1% from the bottom
        int mark = picture.getPixel((int) (0.97f * w) - 50, (int) (0.99f * h) - 12);
        assertTrue(Integer.toHexString(mark), Color.alpha(mark) == 255 && Color.red(mark) > 230 && Color.green(mark) < 30 && Color.blue(mark) > 230);
        // selectedFile lists each picked file name followed by "|".
        assertEquals(shot.getName() + "|", prefs.getString("selectedFile", ""));
        // automaynotif set to today is what makes a second start on the same day do nothing.
        assertEquals(today, prefs.getString("automaynotif", ""));
        // Once the picture is posted, the service stops itself.
        assertEquals(MayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a second start the same day does nothing, though a new photo is there
        notifications.cancelAll();
        photo(new File(dcim, "Camera/IMG_later.jpg"), 300, 200, 0);
        // AsyncTask work now runs on the calling thread, so the single idle below finishes the
        // run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(MayService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(112));
        assertEquals(shot.getName() + "|", prefs.getString("selectedFile", ""));
    }

    @Test
    public void picksARecentJpgNotUsedBefore() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putString("selectedFile", "used.jpg|").commit();
        photo(new File(dcim, "Camera/used.jpg"), 300, 200, 0);
        photo(new File(dcim, "Camera/shot.png"), 300, 200, 0);
        photo(new File(dcim, "Camera/old.jpg"), 300, 200, 3);
        // used.jpg is already listed, shot.png is not a JPEG and old.jpg is three days old, so
        // nothing is picked, yet the day is still marked.
        Robolectric.buildService(MayService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("used.jpg|", prefs.getString("selectedFile", ""));
        assertEquals(today, prefs.getString("automaynotif", ""));
        assertNull(shadowOf(notifications).getNotification(112));

        prefs.edit().remove("automaynotif").commit();
        // Once automaynotif is removed, a photo one day old counts as recent and is picked.
        photo(new File(dcim, "Camera/fresh.jpg"), 300, 200, 1);
        Robolectric.buildService(MayService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("used.jpg|fresh.jpg|", prefs.getString("selectedFile", ""));
        assertNotNull(shadowOf(notifications).getNotification(112));
    }

    @Test
    public void offSwitchAndMissingCameraFolderStopTheService() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        photo(new File(dcim, "Screenshots/screen.jpg"), 300, 200, 0);
        photo(new File(dcim, "Camera/IMG_1.jpg"), 300, 200, 0);
        prefs.edit().putBoolean("autoMayBool", false).commit();
        // With autoMayBool false the service writes nothing and stops.
        Robolectric.buildService(MayService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("automaynotif"));
        assertFalse(prefs.contains("selectedFile"));
        assertNull(shadowOf(notifications).getNotification(112));
        assertEquals(MayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // no Camera folder, and Screenshots is not taken in its place: the day still counts
        new File(dcim, "Camera/IMG_1.jpg").delete();
        new File(dcim, "Camera").delete();
        prefs.edit().putBoolean("autoMayBool", true).commit();
        Robolectric.buildService(MayService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today, prefs.getString("automaynotif", ""));
        assertFalse(prefs.contains("selectedFile"));
        assertNull(shadowOf(notifications).getNotification(112));
        assertEquals(MayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void processPhotoFitsThePhotoOnABlurredSquare() throws Exception {
        // The service is built without create(), so processPhoto can be called directly without
        // starting the daily run.
        MayService service = Robolectric.buildService(MayService.class).get();
        // 2000x1600 gives a 1500 square: the photo is scaled by 0.75 to 1500x1200 and placed
        // (1500-1200)/2 = 150 px from the top.
        Bitmap square = service.processPhoto(Uri.fromFile(halves(new File(app.getCacheDir(), "wide.jpg"), 2000, 1600)));
        assertEquals(1500, square.getWidth());
        assertEquals(1500, square.getHeight());
        // the photo, 1500x1200, sits sharp at y 150..1350 ...
        int left = square.getPixel(740, 750), right = square.getPixel(760, 750), band = square.getPixel(740, 40);
        assertTrue(Color.red(left) > 220 && Color.blue(left) < 30 && Color.blue(right) > 220 && Color.red(right) < 30);
        // ... on its blurred copy, whose red/blue edge is spread wide
        assertTrue(Integer.toHexString(band), Color.red(band) > 60 && Color.blue(band) > 60);

        // For 600x400 the side is the shorter edge, 400, while the 2000x1600 photo got 1500 rather
        // than 1600.
        Bitmap small = service.processPhoto(Uri.fromFile(halves(new File(app.getCacheDir(), "small.jpg"), 600, 400)));
        assertEquals(400, small.getWidth());
        assertEquals(400, small.getHeight());
    }

    @Test
    public void stackBlurSpreadsAnEdgeOverTheRadius() {
        // A 100x5 bitmap, black left of x = 50 and white from there; blurring it with radius 5
        // should give a rising ramp of roughly ten grey pixels.
        Bitmap edge = Bitmap.createBitmap(100, 5, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(edge);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(50, 0, 100, 5, white);
        Bitmap blurred = new StackBlurFilter().blur(edge, 5, false);
        int grey = 0;
        for (int x = 1; x < 100; x++) {
            int p = blurred.getPixel(x, 2);
            assertEquals(0xff, Color.alpha(p));
            // Red never decreases from left to right, so the blur keeps the edge in the same
            // direction.
            assertTrue(Color.red(p) >= Color.red(blurred.getPixel(x - 1, 2)));
            if (Color.red(p) > 0 && Color.red(p) < 255) {
                grey++;
            }
        }
        assertTrue("ramp " + grey, grey >= 8 && grey <= 12);
        // Pixels 10 px from the edge, at x = 40 and x = 60, are still pure black and pure white.
        assertEquals(Color.BLACK, blurred.getPixel(40, 2));
        assertEquals(Color.WHITE, blurred.getPixel(60, 2));
    }

    private static File halves(File file, int width, int height) throws Exception {
        // The left half is red and the right half blue, split at width/2, so the edge lands in the
        // middle of the scaled photo.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        return save(bitmap, file);
    }

    private static File photo(File file, int width, int height, int daysOld) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 120, 150));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 180, 60));
        canvas.drawCircle(width / 2f, height / 2f, height / 3f, paint);
        save(bitmap, file);
        // The backdated last-modified time is what the recency checks in the tests above depend
        // on.
        file.setLastModified(System.currentTimeMillis() - daysOld * DAY);
        return file;
    }

    private static File save(Bitmap bitmap, File file) throws Exception {
        // Missing parent folders are created, so any DCIM subfolder can be used.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
